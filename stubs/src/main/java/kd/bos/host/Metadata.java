/*
 * Stand-in host: the metadata of a form or entity, read from metadata/<id>.json on the classpath
 * (fields, plug-ins, defaults, controls, operation field values, list section).
 */
package kd.bos.host;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Metadata {
    private static final Map<String, Optional<Metadata>> CACHE = new HashMap<>();
    private final String id;
    private final JsonObject json;

    private Metadata(String id, JsonObject json) {
        this.id = id;
        this.json = json;
    }

    public static Metadata get(String id) {
        return CACHE.computeIfAbsent(id, key -> {
            InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + key + ".json");
            if (in == null) {
                return Optional.empty();
            }
            return Optional.of(new Metadata(key, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()));
        }).orElse(null);
    }

    public String getId() {
        return id;
    }

    public String getEntityName() {
        return json.has("entity") ? json.get("entity").getAsString() : id;
    }

    public String getApp() {
        return json.has("app") ? json.get("app").getAsString() : null;
    }

    public JsonObject section(String key) {
        return json.has(key) ? json.getAsJsonObject(key) : new JsonObject();
    }

    public boolean hasList() {
        return json.has("list");
    }

    public JsonArray array(JsonObject section, String key) {
        return section.has(key) ? section.getAsJsonArray(key) : new JsonArray();
    }

    public JsonObject root() {
        return json;
    }

    public List<String> strings(JsonArray array) {
        List<String> result = new ArrayList<>();
        array.forEach(item -> result.add(item.getAsString()));
        return result;
    }

    /** A JSON scalar as the Java value the store keeps for it. */
    static Object scalar(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.getAsJsonPrimitive().isNumber()) {
            String text = element.getAsString();
            return text.contains(".") ? (Object) new java.math.BigDecimal(text) : (Object) Long.valueOf(text);
        }
        return element.getAsString();
    }
}
