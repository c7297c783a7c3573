package net.milenix;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.Jsonable;
import com.github.cliftonlabs.json_simple.Jsoner;

/**
 * An extra rendition of the thumbnails or closeup images: a scale relative to the set size, in an
 * output format, e.g. 2x in WebP for high resolution screens. Lists of variants are stored as
 * JSON, e.g. [{"scale":2.0,"format":"WEBP"},{"scale":0.5,"format":"JPEG"}].
 */
public class Variant implements Jsonable {

    private final float scale;
    private final OutputFormat format;

    public Variant(float scale, OutputFormat format) {
        this.scale = scale;
        this.format = format;
    }

    public float getScale() {
        return scale;
    }

    public OutputFormat getFormat() {
        return format;
    }

    /**
     * Reads a list stored by Jsoner.serialize. A null, empty or unreadable string gives an empty
     * list. The list is modifiable.
     */
    public static List<Variant> deserialize(String json) {
        List<Variant> variants = new ArrayList<>();
        if (json == null || json.isBlank()) {
            return variants;
        }
        for (Object o : Jsoner.deserialize(json, new JsonArray())) {
            if (o instanceof Map<?, ?> m && m.get("scale") instanceof Number scale && m.get("format") != null) {
                variants.add(new Variant(scale.floatValue(), OutputFormat.valueOf(m.get("format").toString())));
            }
        }
        return variants;
    }

    @Override
    public String toJson() {
        return "{\"scale\":" + scale + ",\"format\":\"" + format.name() + "\"}";
    }

    @Override
    public void toJson(Writer w) throws IOException {
        w.write(toJson());
    }
}
