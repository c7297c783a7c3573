package se.dradedex.tags;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * The source of a page: a template file of a skin (index.htt, slide.htt, a style sheet...) or a
 * section of text. Template files are read as UTF-8.
 */
public class Template {

    private final Section section;

    public Template(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        section = new Section(text, file.getPath());
    }

    public Template(Section section) {
        this.section = section;
    }

    /**
     * Returns the text to parse into an AST that is later evaluated with the given variables (or
     * scopes nested in them). The variables are looked up at evaluation, not here, so one section
     * serves every page made from the template.
     */
    public Section toSection(Map<String, ?> vars) {
        return section;
    }

    /**
     * Tells if a value prints as meaningful text: a value whose class has its own toString(), that
     * is not an array, map or collection.
     */
    public static boolean isPrintable(Object value) {
        if (value == null || value.getClass().isArray() || value instanceof Map || value instanceof Iterable) {
            return false;
        }
        try {
            return value.getClass().getMethod("toString").getDeclaringClass() != Object.class;
        } catch (NoSuchMethodException ex) {
            return false;
        }
    }
}
