/*
 * Stand-in for the host's dynamic data object: values by property name. "a.b" walks references,
 * "x_id" is the id of reference x; a flat query row answers its dotted keys literally. References
 * held as ids are loaded from the store when read.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.EntityType;
import kd.bos.host.Store;

public class DynamicObject {
    private final EntityType type;
    private final boolean flat;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    /** A whole object of the type (flat false) or a flat query row (flat true). */
    public DynamicObject(EntityType type, boolean flat) {
        this.type = type;
        this.flat = flat;
        if (!flat) {
            values.put("id", null);
            type.getFields().values().forEach(field -> values.put(field.getName(), field.emptyValue()));
        }
    }

    DynamicObject() {
        this.type = null;
        this.flat = true;
    }

    public EntityType getType() {
        return type;
    }

    public Object get(String key) {
        if (values.containsKey(key)) {
            Object value = values.get(key);
            EntityType.Field field = flat ? null : type.getField(key);
            if (field != null && field.isRef() && value != null && !(value instanceof DynamicObject)) {
                value = Store.loadObject(field.getRef(), value);
                values.put(key, value);
            }
            return value;
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            String head = key.substring(0, dot);
            Object value = get(head);
            EntityType.Field field = type == null ? null : type.getField(head);
            if (value != null && !(value instanceof DynamicObject) && field != null && field.isRef()) {
                value = Store.loadObject(field.getRef(), value);
            }
            return value instanceof DynamicObject ? ((DynamicObject) value).get(key.substring(dot + 1)) : null;
        }
        if (key.endsWith("_id") && containsProperty(key.substring(0, key.length() - 3))) {
            Object value = get(key.substring(0, key.length() - 3));
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        if (!flat) {
            throw new IllegalArgumentException("No property " + key + " on " + type.getName());
        }
        return null;
    }

    public void set(String key, Object value) {
        EntityType.Field field = type == null ? null : type.getField(key);
        if (!flat && field == null && !"id".equals(key)) {
            throw new IllegalArgumentException("No property " + key + " on " + type.getName());
        }
        if (field != null && field.isMulRef() && !(value instanceof MulBasedataDynamicObjectCollection)) {
            MulBasedataDynamicObjectCollection collection = new MulBasedataDynamicObjectCollection();
            Iterable<?> ids = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Collection<?>) value;
            if (ids != null) {
                ids.forEach(id -> collection.addItem(Store.loadObject(field.getRef(), id)));
            }
            value = collection;
        }
        values.put(key, value);
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key) || (type != null && type.getField(key) != null);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || String.valueOf(value).isEmpty() ? 0L : new BigDecimal(String.valueOf(value)).longValue();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : Store.key(value);
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        return value == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(value));
    }

    @Override
    public String toString() {
        return Store.display(this);
    }
}
