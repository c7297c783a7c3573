package se.dradedex.tags;

import java.util.Map;

/**
 * An element found in a text by {@link Elements}: its name as written, its attributes, the text
 * between its start and end tags and the text that follows it.
 */
public class Element {

    private final String name;
    private final Map<String, String> attributes;
    private final Section content;
    private final Section postElement;

    Element(String name, Map<String, String> attributes, Section content, Section postElement) {
        this.name = name;
        this.attributes = attributes;
        this.content = content;
        this.postElement = postElement;
    }

    public String getName() {
        return name;
    }

    /** Returns the attribute's value, or null if the element has no such attribute. */
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public String getAttribute(String name, String defaultValue) {
        return attributes.getOrDefault(name, defaultValue);
    }

    /** The text between the start and end tags; empty for an element written as {@code <name/>}. */
    public Section getContent() {
        return content;
    }

    /** The text after the element's end tag. */
    public Section getPostElement() {
        return postElement;
    }
}
