/*
 * Stand-in host: the driver that does the host's part for the example, the tests and a person
 * trying things: load data files, log a user in, open a form by id, and on an open view set values,
 * run operations, click controls, pick in the F7, click grid hyperlinks, select rows, search a list,
 * answer confirms, close children or the page, and dump what the view shows.
 * Try it: mvn -q compile exec:java -Dexec.mainClass=kd.bos.host.Driver -Dexec.args="demo.json talp_pendingrecommend list"
 */
package kd.bos.host;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;

public final class Driver {
    private Driver() {
    }

    /** Empties the store and loads the data files (classpath resources). */
    public static void loadData(String... resources) {
        Store.clear();
        for (String resource : resources) {
            InputStream in = Driver.class.getClassLoader().getResourceAsStream(resource);
            if (in == null) {
                throw new IllegalArgumentException("No data file " + resource);
            }
            Store.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    public static void login(long userId, long orgId) {
        RequestContext.set(new RequestContext(userId, orgId));
    }

    /** Opens a new page of the form with custom params. */
    public static FormView openNew(String formId, Map<String, Object> params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(params);
        return FormView.open(parameter, null);
    }

    /** Opens the stored bill with that pk. */
    public static FormView openBill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.EDIT);
        return FormView.open(parameter, null);
    }

    public static ListView openList(String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        return (ListView) FormView.open(parameter, null);
    }

    public static void setValue(FormView view, String key, Object value) {
        view.model().setValue(key, value);
    }

    public static void setValue(FormView view, String key, Object value, int row) {
        view.model().setValue(key, value, row);
    }

    public static OperationResult operate(FormView view, String operateKey) {
        return view.invokeOperation(operateKey);
    }

    public static void click(FormView view, String key) {
        ((Container) view.getControl(key)).fireClick();
    }

    /** Opens the F7 of a field on a row (-1 for a header field). */
    public static void openF7(FormView view, String field, int row) {
        view.openF7(field, row);
    }

    /** The rows the open F7 lists. */
    public static List<DynamicObject> f7Rows(FormView view) {
        return view.pickerRows();
    }

    public static void selectF7(FormView view, Object... ids) {
        view.selectF7(ids);
    }

    public static void closeF7(FormView view) {
        view.closeF7();
    }

    public static void hyperlink(FormView view, String field, int row) {
        String entry = view.model().entryOf(field);
        view.model().setCurrentRow(entry, row);
        ((EntryGrid) view.getControl(entry)).fireHyperLinkClick(field, row);
    }

    public static void selectEntryRows(FormView view, String entry, int... rows) {
        ((EntryGrid) view.getControl(entry)).selectRows(rows);
    }

    public static void focusEntryRow(FormView view, String entry, int row) {
        view.model().setCurrentRow(entry, row);
    }

    public static void selectListRows(ListView view, Object... pks) {
        view.select(pks);
    }

    public static void focusListRow(ListView view, Object pk) {
        view.focus(pk);
    }

    public static void search(ListView view, String text) {
        view.search(text);
    }

    public static void attach(FormView view, String panel, String name) {
        ((AttachmentPanel) view.getControl(panel)).add(Map.of("name", name));
    }

    /** Answers the last open confirm of the view. */
    public static void answerConfirm(FormView view, MessageBoxResult result) {
        view.answerConfirm(result);
    }

    /** Closes the last open child of that form id with return data (how a dialog answers). */
    public static void closeChild(FormView opener, String formId, Object returnData) {
        opener.closeChild(formId, returnData);
    }

    /** Closes the page; false when the host asks to save instead. */
    public static boolean close(FormView view) {
        return view.close();
    }

    public static String dump(FormView view) {
        return view.dump();
    }

    /** args: data file, form id, then "list", a bill pk, or nothing for a new page; user 1 of org 0 logs in. */
    public static void main(String[] args) {
        loadData(args[0]);
        login(1L, 0L);
        FormView view = args.length < 3 ? openNew(args[1], Map.of()) : "list".equals(args[2]) ? openList(args[1]) : openBill(args[1], Long.valueOf(args[2]));
        System.out.print(dump(view));
    }
}
