/*
 * Stand-in host: the data model of a page. It keeps the loaded objects of references, fires
 * propertyChanged on every change once the data is made or loaded, and knows which properties
 * changed since then (for the save prompt on close).
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

final class DataModel implements IDataModel {
    private final FormView view;
    private final EntityType type;
    private DynamicObject data;
    private boolean initializing;
    private final Set<String> changed = new LinkedHashSet<>();
    private final Set<String> unchanged = new HashSet<>();
    private final Map<String, Integer> currentRows = new HashMap<>();

    DataModel(FormView view, EntityType type) {
        this.view = view;
        this.type = type;
    }

    void createNew(JsonObject defaults) {
        initializing = true;
        data = new DynamicObject(type, false);
        // A new bill's main org is the logged-in org, as the host's base bill sets it.
        if (type.getField("org") != null && RequestContext.get().getOrgId() != 0L) {
            data.set("org", RequestContext.get().getOrgId());
        }
        defaults.entrySet().forEach(entry -> data.set(entry.getKey(), Store.convert(field(entry.getKey()), Metadata.scalar(entry.getValue()))));
    }

    void load(Object pk) {
        data = Store.loadObject(type.getName(), pk);
        changed.clear();
        currentRows.clear();
    }

    void endInit() {
        initializing = false;
    }

    /** After a save nothing is unsaved, entry rows included. */
    void saved() {
        changed.clear();
        type.getFields().values().stream().filter(field -> field.getEntryType() != null).forEach(entry ->
                getEntryEntity(entry.getName()).forEach(row -> row.getDataEntityState().setBizChanged(false)));
    }

    EntityType getType() {
        return type;
    }

    /** The entry that holds a field, or null for a header field. */
    String entryOf(String key) {
        if (type.getField(key) != null) {
            return null;
        }
        return type.getFields().values().stream().filter(field -> field.getEntryType() != null && field.getEntryType().getField(key) != null)
                .map(EntityType.Field::getName).findFirst().orElse(null);
    }

    EntityType.Field field(String key) {
        String entry = entryOf(key);
        EntityType.Field field = entry == null ? type.getField(key) : type.getField(entry).getEntryType().getField(key);
        if (field == null) {
            throw new IllegalArgumentException("No property " + key + " on " + type.getName());
        }
        return field;
    }

    void setCurrentRow(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public Object getValue(String key) {
        String entry = key.contains(".") || key.endsWith("_id") ? null : entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int row = getEntryCurrentRowIndex(entry);
        return row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public Object getValue(String key, int row) {
        return getEntryEntity(entryOf(key)).get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            set(data, key, value, 0);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        set(entry == null ? data : getEntryEntity(entry).get(row), key, value, row);
    }

    private void set(DynamicObject target, String key, Object value, int row) {
        EntityType.Field field = field(key);
        Object old = target.get(key);
        target.set(key, normalize(field, value));
        Object now = target.get(key);
        if (initializing || Objects.equals(valueKey(old), valueKey(now))) {
            return;
        }
        changed.add(key);
        view.fireChanged(key, row, old, now);
    }

    /** What a value is compared by: ids for references (also inside a multi-reference), else its string form. */
    private static Object valueKey(Object value) {
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(item -> Store.key(item.get("fbasedataid_id"))).collect(Collectors.toList());
        }
        return Store.key(value);
    }

    private static Object normalize(EntityType.Field field, Object value) {
        if (field.isMulRef()) {
            return value instanceof Collection && !(value instanceof DynamicObjectCollection) ? new ArrayList<>((Collection<?>) value) : value;
        }
        if (!field.isRef() || value == null) {
            return Store.convert(field, value);
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return Store.loadObject(field.getRef(), Store.convert(field, value));
    }

    /** The properties changed since the data was made, loaded or saved, and not marked unchanged. */
    List<String> unsavedChanges() {
        Set<String> result = new LinkedHashSet<>(changed);
        type.getFields().values().stream().filter(field -> field.getEntryType() != null).forEach(entry ->
                getEntryEntity(entry.getName()).stream().filter(row -> row.getDataEntityState().isBizChanged()).forEach(row ->
                        entry.getEntryType().getFields().keySet().stream().filter(name -> row.get(name) != null).forEach(result::add)));
        result.removeAll(unchanged);
        return new ArrayList<>(result);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // Ignores includeEntry and returns the same object as getDataEntity(). The platform's
        // model, given true, first loads every row of a paged entry; this stub keeps all rows in
        // the collection anyway.
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void setDataChanged(String key, boolean isChanged) {
        if (isChanged) {
            unchanged.remove(key);
        } else {
            unchanged.add(key);
        }
    }
}
