package net.milenix.resty.web;

/**
 * A text answer; toString() gives the text.
 */
public class RobustTextResource extends AbstractResource {

    @Override
    protected String getAcceptedTypes() {
        return "text/plain, */*";
    }

    @Override
    public String toString() {
        return new String(content, charset);
    }
}
