/* Stand-in host: an entity's fields and their types, from its metadata (entries have their own type). */
package kd.bos.host;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public final class EntityType {
    private static final Map<String, EntityType> CACHE = new HashMap<>();
    private final String name;
    private final Map<String, Field> fields = new LinkedHashMap<>();

    private EntityType(String name, JsonObject fieldsJson) {
        this.name = name;
        fieldsJson.entrySet().forEach(entry -> {
            String kind = entry.getValue().isJsonObject() ? "entry" : entry.getValue().getAsString();
            EntityType entryType = entry.getValue().isJsonObject() ? new EntityType(name + "." + entry.getKey(), entry.getValue().getAsJsonObject()) : null;
            fields.put(entry.getKey(), new Field(entry.getKey(), kind, entryType));
        });
    }

    public static EntityType of(String name) {
        EntityType type = CACHE.get(name);
        if (type == null) {
            Metadata metadata = Metadata.get(name);
            if (metadata == null) {
                throw new IllegalArgumentException("No metadata for " + name);
            }
            type = metadata.getEntityName().equals(name) ? new EntityType(name, metadata.section("fields")) : of(metadata.getEntityName());
            CACHE.put(name, type);
        }
        return type;
    }

    public String getName() {
        return name;
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    public Field getField(String key) {
        return fields.get(key);
    }

    /** The first entry of the entity, the one "newentry" adds rows to. */
    public String firstEntry() {
        return fields.values().stream().filter(field -> field.entryType != null).map(Field::getName).findFirst().orElse(null);
    }

    public static final class Field {
        private final String name;
        private final String kind;
        private final EntityType entryType;

        Field(String name, String kind, EntityType entryType) {
            this.name = name;
            this.kind = kind;
            this.entryType = entryType;
        }

        public String getName() {
            return name;
        }

        public String getKind() {
            return kind;
        }

        public boolean isRef() {
            return kind.startsWith("ref:");
        }

        public boolean isMulRef() {
            return kind.startsWith("mref:");
        }

        public String getRef() {
            return kind.substring(kind.indexOf(':') + 1);
        }

        public EntityType getEntryType() {
            return entryType;
        }

        public Object emptyValue() {
            if (entryType != null) {
                return new DynamicObjectCollection(entryType);
            }
            return isMulRef() ? new MulBasedataDynamicObjectCollection() : null;
        }
    }
}
