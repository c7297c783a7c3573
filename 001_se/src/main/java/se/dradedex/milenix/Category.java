/*
 * Kinds of album objects; each constant name also keys its localized label.
 */
package se.dradedex.milenix;

public enum Category
{
    folder,
    image,
    video,
    audio,
    webPage,
    webLocation,
    view,
    other;

    public String getPrintableName() {
        return Msg.get("category." + name());
    }
}
