package se.dradedex.tags;

/**
 * A piece of tagged text: a whole template, the content of an element or the text after it.
 * toString() gives the text.
 */
public class Section {

    private final String text;
    private final String name;

    public Section(String text) {
        this(text, null);
    }

    /**
     * @param name where the text comes from, e.g. a template file, for error messages. May be null.
     */
    public Section(String text, String name) {
        this.text = text;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return text;
    }
}
