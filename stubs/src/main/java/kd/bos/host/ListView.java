/*
 * Stand-in host: an open list. Columns and filters from the list's metadata and plug-ins, rows from
 * the store, packageData per row for the operation column, a live selection with main orgs, quick
 * search, and the host's part of list operations.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListView;
import kd.bos.list.column.ListColumn;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public final class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final List<ListColumn> columns = new ArrayList<>();
    private final List<QFilter> filters = new ArrayList<>();
    private final Map<Object, List<OperationColItem>> rows = new LinkedHashMap<>();
    private final Map<Object, DynamicObject> rowData = new LinkedHashMap<>();
    private ListSelectedRow focus;
    private String search;

    ListView(FormShowParameter parameter, Metadata metadata, FormView parent) {
        super(parameter, metadata, parent);
    }

    private JsonObject list() {
        return metadata.section("list");
    }

    private List<AbstractListPlugin> listPlugins() {
        return plugins.stream().filter(AbstractListPlugin.class::isInstance).map(AbstractListPlugin.class::cast).collect(Collectors.toList());
    }

    @Override
    void start() {
        makePlugins(metadata.strings(metadata.array(list(), "plugins")));
        plugins.forEach(plugin -> plugin.registerListener(new EventObject(this)));
        metadata.strings(metadata.array(list(), "columns")).forEach(key -> columns.add(new ListColumn(key)));
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, columns);
        listPlugins().forEach(plugin -> plugin.beforeCreateListColumns(columnArgs));
        SetFilterEvent filterEvent = new SetFilterEvent(this, filters);
        listPlugins().forEach(plugin -> plugin.setFilter(filterEvent));
        reload();
    }

    void reload() {
        rows.clear();
        rowData.clear();
        for (DynamicObject row : Store.query(metadata.getEntityName(), null, filters.toArray(new QFilter[0]), false)) {
            if (search != null && columns.stream().noneMatch(column -> String.valueOf(row.getString(column.getSearchField())).contains(search))) {
                continue;
            }
            List<OperationColItem> items = metadata.strings(metadata.array(list(), "operationColumn")).stream().map(OperationColItem::new).collect(Collectors.toList());
            PackageDataEvent event = new PackageDataEvent(new ListOperationColumnDesc(), row, items);
            listPlugins().forEach(plugin -> plugin.packageData(event));
            rows.put(row.getPkValue(), items);
            rowData.put(row.getPkValue(), row);
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    private ListSelectedRow row(Object pk) {
        DynamicObject data = rowData.get(pk) != null ? rowData.get(pk) : Store.loadObject(metadata.getEntityName(), pk);
        String orgField = list().has("orgField") ? list().get("orgField").getAsString() : null;
        return new ListSelectedRow(data.getPkValue(), orgField == null ? 0L : data.getLong(orgField));
    }

    void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(row(pk));
        }
    }

    void focus(Object pk) {
        focus = row(pk);
    }

    void search(String text) {
        search = text == null || text.isEmpty() ? null : text;
        reload();
    }

    @Override
    ListSelectedRow focusRow() {
        return focus;
    }

    @Override
    ListSelectedRowCollection selection() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    @Override
    List<Object> perform(String operateKey) {
        List<Object> pks = selected.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        if ("refresh".equals(operateKey)) {
            reload();
        } else if ("delete".equals(operateKey)) {
            Store.delete(metadata.getEntityName(), pks);
            selected.clear();
            reload();
        } else if (storesOn(operateKey)) {
            for (Object pk : pks) {
                DynamicObject data = Store.loadObject(metadata.getEntityName(), pk);
                applyOperation(operateKey, data);
                Store.save(data);
            }
        }
        return pks;
    }

    /** The listed rows: pk to the keys of the operation-column items shown on it. */
    public Map<Object, List<String>> getRows() {
        Map<Object, List<String>> result = new LinkedHashMap<>();
        rows.forEach((pk, items) -> result.put(pk, items.stream().filter(OperationColItem::isVisible).map(OperationColItem::getOperationKey).collect(Collectors.toList())));
        return result;
    }

    @Override
    void dump(StringBuilder out, String indent) {
        super.dump(out, indent);
        rowData.forEach((pk, row) -> line(out, indent, "row " + Store.key(pk), List.of(columns.stream()
                .map(column -> column.getKey() + "=" + Store.display(row.get(column.getKey()))).collect(Collectors.joining(", "))
                + (list().has("operationColumn") ? ", actions " + getRows().get(pk) : ""))));
        line(out, indent, "selected", selected.stream().map(item -> Store.key(item.getPrimaryKeyValue())).collect(Collectors.toList()));
    }
}
