/*
 * Stand-in host: the in-memory store. Tables of raw rows (entity name to rows), filled from JSON
 * data files and typed by the metadata; flat queries and whole-object loads with QFilter; saves
 * (new ids and bill numbers made up here) and deletes.
 */
package kd.bos.host;

import java.io.Reader;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<String, Map<String, Object>>> TABLES = new HashMap<>();
    private static long nextId = 900001L;

    private Store() {
    }

    public static void clear() {
        TABLES.clear();
    }

    /** Adds the rows of a data file: {"entity": [{"id": 1, ...}], ...}. */
    public static void load(Reader reader) {
        JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
        data.entrySet().forEach(table -> {
            EntityType type = EntityType.of(table.getKey());
            table.getValue().getAsJsonArray().forEach(row -> {
                Map<String, Object> raw = fromJson(type, row.getAsJsonObject());
                table(type.getName()).put(key(raw.get("id")), raw);
            });
        });
    }

    private static Map<String, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(entity, key -> new LinkedHashMap<>());
    }

    private static Map<String, Object> fromJson(EntityType type, JsonObject json) {
        Map<String, Object> raw = new LinkedHashMap<>();
        raw.put("id", json.has("id") ? Metadata.scalar(json.get("id")) : nextId++);
        json.entrySet().stream().filter(entry -> !"id".equals(entry.getKey())).forEach(entry -> {
            EntityType.Field field = field(type, entry.getKey());
            JsonElement value = entry.getValue();
            if (field.getEntryType() != null) {
                List<Map<String, Object>> rows = new ArrayList<>();
                value.getAsJsonArray().forEach(row -> rows.add(fromJson(field.getEntryType(), row.getAsJsonObject())));
                raw.put(field.getName(), rows);
            } else if (field.isMulRef()) {
                List<Object> ids = new ArrayList<>();
                ((JsonArray) value).forEach(id -> ids.add(Metadata.scalar(id)));
                raw.put(field.getName(), ids);
            } else {
                raw.put(field.getName(), convert(field, Metadata.scalar(value)));
            }
        });
        return raw;
    }

    private static EntityType.Field field(EntityType type, String name) {
        EntityType.Field field = type.getField(name);
        if (field == null) {
            throw new IllegalArgumentException("No property " + name + " on " + type.getName());
        }
        return field;
    }

    /** A plain value as the store keeps it for the field's type. */
    public static Object convert(EntityType.Field field, Object value) {
        if (value == null || value instanceof DynamicObject || value instanceof Collection) {
            return value;
        }
        switch (field.getKind()) {
            case "date":
                return value instanceof Date ? value : parseDate(String.valueOf(value));
            case "decimal":
                return new BigDecimal(String.valueOf(value));
            case "long":
                return new BigDecimal(String.valueOf(value)).longValue();
            case "int":
                return new BigDecimal(String.valueOf(value)).intValue();
            case "text":
                return key(value);
            default:
                return String.valueOf(value).matches("-?\\d+") ? (Object) Long.valueOf(String.valueOf(value)) : value;
        }
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    /** The string form by which ids and flags compare ("1" = 1 = 1L = true). */
    public static String key(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            return key(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value).replace(" 00:00:00", "");
        }
        if (value instanceof Number) {
            return new BigDecimal(String.valueOf(value)).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }

    private static Set<String> keys(Object value) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
        return values.stream().map(Store::key).collect(Collectors.toSet());
    }

    /** The value at a path ("employee.name", "group_id", "id") of a raw row. */
    static Object path(EntityType type, Map<String, Object> row, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        if ("id".equals(head)) {
            return row.get("id");
        }
        if (head.endsWith("_id") && type.getField(head) == null) {
            head = head.substring(0, head.length() - 3);
        }
        EntityType.Field field = field(type, head);
        Object value = row.get(head);
        if (dot < 0 || value == null) {
            return dot < 0 ? value : null;
        }
        Map<String, Object> next = field.isRef() ? table(field.getRef()).get(key(value)) : null;
        return next == null ? null : path(EntityType.of(field.getRef()), next, path.substring(dot + 1));
    }

    static boolean matches(EntityType type, Map<String, Object> row, Collection<QFilter> filters) {
        for (QFilter filter : filters) {
            String actual = key(path(type, row, filter.getProperty()));
            Object expected = filter.getValue();
            boolean ok;
            switch (filter.getCP().trim().toLowerCase()) {
                case "=":
                    ok = actual.equals(key(expected));
                    break;
                case "!=":
                case "<>":
                    ok = !actual.equals(key(expected));
                    break;
                case "in":
                    ok = keys(expected).contains(actual);
                    break;
                case "not in":
                    ok = !keys(expected).contains(actual);
                    break;
                case "like":
                    // A like filter here matches when the pattern, with every % removed, occurs
                    // anywhere in the value, so "AB%" also matches "XAB". SQL LIKE, which
                    // QFilter's like stands for, keeps the pattern anchored where no % stands.
                    ok = actual.contains(key(expected).replace("%", ""));
                    break;
                default:
                    // Only =, != or <>, in, not in and like are compared in this stub. Any other
                    // operator throws here, including comparisons such as > or <=, which the
                    // platform's QFilter accepts.
                    throw new IllegalArgumentException("Operator not served: " + filter.getCP());
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** Rows of the entity that match: flat rows of the fields asked, or whole objects. */
    public static DynamicObject[] query(String entity, String fields, QFilter[] filters, boolean flat) {
        EntityType type = EntityType.of(entity);
        List<QFilter> filterList = filters == null ? List.of() : Arrays.asList(filters);
        return table(type.getName()).values().stream().filter(row -> matches(type, row, filterList)).map(row -> {
            if (!flat) {
                return toObject(type, row);
            }
            DynamicObject result = new DynamicObject(type, true);
            for (String field : fields.split(",")) {
                result.set(field.trim(), path(type, row, field.trim()));
            }
            return result;
        }).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadObject(String entity, Object id) {
        EntityType type = EntityType.of(entity);
        Map<String, Object> row = id == null ? null : table(type.getName()).get(key(id));
        return row == null ? null : toObject(type, row);
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toObject(EntityType type, Map<String, Object> row) {
        DynamicObject object = new DynamicObject(type, false);
        row.forEach((name, value) -> {
            EntityType.Field field = type.getField(name);
            if (field != null && field.getEntryType() != null) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                ((List<Map<String, Object>>) value).forEach(entryRow -> rows.add(toObject(field.getEntryType(), entryRow)));
            } else {
                object.set(name, value);
            }
        });
        return object;
    }

    /** Stores a whole object (new id and bill number when it has none); returns its id. */
    public static Object save(DynamicObject object) {
        EntityType type = object.getType();
        if (type.getField("billno") != null && (object.getString("billno") == null || object.getString("billno").isEmpty())) {
            object.set("billno", type.getName().toUpperCase() + "-" + nextId);
        }
        Map<String, Object> raw = toRaw(object);
        table(type.getName()).put(key(raw.get("id")), raw);
        return raw.get("id");
    }

    private static Map<String, Object> toRaw(DynamicObject object) {
        if (object.getPkValue() == null) {
            object.set("id", nextId++);
        }
        Map<String, Object> raw = new LinkedHashMap<>();
        raw.put("id", object.getPkValue());
        object.getType().getFields().values().forEach(field -> {
            Object value = object.get(field.getName());
            if (field.getEntryType() != null) {
                raw.put(field.getName(), ((DynamicObjectCollection) value).stream().map(Store::toRaw).collect(Collectors.toList()));
            } else if (field.isMulRef()) {
                raw.put(field.getName(), ((DynamicObjectCollection) value).stream().map(item -> item.get("fbasedataid_id")).collect(Collectors.toList()));
            } else {
                raw.put(field.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        });
        return raw;
    }

    public static void delete(String entity, Collection<?> ids) {
        ids.forEach(id -> table(EntityType.of(entity).getName()).remove(key(id)));
    }

    /** How a value reads on a page: a referenced object by its name or number, else its string form. */
    public static String display(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            if (object.containsProperty("fbasedataid")) {
                return display(object.get("fbasedataid"));
            }
            for (String name : new String[]{"name", "billno", "number"}) {
                if (object.getType() != null && object.getType().getField(name) != null && object.get(name) != null) {
                    return object.getString(name);
                }
            }
            return "#" + key(object.getPkValue());
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(Store::display).collect(Collectors.joining(", ", "[", "]"));
        }
        return key(value);
    }
}
