/*
 * Stand-in host: an open page. It makes the plug-ins named by the form's metadata, calls their
 * events in the host's order, runs operations (the plug-ins' before/after events around the host's
 * own part), opens child forms and the F7 picker, and records everything the page shows.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.chart.PieChart;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    private static int pages;
    private static final String SAVE_PROMPT = "host_saveprompt";
    final FormShowParameter parameter;
    final Metadata metadata;
    final FormView parent;
    final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final String pageId = "page" + (++pages);
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String[]> confirms = new ArrayList<>();
    private final List<Shown> shown = new ArrayList<>();
    private DataModel model;
    private String title;
    private Picker picker;
    boolean closed;

    FormView(FormShowParameter parameter, Metadata metadata, FormView parent) {
        this.parameter = parameter;
        this.metadata = metadata;
        this.parent = parent;
    }

    static FormView open(FormShowParameter parameter, FormView parent) {
        Metadata metadata = Metadata.get(parameter.getFormId());
        if (metadata == null) {
            throw new IllegalArgumentException("No metadata for form " + parameter.getFormId());
        }
        if (parameter.getAppId() == null) {
            parameter.setAppId(metadata.getApp());
        }
        FormView view = parameter instanceof ListShowParameter ? new ListView(parameter, metadata, parent) : new FormView(parameter, metadata, parent);
        view.start();
        return view;
    }

    void makePlugins(List<String> classNames) {
        for (String className : classNames) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make plug-in " + className, e);
            }
        }
    }

    void start() {
        model = new DataModel(this, EntityType.of(metadata.getEntityName()));
        makePlugins(metadata.strings(metadata.array(metadata.root(), "plugins")));
        plugins.forEach(plugin -> plugin.registerListener(new EventObject(this)));
        plugins.forEach(plugin -> plugin.preOpenForm(new PreOpenFormEventArgs(this, parameter)));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            model.load(pk);
        } else {
            model.createNew(metadata.section("defaults"));
            plugins.forEach(plugin -> plugin.afterCreateNewData(new EventObject(this)));
        }
        model.endInit();
        bind();
    }

    private void bind() {
        plugins.forEach(plugin -> plugin.beforeBindData(new EventObject(this)));
        plugins.forEach(plugin -> plugin.afterBindData(new EventObject(this)));
    }

    void fireChanged(String key, int row, Object oldValue, Object newValue) {
        PropertyChangedArgs args = new PropertyChangedArgs(() -> key, new ChangeData(row, oldValue, newValue));
        new ArrayList<>(plugins).forEach(plugin -> plugin.propertyChanged(args));
    }

    // ---- IFormView

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    DataModel model() {
        return model;
    }

    @Override
    public Control getControl(String key) {
        return controls.computeIfAbsent(key, name -> {
            JsonObject declared = metadata.section("controls");
            String kind = declared.has(name) ? declared.get(name).getAsString() : fieldControl(name);
            Control control;
            switch (kind) {
                case "Container":
                    control = new Container();
                    break;
                case "Label":
                    control = new Label();
                    break;
                case "PieChart":
                    control = new PieChart();
                    break;
                case "AttachmentPanel":
                    control = new AttachmentPanel();
                    break;
                case "EntryGrid":
                    control = new EntryGrid();
                    break;
                case "DateEdit":
                    control = new DateEdit();
                    break;
                case "BasedataEdit":
                    BasedataEdit edit = new BasedataEdit();
                    edit.setOpener(() -> openF7(name, currentRow(name)));
                    control = edit;
                    break;
                default:
                    control = new Control();
            }
            control.bind(name);
            return control;
        });
    }

    private String fieldControl(String key) {
        if (model == null || (model.entryOf(key) == null && model.getType().getField(key) == null)) {
            return "Control";
        }
        EntityType.Field field = model.field(key);
        if (field.getEntryType() != null) {
            return "EntryGrid";
        }
        return field.isRef() || field.isMulRef() ? "BasedataEdit" : "date".equals(field.getKind()) ? "DateEdit" : "Control";
    }

    int currentRow(String key) {
        String entry = model.entryOf(key);
        return entry == null ? -1 : model.getEntryCurrentRowIndex(entry);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    /**
     * Empty, because this stub draws nothing. The platform's view sends the model's current values
     * to the client here, so the page shows them.
     */
    @Override
    public void updateView() {
    }

    /**
     * Empty, like updateView(); the platform sends the one named control's value to the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> values) {
        controlMetadata.put(key, values);
    }

    @Override
    public void setFormTitle(LocaleString value) {
        this.title = value.toString();
    }

    @Override
    public void showForm(FormShowParameter child) {
        // a form shown into a container replaces the one it holds
        String target = child.getOpenStyle().getShowType() == ShowType.InContainer ? child.getOpenStyle().getTargetKey() : null;
        shown.stream().filter(item -> target != null && target.equals(item.parameter.getOpenStyle().getTargetKey()) && !item.closed).forEach(Shown::close);
        Shown record = new Shown(child);
        shown.add(record);
        Metadata childMetadata = Metadata.get(child.getFormId());
        // A child whose metadata names no plug-ins and no list is only recorded, never opened as a
        // view. The platform opens every shown form as a page.
        if (childMetadata != null && (childMetadata.root().has("plugins") || childMetadata.hasList())) {
            record.view = open(child, this);
        }
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        // Only records the confirm, with no dialog; it stays open until answerConfirm takes the
        // last one. The platform shows the box on the client and calls confirmCallBack when the
        // user answers.
        confirms.add(new String[]{message, String.valueOf(options), listener == null ? null : listener.getCallBackId()});
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option == null ? OperateOption.create() : option, focusRow());
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(operate, selection());
        plugins.forEach(plugin -> plugin.beforeDoOperation(args));
        if (args.isCancel()) {
            if (args.getCancelMessage() != null && !args.getCancelMessage().isEmpty()) {
                showErrorNotification(args.getCancelMessage());
            }
            return new OperationResult(false, List.of());
        }
        OperationResult result = new OperationResult(true, perform(operateKey));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, operateKey, result);
        plugins.forEach(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    /**
     * Does nothing here. On the platform, this call sends the actions queued on the given view to
     * the client, so changes made to another open page take effect there.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    // ---- the host's part of operations

    ListSelectedRow focusRow() {
        return null;
    }

    ListSelectedRowCollection selection() {
        return new ListSelectedRowCollection();
    }

    /** Field values that the metadata gives an operation, set on a data object. */
    void applyOperation(String operateKey, DynamicObject data) {
        String status = "save".equals(operateKey) ? "A" : "submit".equals(operateKey) ? "B" : "submiteffect".equals(operateKey) ? "C" : null;
        if (status != null && data.containsProperty("billstatus")) {
            data.set("billstatus", status);
        }
        JsonObject values = metadata.section("operations").has(operateKey) ? metadata.section("operations").getAsJsonObject(operateKey) : new JsonObject();
        values.entrySet().forEach(entry -> data.set(entry.getKey(), Metadata.scalar(entry.getValue())));
    }

    boolean storesOn(String operateKey) {
        return List.of("save", "submit", "submiteffect").contains(operateKey) || metadata.section("operations").has(operateKey);
    }

    List<Object> perform(String operateKey) {
        DynamicObject data = model.getDataEntity();
        String entry = model.getType().firstEntry();
        if (storesOn(operateKey)) {
            applyOperation(operateKey, data);
            Store.save(data);
            model.saved();
            parameter.setStatus(OperationStatus.EDIT);
            if (parameter instanceof BillShowParameter) {
                ((BillShowParameter) parameter).setPkId(data.getPkValue());
            }
        } else if ("delete".equals(operateKey) && data.getPkValue() != null) {
            Store.delete(model.getType().getName(), List.of(data.getPkValue()));
        } else if ("refresh".equals(operateKey) && data.getPkValue() != null) {
            model.load(data.getPkValue());
            model.endInit();
            bind();
        } else if ("newentry".equals(operateKey)) {
            model.getEntryEntity(entry).addNew();
            model.setCurrentRow(entry, model.getEntryEntity(entry).size() - 1);
        } else if ("deleteentry".equals(operateKey)) {
            EntryGrid grid = (EntryGrid) getControl(entry);
            DynamicObjectCollection rows = model.getEntryEntity(entry);
            List<DynamicObject> chosen = java.util.Arrays.stream(grid.getSelectRows()).mapToObj(rows::get).collect(Collectors.toList());
            rows.removeAll(chosen);
            grid.selectRows();
        }
        return data.getPkValue() == null ? List.of() : List.of(data.getPkValue());
    }

    // ---- what the driver does on the view

    void openF7(String field, int row) {
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(model.field(field).getRef());
        list.getOpenStyle().setShowType(ShowType.Modal);
        BasedataEdit edit = (BasedataEdit) getControl(field);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, () -> field, row, list);
        new ArrayList<>(edit.getBeforeF7SelectListeners()).forEach(listener -> listener.beforeF7Select(event));
        picker = new Picker(field, row, list, event.getCustomQFilters());
    }

    List<DynamicObject> pickerRows() {
        return List.of(Store.query(picker.list.getBillFormId(), "id", picker.filters.toArray(new QFilter[0]), false));
    }

    void selectF7(Object... ids) {
        Map<String, Object> listed = pickerRows().stream().collect(Collectors.toMap(row -> Store.key(row.getPkValue()), DynamicObject::getPkValue));
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (Object id : ids) {
            if (!listed.containsKey(Store.key(id))) {
                throw new IllegalArgumentException("The F7 of " + picker.field + " does not list " + id);
            }
            selected.add(new ListSelectedRow(listed.get(Store.key(id))));
        }
        Picker done = picker;
        picker = null;
        String entry = model.entryOf(done.field);
        DynamicObject rowData = entry == null ? null : model.getEntryEntity(entry).get(done.row);
        callBack(done.list.getCloseCallBack(), selected);
        if (!selected.isEmpty()) {
            Object first = selected.get(0).getPrimaryKeyValue();
            if (entry == null) {
                model.setValue(done.field, first);
            } else if (model.getEntryEntity(entry).contains(rowData)) {
                // the row the F7 was opened on, where the callback left it
                model.setValue(done.field, first, model.getEntryEntity(entry).indexOf(rowData));
            }
        }
    }

    void closeF7() {
        Picker done = picker;
        picker = null;
        callBack(done.list.getCloseCallBack(), null);
    }

    void callBack(CloseCallBack callBack, Object returnData) {
        if (callBack != null) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    void answerConfirm(MessageBoxResult result) {
        String[] confirm = confirms.remove(confirms.size() - 1);
        if (SAVE_PROMPT.equals(confirm[2])) {
            // the save prompt on close: Yes saves and closes when the save succeeds, No closes, Cancel stays
            if (result == MessageBoxResult.No || result == MessageBoxResult.Yes && invokeOperation("save").isSuccess()) {
                shut();
            }
        } else if (confirm[2] != null) {
            MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, confirm[2], result);
            new ArrayList<>(plugins).forEach(plugin -> plugin.confirmCallBack(event));
        }
    }

    /** Closes the last open child of a form id (recorded or real) and calls the opener back. */
    void closeChild(String formId, Object returnData) {
        Shown record = null;
        for (Shown item : shown) {
            if (item.parameter.getFormId().equals(formId) && !item.closed) {
                record = item;
            }
        }
        if (record == null) {
            throw new IllegalArgumentException("No open child " + formId);
        }
        if (record.view != null) {
            record.view.plugins.forEach(plugin -> plugin.beforeClosed(new BeforeClosedEvent(this)));
        }
        record.close();
        callBack(record.parameter.getCloseCallBack(), returnData);
    }

    /** beforeClosed, then the save prompt for unmarked changes; else closed and the opener called back. */
    boolean close() {
        plugins.forEach(plugin -> plugin.beforeClosed(new BeforeClosedEvent(this)));
        List<String> changes = model == null ? List.of() : model.unsavedChanges();
        if (!changes.isEmpty()) {
            confirms.add(new String[]{"Save the changes to " + String.join(", ", changes) + "?", String.valueOf(MessageBoxOptions.YesNoCancel), SAVE_PROMPT});
            return false;
        }
        return shut();
    }

    private boolean shut() {
        closed = true;
        if (parent != null) {
            parent.shown.stream().filter(item -> item.view == this).forEach(Shown::close);
            parent.callBack(parameter.getCloseCallBack(), null);
        }
        return true;
    }

    // ---- what the page shows, read back

    /** The plug-ins of the page, for a caller that fires an event itself. */
    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    /** Open confirms: message, buttons, callback id. */
    public List<String[]> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShownForms() {
        return shown.stream().map(item -> item.parameter).collect(Collectors.toList());
    }

    /** The last child view of a form id. */
    public FormView getChild(String formId) {
        FormView result = null;
        for (Shown item : shown) {
            if (item.view != null && item.parameter.getFormId().equals(formId)) {
                result = item.view;
            }
        }
        return result;
    }

    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    public Boolean getEnabled(String key) {
        return enabled.get(key);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    public String getTitle() {
        return title != null ? title : parameter.getCaption();
    }

    public boolean isClosed() {
        return closed;
    }

    public String dump() {
        StringBuilder out = new StringBuilder();
        dump(out, "");
        return out.toString();
    }

    void dump(StringBuilder out, String indent) {
        out.append(indent).append("== ").append(parameter.getFormId()).append(getTitle() == null ? "" : " \"" + getTitle() + "\"")
                .append(closed ? " (closed)" : "").append('\n');
        if (model != null) {
            DynamicObject data = model.getDataEntity();
            line(out, indent, "fields", model.getType().getFields().values().stream()
                    .filter(field -> field.getEntryType() == null && data.get(field.getName()) != null && !Store.display(data.get(field.getName())).equals("[]"))
                    .map(field -> field.getName() + "=" + Store.display(data.get(field.getName()))).collect(Collectors.toList()));
            model.getType().getFields().values().stream().filter(field -> field.getEntryType() != null).forEach(entry -> {
                DynamicObjectCollection rows = model.getEntryEntity(entry.getName());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    line(out, indent, entry.getName() + "[" + i + "]", entry.getEntryType().getFields().keySet().stream()
                            .filter(name -> row.get(name) != null).map(name -> name + "=" + Store.display(row.get(name))).collect(Collectors.toList()));
                }
            });
        }
        line(out, indent, "visible", flags(visible));
        line(out, indent, "enabled", flags(enabled));
        controls.values().forEach(control -> {
            if (control instanceof Label && ((Label) control).getText() != null) {
                line(out, indent, "label " + control.getKey(), List.of(((Label) control).getText()));
            } else if (control instanceof PieChart && !((PieChart) control).getSeries().isEmpty()) {
                PieChart chart = (PieChart) control;
                line(out, indent, "chart " + control.getKey(), List.of("legend " + chart.getLegend(), "tooltip " + chart.getTooltip(), "series " + chart.getSeries()));
            } else if (control instanceof DateEdit && ((DateEdit) control).getMinDate() != null) {
                line(out, indent, "min date " + control.getKey(), List.of(Store.key(((DateEdit) control).getMinDate())));
            }
        });
        controlMetadata.forEach((key, value) -> line(out, indent, "style " + key, List.of(String.valueOf(value))));
        line(out, indent, "notifications", notifications);
        line(out, indent, "confirms", confirms.stream().map(confirm -> confirm[0] + " [" + confirm[1] + "]").collect(Collectors.toList()));
        line(out, indent, "page cache", new ArrayList<>(pageCache.values.keySet()));
        if (picker != null) {
            line(out, indent, "F7 " + picker.field, pickerRows().stream().map(Store::display).collect(Collectors.toList()));
        }
        for (Shown item : shown) {
            FormShowParameter child = item.parameter;
            out.append(indent).append("-> ").append(child.getFormId()).append(" (").append(child.getOpenStyle())
                    .append(child.getCloseCallBack() == null ? "" : ", callback " + child.getCloseCallBack().getActionId())
                    .append(item.closed ? ", closed" : "").append(") ").append(child.getCustomParams()).append('\n');
            if (item.view != null && !item.closed) {
                item.view.dump(out, indent + "   ");
            }
        }
    }

    static void line(StringBuilder out, String indent, String name, List<String> values) {
        if (!values.isEmpty()) {
            out.append(indent).append(name).append(": ").append(String.join(", ", values)).append('\n');
        }
    }

    private static List<String> flags(Map<String, Boolean> values) {
        return values.entrySet().stream().map(entry -> (entry.getValue() ? "+" : "-") + entry.getKey()).collect(Collectors.toList());
    }

    private static final class Shown {
        final FormShowParameter parameter;
        FormView view;
        boolean closed;

        Shown(FormShowParameter parameter) {
            this.parameter = parameter;
        }

        void close() {
            closed = true;
            if (view != null) {
                view.closed = true;
            }
        }
    }

    private static final class Picker {
        final String field;
        final int row;
        final ListShowParameter list;
        final List<QFilter> filters;

        Picker(String field, int row, ListShowParameter list, List<QFilter> filters) {
            this.field = field;
            this.row = row;
            this.list = list;
            this.filters = filters;
        }
    }
}
