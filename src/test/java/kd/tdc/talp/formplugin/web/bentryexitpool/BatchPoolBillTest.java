/*
 * Drives the batch entry-pool and exit-pool bill forms through the Driver test host and checks the
 * results on the form model. Each test reloads demo.json and logs in with user 1 and org 101. It
 * then opens a bill with seeded rows and runs operations, F7 picks, value changes and child-dialog
 * closes. Helpers turn model values into strings with Store.key, so a whole entry column can be
 * compared as one list and a cleared value compares as an empty string. Shown forms and
 * notifications are kept in lists with the newest last, so assertions read the latest dialog or
 * message.
 */
package kd.tdc.talp.formplugin.web.bentryexitpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.sql.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.host.Driver;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.orm.ORM;

class BatchPoolBillTest {

    /**
     * Runs before every test so that rows added by Store.load and status changes made by terminate
     * in one test do not carry over into the next.
     */
    @BeforeEach
    void start() {
        Driver.loadData("demo.json");
        Driver.login(1L, 101L);
    }

    private static FormView entryBill() {
        // Seeds four rows. The third row has no talentpool, and the tests use it for the "choose a
        // pool first" rule. After opening, the talentfile column reads 2001, 2002, 2003, 2005 in
        // row order.
        return Driver.openNew("talp_bentrypoolbill", Map.of("employee", List.of(
                Map.of("talentpool", 3001L, "talentfile", 2001L, "id", 5002L),
                Map.of("talentpool", 3001L, "talentfile", 2002L, "id", 5003L),
                Map.of("talentfile", 2003L, "id", 5004L),
                Map.of("talentpool", 3002L, "talentfile", 2005L, "id", 5001L))));
    }

    private static FormView exitBill() {
        // Seeds two reserve talents. The form fills in their pools, into-pool dates and talent
        // files, which exitBill25 checks.
        return Driver.openNew("talp_bexitpoolbill", Map.of("org", 101L, "employee",
                List.of(Map.of("reservetalent", 4001L), Map.of("reservetalent", 4003L))));
    }

    /**
     * Reads one field of one entry row and normalises it with Store.key, so ids, dates and unset
     * values all compare as strings.
     */
    private static String s(FormView v, String key, int row) {
        return Store.key(v.getModel().getValue(key, row));
    }

    private static List<String> col(FormView v, String key) {
        // Returns one field for every row of "entryentity" in row order, so a single assertion
        // checks a whole column.
        return v.getModel().getEntryEntity("entryentity").stream().map(r -> Store.key(r.get(key))).collect(Collectors.toList());
    }

    private static List<String> files(FormView v) {
        // Reads the header multi-value field btalentfile through each element's fbasedataid. The
        // tests use it to check that this list follows rows as they are added, reordered and
        // deleted.
        return ((DynamicObjectCollection) v.getModel().getValue("btalentfile")).stream()
                .map(o -> Store.key(o.get("fbasedataid"))).collect(Collectors.toList());
    }

    private static List<String> f7(FormView v) {
        // Returns the primary keys of the rows the currently open F7 list offers.
        return Driver.f7Rows(v).stream().map(r -> Store.key(r.getPkValue())).collect(Collectors.toList());
    }

    private static FormShowParameter last(FormView v) {
        List<FormShowParameter> shown = v.getShownForms();
        // Fails with "no form shown" instead of an index error when nothing has been opened yet.
        assertFalse(shown.isEmpty(), "no form shown");
        return shown.get(shown.size() - 1);
    }

    private static String note(FormView v) {
        List<String> notes = v.getNotifications();
        // Assumes at least one notification exists. On an empty list the get call fails with an
        // index error, not an assertion message.
        return notes.get(notes.size() - 1);
    }

    @Test // newentry opens the talentfile F7; licence refuses the pick; closed empty; hand change refused
    void entryBillPicking() {
        // Picking two files in a new bill triggers the certificate notice, and the row added by
        // newentry stays blank, so the column is a single empty value.
        FormView v = Driver.openNew("talp_bentrypoolbill", Map.of());
        Driver.operate(v, "newentry");
        assertEquals(List.of("2001", "2002", "2003", "2004", "2005", "2006"), f7(v));
        Driver.selectF7(v, 2001L, 2002L);
        assertEquals("hbp_certnotice", last(v).getFormId());
        assertEquals(List.of(""), col(v, "talentfile"));
        Driver.operate(v, "newentry");
        // Closing the F7 without a pick removes the blank row that newentry added, which leaves no
        // rows at all.
        Driver.closeF7(v);
        assertEquals(List.of(), col(v, "talentfile"));

        FormView b = entryBill();
        // Changing row 0 to file 2004 is refused. The column keeps 2001 and the row's employee
        // stays 1001.
        Driver.setValue(b, "talentfile", 2004L, 0);
        assertEquals("hbp_certnotice", last(b).getFormId());
        assertEquals(List.of("2001", "2002", "2003", "2005"), col(b, "talentfile"));
        assertEquals("1001", s(b, "employee", 0));
    }

    @Test // Pool date rules per row, pool change, own user as supervisor, deleteentry, portrait
    void entryBillRows() {
        FormView v = entryBill();
        assertEquals(List.of("2001", "2002", "2003", "2005"), files(v));
        assertEquals(List.of("3001", "3001", "", "3002"), col(v, "talentpool"));
        // Row 2 has no pool, so a date there gives a tip and the value is cleared.
        Driver.setValue(v, "intopooldate", "2023-06-01", 2);
        assertTrue(note(v).startsWith("tip: 请先选择"));
        assertEquals("", s(v, "intopooldate", 2));
        Driver.setValue(v, "talentpool", 3001L, 2);
        // Pool 3001's bound is 2023-03-01. The date 2023-02-28 is one day early and is rejected,
        // while the next call shows the bound day itself is accepted.
        Driver.setValue(v, "intopooldate", "2023-02-28", 2);
        assertTrue(note(v).contains("“2023-03-01”"));
        assertEquals("", s(v, "intopooldate", 2));
        Driver.setValue(v, "intopooldate", "2023-03-01", 2);
        assertEquals("2023-03-01", s(v, "intopooldate", 2));
        // Row 0 shares pool 3001 but quotes 2026-06-15, so a row's lower bound depends on more
        // than its pool.
        Driver.setValue(v, "intopooldate", "2024-06-01", 0);
        assertTrue(note(v).contains("“2026-06-15”"));
        assertEquals("", s(v, "intopooldate", 0));
        // Changing the pool on a row that has a date clears the date and tells the user so.
        Driver.setValue(v, "talentpool", 3002L, 2);
        assertTrue(note(v).startsWith("tip: 入池日期已被清空"));
        assertEquals("", s(v, "intopooldate", 2));

        Driver.openF7(v, "supervisor", 1);
        // User 2 is not offered as a supervisor for row 1. Setting 3 and then 2 leaves 3, so the
        // refused value keeps the earlier one.
        assertFalse(f7(v).contains("2"));
        Driver.closeF7(v);
        Driver.setValue(v, "supervisor", 3L, 1);
        Driver.setValue(v, "supervisor", 2L, 1);
        assertEquals("3", s(v, "supervisor", 1));

        Driver.selectEntryRows(v, "entryentity", 1);
        // Deleting row 1 (file 2002) also drops 2002 from btalentfile.
        Driver.operate(v, "deleteentry");
        assertEquals(List.of("2001", "2003", "2005"), files(v));
        // After the delete, row 1 holds file 2003, and its hyperlink opens the portrait for
        // employee 1003.
        Driver.hyperlink(v, "talentfile", 1);
        assertEquals("hrti_talentportrait", last(v).getFormId());
        assertEquals(1003L, last(v).getCustomParam("employee"));
    }

    @Test // batch_modify, batch agree/disagree, submit refused, terminate
    void entryBillBatchActions() {
        FormView v = entryBill();
        // With no rows selected, batch_modify only posts a tip and opens no dialog.
        Driver.operate(v, "batch_modify");
        assertEquals("tip: 请选择要执行的数据。", note(v));
        Driver.selectEntryRows(v, "entryentity", 0, 1, 2, 3);
        Driver.operate(v, "batch_modify");
        assertEquals("talp_bentrypoolmodify", last(v).getFormId());
        assertEquals(101L, last(v).getCustomParam("org"));
        // The dialog's returned map is applied to the selected rows.
        Driver.closeChild(v, "talp_bentrypoolmodify", Map.of("supervisor", 2L,
                "intopooldate", Date.valueOf("2023-06-01"), "intopooltype", 6002L));
        // Row 1 receives no supervisor and only row 2, the row without a pool, receives the date,
        // while the type lands on every row. Batch values are checked per row, not copied blindly.
        assertEquals(List.of("2", "", "2", "2"), col(v, "supervisor"));
        assertEquals(List.of("", "", "2023-06-01", ""), col(v, "intopooldate"));
        assertEquals(List.of("6002", "6002", "6002", "6002"), col(v, "intopooltype"));
        Driver.selectEntryRows(v, "entryentity", 2);
        Driver.operate(v, "batch_modify");
        // A batch pool change on row 2 sets 3002 and clears that row's date.
        Driver.closeChild(v, "talp_bentrypoolmodify", Map.of("talentpool", 3002L));
        assertEquals("3002", s(v, "talentpool", 2));
        assertEquals("", s(v, "intopooldate", 2));
        // Pool 3009 is created at 10:00 on 2025-01-01 and pool 3010 on 2025-06-01. These are used
        // to test day-level comparison.
        Store.load(new StringReader("{\"tdcs_talentpool\":[{\"id\":3009,\"org\":101,\"createpooldate\":\"2025-01-01 10:00:00\"},"
                + "{\"id\":3010,\"org\":101,\"createpooldate\":\"2025-06-01\"}]}"));
        Driver.operate(v, "batch_modify");
        // 2024-06-01 is earlier than pool 3009's creation, so the date is not applied.
        Driver.closeChild(v, "talp_bentrypoolmodify", Map.of("talentpool", 3009L, "intopooldate", Date.valueOf("2024-06-01")));
        assertEquals("", s(v, "intopooldate", 2));
        Driver.operate(v, "batch_modify");
        // 2025-01-01 is accepted although the pool was created at 10:00 that day, because the time
        // part is ignored.
        Driver.closeChild(v, "talp_bentrypoolmodify", Map.of("intopooldate", Date.valueOf("2025-01-01")));
        assertEquals("2025-01-01", s(v, "intopooldate", 2));
        Driver.operate(v, "batch_modify");
        // Moving to pool 3010 leaves the date empty again.
        Driver.closeChild(v, "talp_bentrypoolmodify", Map.of("talentpool", 3010L));
        assertEquals("", s(v, "intopooldate", 2));

        // Rows 0 and 1 get opinion 20 and then row 1 alone gets 10. The later action wins, and the
        // rows never acted on show 10.
        Driver.selectEntryRows(v, "entryentity", 0, 1);
        Driver.operate(v, "batch_disagree");
        Driver.selectEntryRows(v, "entryentity", 1);
        Driver.operate(v, "batch_agree");
        assertEquals(List.of("20", "10", "10", "10"), col(v, "entryexitpoolopinion"));

        // Submit is refused with the certificate notice, and the status stays A.
        assertFalse(Driver.operate(v, "submit").isSuccess());
        assertEquals("hbp_certnotice", last(v).getFormId());
        assertEquals("A", v.getModel().getValue("billstatus"));
        FormView empty = Driver.openNew("talp_bentrypoolbill", Map.of());
        // A bill with no rows is refused with an error asking for at least one row.
        assertFalse(Driver.operate(empty, "submit").isSuccess());
        assertEquals("error: 请填写至少一行数据。", note(empty));

        // A bill that has not been submitted cannot be terminated.
        Driver.operate(v, "terminate");
        assertTrue(note(v).startsWith("error: 仅已提交"));
        Store.load(new StringReader("{\"talp_bentrypoolbill\":[{\"id\":9001,\"billno\":\"BE-9001\",\"billstatus\":\"B\","
                + "\"org\":101,\"entryentity\":[{\"id\":9101,\"talentfile\":2001,\"employee\":1001,\"talentpool\":3001}]}]}"));
        FormView b = Driver.openBill("talp_bentrypoolbill", 9001L);
        // On submitted bill 9001, terminate reports failure but opens the reason dialog with
        // action id "terminate". Closing it with a reason sets status D both in storage and on the
        // open model.
        assertFalse(Driver.operate(b, "terminate").isSuccess());
        assertEquals("terminate", last(b).getCloseCallBack().getActionId());
        Driver.closeChild(b, "talp_terminatereason", "moved");
        assertEquals("D", ORM.loadSingle("talp_bentrypoolbill", 9001L).getString("billstatus"));
        assertEquals("D", b.getModel().getValue("billstatus"));
    }

    @Test // Batch exit bill from reserve talents, F7 multi-pick, edits, actions
    void exitBill25() {
        FormView v = exitBill();
        assertEquals(List.of("4001", "4003"), col(v, "reservetalent"));
        assertEquals(List.of("3001", "3002"), col(v, "talentpool"));
        assertEquals(List.of("2026-08-03", "2024-03-15"), col(v, "intopooldate"));
        assertEquals(List.of("2001", "2003"), files(v));
        Driver.operate(v, "newentry");
        // The F7 offers only the talents not already in rows, which are 4002 and 4004.
        assertEquals(List.of("4002", "4004"), f7(v));
        Driver.selectF7(v, 4002L, 4004L);
        // Picked talents are appended after the existing rows, and btalentfile follows the same
        // order.
        assertEquals(List.of("4001", "4003", "4002", "4004"), col(v, "reservetalent"));
        assertEquals(List.of("2001", "2003", "2002", "2004"), files(v));

        // Row 0's into-pool date is 2026-08-03, so 2026-08-02 as the out-of-pool date is rejected
        // with that date quoted, and the field is cleared.
        Driver.setValue(v, "outofpooldate", "2026-08-02", 0);
        assertTrue(note(v).startsWith("error: ") && note(v).contains("“2026-08-03”"));
        assertEquals("", s(v, "outofpooldate", 0));

        Driver.selectEntryRows(v, "entryentity", 1, 2);
        Driver.operate(v, "batch_modify");
        assertEquals("talp_bexitpoolmodify", last(v).getFormId());
        assertEquals(101L, last(v).getCustomParam("org"));
        // Only the selected rows 1 and 2 receive the out-of-pool date and type.
        Driver.closeChild(v, "talp_bexitpoolmodify", Map.of("outofpooldate", Date.valueOf("2026-12-01"), "outofpooltype", 6101L));
        assertEquals(List.of("", "2026-12-01", "2026-12-01", ""), col(v, "outofpooldate"));
        assertEquals(List.of("", "6101", "6101", ""), col(v, "outofpooltype"));
        // Rows 1 and 2 stay selected, so disagree gives them 20, and row 3 shows 10.
        Driver.operate(v, "batch_disagree");
        assertEquals(List.of("20", "20", "10"), col(v, "entryexitpoolopinion").subList(1, 4));

        assertFalse(Driver.operate(v, "submit").isSuccess());
        // The submit error lists each incomplete row with a 1-based number. Rows 1 and 4 here are
        // indexes 0 and 3.
        assertEquals("error: 第1行：请填写出池日期、出池类型。\n第4行：请填写出池日期、出池类型。", note(v));
        Driver.hyperlink(v, "reservetalent", 3);
        assertEquals("hrti_talentportrait", last(v).getFormId());
        assertEquals(1004L, last(v).getCustomParam("employee"));
        Driver.selectEntryRows(v, "entryentity", 0, 3);
        // Removing the incomplete rows lets the next submit succeed, which moves the status to B
        // and makes terminate possible.
        Driver.operate(v, "deleteentry");
        assertEquals(List.of("2003", "2002"), files(v));

        assertTrue(Driver.operate(v, "submit").isSuccess());
        assertEquals("B", v.getModel().getValue("billstatus"));
        Driver.operate(v, "terminate");
        Driver.closeChild(v, "talp_terminatereason", "moved");
        // Terminating through the reason dialog gives status D and leaves the rows in place.
        assertEquals("D", v.getModel().getValue("billstatus"));
        assertEquals(List.of("4003", "4002"), col(v, "reservetalent"));
    }

    @Test // rule: at most 10000 rows after an F7 pick (the reused current row counts once)
    void exitBillRowLimit() {
        // Exit bill F7 picks are capped at 10000 rows, and blank rows count toward that cap.
        FormView v = Driver.openNew("talp_bexitpoolbill", Map.of("org", 101L));
        DynamicObjectCollection rows = v.getModel().getEntryEntity("entryentity");
        // 9998 blank rows plus the newentry row gives 9999. Picking two reuses the current row, so
        // 9999 - 1 + 2 = 10000, which is within the limit.
        for (int i = 0; i < 9998; i++) {
            rows.addNew();
        }
        Driver.operate(v, "newentry");
        Driver.selectF7(v, 4001L, 4002L);
        assertTrue(v.getNotifications().isEmpty());
        // After an accepted pick the blank rows are dropped, so only the two picked talents
        // remain.
        assertEquals(List.of("4001", "4002"), col(v, "reservetalent"));
        // 2 rows plus 9997 blank rows plus the newentry row gives 10000. Picking two would make
        // 10000 - 1 + 2 = 10001, so the pick is refused.
        for (int i = 0; i < 9997; i++) {
            rows.addNew();
        }
        Driver.operate(v, "newentry");
        Driver.selectF7(v, 4003L, 4004L);
        assertEquals("tip: 最多只能添加10000人。", note(v));
        // The refused pick adds nothing, and the row count stays at 10000.
        assertEquals(10000, rows.size());
        assertFalse(col(v, "reservetalent").contains("4004"));
    }

    @Test // rule: F7 fill keeps other rows, drops blank rows, reuses the current row, keeps a re-chosen talent
    void exitBillF7Fill() {
        FormView v = exitBill();
        // The extra blank row is dropped, and the newentry row is reused for 4002, giving three
        // rows.
        v.getModel().getEntryEntity("entryentity").addNew();
        Driver.operate(v, "newentry");
        Driver.selectF7(v, 4002L);
        assertEquals(List.of("4001", "4003", "4002"), col(v, "reservetalent"));

        Driver.setValue(v, "outofpooldate", "2026-09-01", 0);
        // Focus and F7 both target row 0, so picking 4004 replaces that row in place. Its file
        // becomes 2004, and the date set just before is cleared.
        Driver.focusEntryRow(v, "entryentity", 0);
        Driver.openF7(v, "reservetalent", 0);
        Driver.selectF7(v, 4004L);
        assertEquals(List.of("4004", "4003", "4002"), col(v, "reservetalent"));
        assertEquals(List.of("2004", "2003", "2002"), col(v, "talentfile"));
        assertEquals("", s(v, "outofpooldate", 0));

        Driver.setValue(v, "outofpooldate", "2026-09-01", 1);
        Driver.focusEntryRow(v, "entryentity", 1);
        // Calls the plugin's closed callback directly, with row 1 focused, using 4003 (already row
        // 1's talent) and 4001.
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(4003L));
        picked.add(new ListSelectedRow(4001L));
        v.getPlugins().get(0).closedCallBack(new ClosedCallBackEvent(v, "reservetalent", picked));
        // Row 1 keeps 4003 and its date because the same talent was chosen again. 4001 is appended
        // as a new row.
        assertEquals(List.of("4004", "4003", "4002", "4001"), col(v, "reservetalent"));
        assertEquals("2026-09-01", s(v, "outofpooldate", 1));
        assertEquals(List.of("2004", "2003", "2002", "2001"), files(v));
    }
}
