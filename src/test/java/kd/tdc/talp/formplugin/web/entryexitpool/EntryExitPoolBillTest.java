/*
 * Tests the single-person entry-pool and exit-pool bill forms through the Driver host. Opening a
 * bill with parameters fills header ids, entry rows, visible panels, embedded child forms, field
 * locks and a status label. Edits clear dependent data and enforce date bounds. Operations cover
 * licence refusal, the title set after save or submit, and terminate through a reason dialog. The
 * helpers read references as "<ref>_id" longs and look up shown child forms by form id.
 * submitted() writes status B straight into storage so terminate can be tested without a
 * successful submit.
 */
package kd.tdc.talp.formplugin.web.entryexitpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.host.Driver;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.orm.ORM;

class EntryExitPoolBillTest {
    /**
     * Both bills are stored under BASE. Entry bill 7001 and a saved exit bill are both reloaded
     * and counted through BASE.
     */
    private static final String IN = "talp_entrypoolbill", OUT = "talp_exitpoolbill", NO_LICENCE = "没有许可覆盖这些人员。",
            BASE = "talp_entryexitpoolbase", REASON = "talp_terminatereason", NOT_SUBMITTED = "error: 仅已提交状态的单据可以终止。";

    @BeforeEach
    void start() {
        Driver.loadData("demo.json");
        Driver.login(1L, 101L);
    }

    private static FormView open(String form, Object... kv) {
        Map<String, Object> params = new HashMap<>();
        // Takes the arguments as key-value pairs. An odd count fails with an index error, a
        // non-String key fails its cast, and a repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2) {
            params.put((String) kv[i], kv[i + 1]);
        }
        return Driver.openNew(form, params);
    }

    private static List<Long> ids(DynamicObject d, String... refs) {
        // Reads each reference through its "_id" column. An unset reference reads as 0, which the
        // tests assert after a value is cleared.
        return Arrays.stream(refs).map(k -> d.getLong(k + "_id")).collect(Collectors.toList());
    }

    private static List<Long> ids(FormView v, String... refs) {
        return ids(v.getModel().getDataEntity(), refs);
    }

    private static List<Boolean> visible(FormView v, String... keys) {
        // Keeps Boolean per key so a null visibility can also be compared.
        return Arrays.stream(keys).map(v::getVisible).collect(Collectors.toList());
    }

    private static List<Boolean> enabled(FormView v, String... keys) {
        // Keeps Boolean because getEnabled may return null for a key whose state was never set, as
        // locksAndSupervisorFilter asserts for org.
        return Arrays.stream(keys).map(v::getEnabled).collect(Collectors.toList());
    }

    private static String day(FormView v, String key) {
        return Store.key(v.getModel().getValue(key));
    }

    private static FormShowParameter shown(FormView v, String formId) {
        // Returns the most recently shown form with that id, or null if none was shown, so
        // assertNull can check that a dialog never opened.
        List<FormShowParameter> forms = v.getShownForms().stream().filter(f -> f.getFormId().equals(formId)).collect(Collectors.toList());
        return forms.isEmpty() ? null : forms.get(forms.size() - 1);
    }

    private static void shows(FormView v, String formId, String container, Object... kv) {
        // Fails with a NullPointerException if the form was never shown. It checks the target
        // container and then each expected custom parameter.
        FormShowParameter f = shown(v, formId);
        assertEquals(container, f.getOpenStyle().getTargetKey(), formId);
        for (int i = 0; i < kv.length; i += 2) {
            assertEquals(kv[i + 1], f.getCustomParams().get(kv[i]), formId + " " + kv[i]);
        }
    }

    private static String label(FormView v) {
        return ((Label) v.getControl("status_label")).getText();
    }

    private static List<Object> f7(FormView v) {
        // Keeps raw primary-key objects so they compare equal to lists of Long.
        return Driver.f7Rows(v).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static void submitted(long billId) {
        // Sets status B directly on the stored record, bypassing the submit operation, so
        // terminate can be tested on a submitted bill.
        DynamicObject bill = ORM.loadSingle(BASE, billId);
        bill.set("billstatus", "B");
        Store.save(bill);
    }

    // A new entry bill fills fields, rows, panels with their ids, locks and status label; no params: empty panel
    @Test
    void entryBillOpens() {
        FormView v = open(IN, "org", 101L, "talentfile", 2001L, "talentpool", 3002L, "talentrecommend", List.of(5002L));
        // The header is derived from the file and the pool. File 2001 brings employee 1001 and
        // empposrel 1501.
        assertEquals(List.of(101L, 2001L, 1001L, 1501L, 3002L, 6001L), ids(v, "org", "talentfile", "employee", "empposrel", "talentpool", "intopooltype"));
        assertEquals("Recommended by line manager", v.getModel().getValue("intopoolreason"));
        List<DynamicObject> rows = v.getModel().getEntryEntity("entryentity");
        // Passing one recommendation id gives exactly one entry row, which carries that
        // recommendation's source, target pool and recommender.
        assertEquals(1, rows.size());
        assertEquals(5002L, rows.get(0).getLong("recommendid"));
        assertEquals(List.of(6001L, 3002L, 2L), ids(rows.get(0), "recommendsource", "recommendintopool", "recommendemp"));
        assertEquals(List.of(true, false, true, false, true),
                visible(v, "contentpanel", "empty_panel", "inpoolinfoflex", "in_pool_info_show", "recommend_show_flex"));
        // Each child form is embedded in its own container. The person panel also receives this
        // view's page id.
        shows(v, "tdcs_talentpoolinfo", "pool_info_flex", "id", 3002L);
        shows(v, "tdcs_personinfo", "person_info_flex", "employee", 1001L, "pageid", v.getPageId());
        shows(v, "tdcs_recommendinfo", "recommend_show_flex", "id", List.of(5002L));
        // The org, file and pool passed in at opening are locked.
        assertEquals(List.of(false, false, false), enabled(v, "org", "talentfile", "talentpool"));
        assertEquals("待提交入池", label(v));
        assertEquals("#276FF5", v.getControlMetadata("status_label").get("fc"));

        // With no parameters, only the empty panel shows and no child form is opened.
        FormView empty = open(IN);
        assertEquals(List.of(false, true), visible(empty, "contentpanel", "empty_panel"));
        assertEquals(List.of(true, true), enabled(empty, "talentfile", "talentpool")); // org: the logged-in org
        assertTrue(empty.getShownForms().isEmpty());
    }

    // A refused file is cleared; a pool change clears inputs, rows and attachments; creation-day rule; supervisor F7
    @Test
    void entryBillEdits() {
        // Only the pool was passed, so the file field stays editable.
        FormView v = open(IN, "org", 101L, "talentpool", 3002L);
        assertTrue(v.getEnabled("talentfile"));
        // File 2002 is not covered by a licence. The certificate notice carries NO_LICENCE, and
        // the file, employee and position relation are reset to 0.
        Driver.setValue(v, "talentfile", 2002L);
        assertEquals(NO_LICENCE, shown(v, "hbp_certnotice").getCustomParam("message"));
        assertEquals(List.of(0L, 0L, 0L), ids(v, "talentfile", "employee", "empposrel"));
        assertEquals(List.of(false, true), visible(v, "contentpanel", "empty_panel"));

        FormView w = open(IN, "org", 101L, "talentfile", 2005L, "talentrecommend", List.of(5001L));
        Driver.attach(w, "attachmentpanel", "cv.pdf");
        assertTrue(w.getEnabled("talentpool"));
        // Changing the pool clears the type, reason, recommendation rows and attachments, hides
        // the recommendation panel and re-embeds pool info for 3002.
        Driver.setValue(w, "talentpool", 3002L);
        assertEquals(0L, ids(w, "intopooltype").get(0));
        assertNull(w.getModel().getValue("intopoolreason"));
        assertTrue(w.getModel().getEntryEntity("entryentity").isEmpty());
        assertTrue(((AttachmentPanel) w.getControl("attachmentpanel")).getAttachmentData().isEmpty());
        assertEquals(List.of(true, false), visible(w, "contentpanel", "recommend_show_flex"));
        shows(w, "tdcs_talentpoolinfo", "pool_info_flex", "id", 3002L);
        // Pool 3002 was created on 2024-01-10, so the day before is rejected and that day itself
        // is accepted. The notification count stays 1, so the accepted date adds no message.
        Driver.setValue(w, "intopooldate", "2024-01-09");
        assertEquals("", day(w, "intopooldate"));
        assertEquals(List.of("error: 人员入池日期不可早于所选储备池的建池日期 “2024-01-10”"), w.getNotifications());
        Driver.setValue(w, "intopooldate", "2024-01-10");
        assertEquals("2024-01-10", day(w, "intopooldate"));
        assertEquals(1, w.getNotifications().size());
        // A row index of -1 opens the header supervisor F7. The Driver throws when asked to pick a
        // key the list did not offer.
        Driver.openF7(w, "supervisor", -1);
        assertEquals(List.of(1L, 2L, 3L), f7(w));
        assertThrows(IllegalArgumentException.class, () -> Driver.selectF7(w, 4L));
    }

    // Save/submit refused by the licence; behind it the title; reopen caption; terminate; close without prompt
    @Test
    void entryBillOperations() {
        // Each saving operation is refused for the unlicensed person. The file is cleared, and
        // BASE still holds its single existing record, so nothing was written.
        for (String op : List.of("save", "submit", "submiteffect")) {
            FormView v = open(IN, "org", 101L, "talentfile", 2001L, "talentpool", 3002L);
            assertFalse(Driver.operate(v, op).isSuccess(), op);
            assertEquals(List.of("error: " + NO_LICENCE), v.getNotifications(), op);
            assertEquals(NO_LICENCE, shown(v, "hbp_certnotice").getCustomParam("message"), op);
            assertEquals(0L, ids(v, "talentfile").get(0), op);
            assertEquals(1, ORM.queryOriginal(BASE, "id", null).length, op);
        }
        FormView v = open(IN, "org", 101L, "talentfile", 2001L, "talentpool", 3002L);
        // Calls the plugin's afterDoOperation directly with a successful save, since the real save
        // is refused, to check that the title becomes the caption plus the employee name.
        v.getPlugins().get(0).afterDoOperation(new AfterDoOperationEventArgs(v, "save", new OperationResult(true, List.of(1L))));
        assertEquals("入池申请-Zhang Wei", v.getTitle());
        // Close succeeds without any confirm prompt after the save.
        assertTrue(Driver.close(v));
        assertTrue(v.getConfirms().isEmpty());

        // Bill 7001 is loaded unsubmitted, so terminate is refused and no reason dialog opens.
        FormView bill = Driver.openBill(IN, 7001L);
        assertEquals("入池申请-Chen Jing", bill.getTitle());
        assertFalse(Driver.operate(bill, "terminate").isSuccess());
        assertEquals(List.of(NOT_SUBMITTED), bill.getNotifications());
        assertNull(shown(bill, REASON));

        submitted(7001L);
        bill = Driver.openBill(IN, 7001L);
        assertFalse(Driver.operate(bill, "terminate").isSuccess());
        // Terminate reports failure but opens the modal reason dialog. Closing it with a reason
        // sets businessstatus 9 and the terminated label.
        FormShowParameter dialog = shown(bill, REASON);
        assertEquals(ShowType.Modal, dialog.getOpenStyle().getShowType());
        assertEquals("terminate", dialog.getCloseCallBack().getActionId());
        Driver.closeChild(bill, REASON, "Moved abroad");
        assertEquals("9", ORM.loadSingle(BASE, 7001L).getString("businessstatus"));
        assertEquals("已终止", label(bill));
        // After terminating, the read-only in-pool info replaces the input flex and receives the
        // bill number and a "talp_entrypoolbill" flag.
        assertEquals(List.of(true, false), visible(bill, "in_pool_info_show", "inpoolinfoflex"));
        shows(bill, "tdcs_inpoolinfo", "in_pool_info_show", "billno", "EPB-7001", "talp_entrypoolbill", "true");
    }

    // Exit bill copies the talent, shows its panels, min date, locks, recommendations; F7, change, date, operations
    @Test
    void exitBill() {
        FormView v = open(OUT, "org", 101L, "reservetalent", 4002L, "talentpool", 3001L);
        // Choosing reserve talent 4002 copies its file, employee, pool, type, competency, match
        // degree and supervisor onto the exit bill.
        assertEquals(List.of(2002L, 1002L, 1502L, 3001L, 6001L, 1120L, 1130L, 4L), ids(v, "talentfile", "employee", "empposrel",
                "talentpool", "intopooltype", "targetcompetency", "currmatchdegree", "supervisor"));
        assertEquals("2025-04-01", day(v, "intopooldate"));
        assertEquals(List.of(true, false, true, false, true),
                visible(v, "contentpanel", "empty_panel", "outpoolinfoflex", "out_pool_info_show", "recommend_show_flex"));
        shows(v, "tdcs_inpoolinfo", "in_pool_info_show", "billno", "EPB-0002", "inpooltime", 624);
        shows(v, "tdcs_talentpoolinfo", "pool_info_flex", "id", 3001L);
        shows(v, "tdcs_personinfo", "person_info_flex", "employee", 1002L);
        shows(v, "tdcs_recommendinfo", "recommend_show_flex", "id", List.of(5003L));
        // The out-of-pool date picker's minimum is the talent's into-pool date, 2025-04-01.
        assertEquals("2025-04-01", Store.key(((DateEdit) v.getControl("outofpooldate")).getMinDate()));
        assertEquals(List.of(false, false, false), enabled(v, "org", "talentpool", "reservetalent"));
        assertEquals("待提交出池", label(v));
        // Drives afterDoOperation directly, this time with a successful submit. The title changes
        // the same way as after a save.
        v.getPlugins().get(0).afterDoOperation(new AfterDoOperationEventArgs(v, "submit", new OperationResult(true, List.of(1L))));
        assertEquals("出池申请-Wang Fang", v.getTitle());
        assertTrue(Driver.close(v));

        FormView w = open(OUT, "org", 101L, "talentrecommend", List.of(5003L));
        // The reserve talent F7 offers 4001 to 4004, and picking 4005 throws.
        Driver.openF7(w, "reservetalent", -1);
        assertEquals(List.of(4001L, 4002L, 4003L, 4004L), f7(w));
        assertThrows(IllegalArgumentException.class, () -> Driver.selectF7(w, 4005L));
        Driver.openF7(w, "reservetalent", -1);
        Driver.selectF7(w, 4003L);
        Driver.setValue(w, "outofpooldate", "2026-01-05");
        Driver.setValue(w, "outofpooltype", 6101L);
        Driver.setValue(w, "outofpoolreason", "Promoted");
        Driver.attach(w, "outpoolattachmentpanel", "memo.pdf");
        // Switching the talent to 4004 re-derives employee 1004 and pool 3002. It also clears the
        // out-of-pool type, date, reason and attachments entered for 4003.
        Driver.setValue(w, "reservetalent", 4004L);
        assertEquals(List.of(1004L, 3002L, 0L), ids(w, "employee", "talentpool", "outofpooltype"));
        assertEquals(List.of("", ""), List.of(day(w, "outofpooldate"), Store.key(w.getModel().getValue("outofpoolreason"))));
        assertTrue(((AttachmentPanel) w.getControl("outpoolattachmentpanel")).getAttachmentData().isEmpty());
        // Talent 4004's bound is 2025-03-01, so 2025-02-28 is rejected.
        Driver.setValue(w, "outofpooldate", "2025-02-28");
        assertEquals("", day(w, "outofpooldate"));
        assertEquals(List.of("error: 人员出池日期不可早于其入职日期 “2025-03-01”"), w.getNotifications());

        // Saving the exit bill succeeds, unlike the licence-refused entry bill, and the title
        // survives reopening the bill by its key.
        assertTrue(Driver.operate(w, "save").isSuccess());
        assertEquals("出池申请-Liu Yang", w.getTitle());
        assertTrue(Driver.close(w));
        Object pk = w.getModel().getDataEntity().getPkValue();
        FormView bill = Driver.openBill(OUT, pk);
        assertEquals("出池申请-Liu Yang", bill.getTitle());
        assertFalse(Driver.operate(bill, "terminate").isSuccess());
        assertEquals(List.of(NOT_SUBMITTED), bill.getNotifications());
        // The bill must be marked submitted before terminate opens the reason dialog and sets
        // businessstatus 9.
        submitted((Long) pk);
        bill = Driver.openBill(OUT, pk);
        Driver.operate(bill, "terminate");
        Driver.closeChild(bill, REASON, "Left");
        assertEquals("9", ORM.loadSingle(BASE, pk).getString("businessstatus"));
        assertEquals("已终止", label(bill));
        assertEquals(List.of(true, false), visible(bill, "out_pool_info_show", "outpoolinfoflex"));
        shows(bill, "tdcs_outpoolinfo", "out_pool_info_show", "talp_exitpoolbill", "true");
    }

    // Rule: into-pool date edges (creation time cut to the day, entry day itself, no employment row, pool without date)
    @Test
    void intoPoolDateRules() {
        // Pool 3004 was created at 15:30 and pool 3005 has no creation date.
        Store.load(new StringReader("{\"tdcs_talentpool\":[{\"id\":3004,\"name\":\"P\",\"org\":101,\"createpooldate\":\"2024-02-01 15:30:00\"},"
                + "{\"id\":3005,\"name\":\"Q\",\"org\":101}]}"));
        FormView v = open(IN, "org", 101L, "talentfile", 2005L, "talentpool", 3004L);
        // 2024-02-01 is accepted although the pool was created later that day, because the
        // comparison is by day.
        Driver.setValue(v, "intopooldate", "2024-02-01");
        assertEquals("2024-02-01", day(v, "intopooldate"));
        Driver.setValue(v, "intopooldate", "2024-01-31");
        assertEquals("", day(v, "intopooldate"));
        assertEquals(List.of("error: 人员入池日期不可早于所选储备池的建池日期 “2024-02-01”"), v.getNotifications());

        FormView w = open(IN, "org", 101L, "talentfile", 2001L, "talentpool", 3005L);
        // Pool 3005 has no creation date, so only the entry-day bound of 2026-06-15 applies. The
        // day before is rejected and the day itself is accepted.
        Driver.setValue(w, "intopooldate", "2026-06-14");
        assertEquals("", day(w, "intopooldate"));
        assertEquals(List.of("error: 人员入池日期不可早于其入职日期 “2026-06-15”"), w.getNotifications());
        Driver.setValue(w, "intopooldate", "2026-06-15");
        assertEquals("2026-06-15", day(w, "intopooldate"));
        // With employment row 1601 deleted there is no entry-day bound left, so 2000-01-01 passes
        // without a new message.
        Store.delete("hrpi_empentrel", List.of(1601L));
        Driver.setValue(w, "intopooldate", "2000-01-01");
        assertEquals("2000-01-01", day(w, "intopooldate"));
        assertEquals(1, w.getNotifications().size());
    }

    // Rule: out-of-pool date on the entry day is accepted; without an employment row any date is
    @Test
    void outOfPoolDateRules() {
        FormView v = open(OUT, "org", 101L, "reservetalent", 4004L, "talentpool", 3002L);
        // The entry day 2025-03-01 itself is accepted, so the bound is inclusive.
        Driver.setValue(v, "outofpooldate", "2025-03-01");
        assertEquals("2025-03-01", day(v, "outofpooldate"));
        // After deleting employment row 1604, a much earlier date is accepted and no message is
        // posted.
        Store.delete("hrpi_empentrel", List.of(1604L));
        Driver.setValue(v, "outofpooldate", "2020-01-01");
        assertEquals("2020-01-01", day(v, "outofpooldate"));
        assertTrue(v.getNotifications().isEmpty());
    }

    // Rule: a reason dialog closed without a reason reruns nothing; a terminated bill is refused and opens no dialog
    @Test
    void terminateErrorPaths() {
        submitted(7001L);
        FormView bill = Driver.openBill(IN, 7001L);
        Driver.operate(bill, "terminate");
        // Closing the reason dialog with no reason leaves businessstatus 1 and the label
        // unchanged.
        Driver.closeChild(bill, REASON, null);
        assertEquals("1", ORM.loadSingle(BASE, 7001L).getString("businessstatus"));
        assertEquals("待提交入池", label(bill));

        Driver.operate(bill, "terminate");
        Driver.closeChild(bill, REASON, "Moved abroad");
        assertEquals("9", ORM.loadSingle(BASE, 7001L).getString("businessstatus"));
        // Once the bill is terminated, a further terminate is refused before any dialog opens, so
        // only two reason dialogs were ever shown.
        assertFalse(Driver.operate(bill, "terminate").isSuccess());
        assertEquals(List.of(NOT_SUBMITTED), bill.getNotifications());
        assertEquals(2, bill.getShownForms().stream().filter(f -> REASON.equals(f.getFormId())).count());
    }

    // Rule: locks only for what the first showing held; none when opened from the base list; supervisor F7 unfiltered without a user
    @Test
    void locksAndSupervisorFilter() {
        FormView v = open(IN, "org", 101L, "talentfile", 2001L);
        // Only the fields passed at opening are locked, so the pool stays editable.
        assertEquals(List.of(false, false, true), enabled(v, "org", "talentfile", "talentpool"));
        Driver.setValue(v, "talentpool", 3002L);
        // Setting the pool afterwards does not lock it.
        assertTrue(v.getEnabled("talentpool"));
        Driver.openF7(v, "supervisor", -1);
        // Here the header supervisor F7 offers users 1 to 4.
        assertEquals(List.of(1L, 2L, 3L, 4L), f7(v));

        // Opening with formId set to BASE locks neither file nor pool, and org's enabled state is
        // never set, so it reads null.
        FormView w = open(IN, "formId", BASE, "org", 101L, "talentfile", 2001L, "talentpool", 3002L);
        assertEquals(List.of(true, true), enabled(w, "talentfile", "talentpool"));
        assertNull(w.getEnabled("org"));
    }
}
