/*
 * Exercises the talent recommendation list, the recommendation bill and the pending recommendation
 * list through the host driver, checking the stored rows, shown dialogs, confirmations,
 * notifications and visible row operations. Before every test the demo fixture is loaded and user
 * 1 logs in under org 101. The helpers add rows to the store while a view is open, read stored
 * fields back through the ORM and flatten model values into strings. Several tests call plug-in
 * events directly so they can reach states that the driver alone would refuse.
 */
package kd.tdc.talp.formplugin.web.recommend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.host.Driver;
import kd.bos.host.FormView;
import kd.bos.host.ListView;
import kd.bos.host.Store;
import kd.bos.orm.ORM;

class RecommendTest {
    /**
     * Suffix of the validator error for a recommendation that is already handled; the tests put a
     * person's name in front of it, as the validator does.
     */
    private static final String BE_HANDLED = "：推荐已处理，不能重复操作。";

    @BeforeEach
    void data() {
        // Runs before each test, so every test starts from the fixture data with user 1 in org
        // 101. The bill defaults, such as recommendemp 1 and org 101, come from this log-in.
        Driver.loadData("demo.json");
        Driver.login(1L, 101L);
    }

    private static void load(String json) {
        Store.load(new StringReader(json));
    }

    /**
     * Adds recommendation 5100 (file 2004, employee 1004, pool 3001, handlestatus "1") while a
     * view is already open. If 5100 then appears in the list, the list was reloaded after the
     * action under test. Pass "0" for the talent list and "1" for the pending list, which shows
     * only recommended rows.
     */
    private static void addLate(String recommendStatus) {
        load("{\"talp_talentrecommend\":[{\"id\":5100,\"billno\":\"TR-5100\",\"org\":101,\"talentfile\":2004,\"employee\":1004,"
                + "\"recommendintopool\":3001,\"recommendstatus\":\"" + recommendStatus + "\",\"handlestatus\":\"1\"}]}");
    }

    /**
     * Grants user 1 a permission item on the pending form; the tests expect the batch_entry
     * same-org check to run only when this row exists.
     */
    private static void grantExitPool() {
        load("{\"perm_userpermission\":[{\"id\":8100,\"user\":1,\"appid\":\"3=0WAUGB+EOW\",\"formid\":\"talp_pendingrecommend\","
                + "\"permitem\":\"37LT8JOUT1XW\"}]}");
    }

    /**
     * Reads a field straight from the store, with null when the row is gone. stored(pk, "id") ==
     * null is how the tests detect a delete.
     */
    private static String stored(long pk, String field) {
        DynamicObject row = ORM.loadSingle("talp_talentrecommend", pk);
        return row == null ? null : row.getString(field);
    }

    /**
     * Joins the model values with "|". A cleared field gives an empty segment, so three cleared
     * fields read "||".
     */
    private static String values(FormView view, String... keys) {
        return Arrays.stream(keys).map(key -> Store.key(view.getModel().getValue(key))).collect(Collectors.joining("|"));
    }

    /**
     * Returns the most recent shown form with that id, or null if none was shown, so assertNull
     * proves the form never opened.
     */
    private static FormShowParameter last(FormView view, String formId) {
        List<FormShowParameter> shown = view.getShownForms().stream().filter(p -> formId.equals(p.getFormId())).collect(Collectors.toList());
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /**
     * Turns the returned ids into string keys, so Long and String ids compare equal as sets.
     */
    private static Set<String> keys(Object ids) {
        return ((java.util.Collection<?>) ids).stream().map(Store::key).collect(Collectors.toSet());
    }

    @Test // Submit Yes/No then rerun and refresh; delete confirmation then rerun; search by employee number
    void recommendListSubmitDeleteSearch() {
        ListView list = Driver.openList("talp_talentrecommend");
        Driver.selectListRows(list, 5005L);
        // Submit first reports failure because it stops for a Yes/No confirmation, and the status
        // stays "0" until that is answered.
        assertFalse(Driver.operate(list, "submit").isSuccess());
        assertEquals("0", stored(5005, "recommendstatus"));
        String[] confirm = list.getConfirms().get(0);
        assertEquals("确认推荐所选的1条数据？|YesNo|submit", String.join("|", confirm));
        // Added before the answer, so 5100 appearing afterwards shows that the Yes branch reran
        // submit and then refreshed the list.
        addLate("0");
        Driver.answerConfirm(list, MessageBoxResult.Yes);
        assertEquals("1|1|B", stored(5005, "recommendstatus") + "|" + stored(5005, "handlestatus") + "|" + stored(5005, "billstatus"));
        assertTrue(list.getRows().containsKey(5100L));

        Driver.selectListRows(list, 5100L);
        // Delete only opens the confirmation dialog, with the ids and a "delete" callback. The row
        // stays until the dialog closes and returns the ids to delete.
        Driver.operate(list, "delete");
        FormShowParameter dialog = last(list, "talp_opconfirm");
        assertEquals(Set.of("5100"), keys(dialog.getCustomParam("ids")));
        assertEquals("delete", dialog.getCloseCallBack().getActionId());
        assertTrue(list.getRows().containsKey(5100L));
        Driver.closeChild(list, "talp_opconfirm", List.of(5100L));
        assertNull(stored(5100, "id"));
        assertFalse(list.getRows().containsKey(5100L));

        // 5100 also had employee 1004 but is now deleted, so the search by employee number leaves
        // only 5005.
        Driver.search(list, "E1004");
        assertEquals(Set.of(5005L), list.getRows().keySet());
    }

    @Test // Bill filled from params once, employee/empposrel follow the file, no save prompt for them
    void recommendBillFillsAndFollowsFile() {
        FormView bill = Driver.openNew("talp_talentrecommend", Map.of("org", 101L, "talentfile", 2005L, "talentpool", 3002L, "recommendsource", 6001L));
        String[] fields = {"org", "talentfile", "employee", "empposrel", "recommendintopool", "recommendsource", "recommendemp"};
        // The file 2005 fills employee 1005 and empposrel 1505. recommendemp defaults to the
        // logged-in user 1.
        assertEquals("101|2005|1005|1505|3002|6001|1", values(bill, fields));

        Driver.setValue(bill, "recommendemp", 2L);
        Driver.setValue(bill, "talentfile", 2003L);
        // Changing the file to 2003 moves employee and empposrel to 1003 and 1503, while the
        // recommendemp set by hand (2) is kept.
        assertEquals("101|2003|1003|1503|3002|6001|2", values(bill, fields));
        // Firing afterCreateNewData again must not reapply the show parameters, so the values stay
        // as edited; the fill from parameters happens only once.
        bill.getPlugins().get(0).afterCreateNewData(new EventObject(bill));
        assertEquals("101|2003|1003|1503|3002|6001|2", values(bill, fields));

        // Clearing the file also clears the two fields derived from it.
        Driver.setValue(bill, "talentfile", null);
        assertEquals("||", values(bill, "talentfile", "employee", "empposrel"));
        // Closing is refused for a save prompt that names only the fields edited by hand, not the
        // derived employee and empposrel.
        assertFalse(Driver.close(bill));
        assertEquals("Save the changes to recommendemp, talentfile?", bill.getConfirms().get(0)[0]);
    }

    @Test // F7 on talentfile lists only files of the record's org, read when it opens
    void talentFilePickerByOrg() {
        FormView bill = Driver.openNew("talp_talentrecommend", Map.of("org", 102L));
        Driver.openF7(bill, "talentfile", -1);
        // Org 102 owns only file 2006. Picking 2001, a file of org 101, is rejected.
        assertEquals(List.of("2006"), Driver.f7Rows(bill).stream().map(r -> Store.key(r.getPkValue())).collect(Collectors.toList()));
        assertThrows(IllegalArgumentException.class, () -> Driver.selectF7(bill, 2001L));
        Driver.selectF7(bill, 2006L);
        assertEquals("2006|1006|1506", values(bill, "talentfile", "employee", "empposrel"));

        // After the org changes to 101, reopening the picker lists the five org-101 files, so the
        // org filter is read each time the picker opens.
        Driver.setValue(bill, "org", 101L);
        Driver.openF7(bill, "talentfile", -1);
        assertEquals(Set.of("2001", "2002", "2003", "2004", "2005"),
                Driver.f7Rows(bill).stream().map(r -> Store.key(r.getPkValue())).collect(Collectors.toSet()));
    }

    @Test // Only RECOMMENDED rows; new_entry/ignore only on BE_HANDLE rows; search by employee number
    void pendingListDisplay() {
        ListView list = Driver.openList("talp_pendingrecommend");
        List<String> both = List.of("new_entry", "ignore");
        // Maps each row to its visible operations. 5003 and 5004 are already handled, so they show
        // none. 5005 is left out because it is not recommended.
        assertEquals(Map.of(5001L, both, 5002L, both, 5003L, List.of(), 5004L, List.of(), 5006L, both), list.getRows());
        Driver.search(list, "E1006");
        assertEquals(Set.of(5006L), list.getRows().keySet());
    }

    @Test // Exit-pool grant refuses two orgs; one org: confirmation, batch entry bill with a row per recommendation, refresh on close
    void pendingBatchEntry() {
        grantExitPool();
        ListView list = Driver.openList("talp_pendingrecommend");
        Driver.selectListRows(list, 5001L, 5006L);
        // 5001 and 5006 sit in different orgs, so with the grant the operation fails with an error
        // and opens nothing.
        assertFalse(Driver.operate(list, "batch_entry").isSuccess());
        assertEquals(List.of("error: 无法发起出池。当前所选择人员的所在储备池不是同一个人才管理组织。"), list.getNotifications());
        assertTrue(list.getShownForms().isEmpty());

        Driver.selectListRows(list, 5001L, 5002L);
        assertFalse(Driver.operate(list, "batch_entry").isSuccess());
        // With one org the confirmation dialog comes first, and the batch bill opens only after
        // the dialog closes with the ids.
        FormShowParameter dialog = last(list, "talp_opconfirm");
        assertEquals(Set.of("5001", "5002"), keys(dialog.getCustomParam("ids")));
        assertNull(list.getChild("talp_bentrypoolbill"));
        Driver.closeChild(list, "talp_opconfirm", List.of(5001L, 5002L));

        FormView batch = list.getChild("talp_bentrypoolbill");
        assertEquals("talp_pendingrecommend", batch.getFormShowParameter().getCustomParam("formId"));
        assertEquals("batch_entry", batch.getFormShowParameter().getCloseCallBack().getActionId());
        List<String> rows = batch.getModel().getEntryEntity("entryentity").stream()
                .map(r -> Store.key(r.get("talentfile")) + "/" + Store.key(r.get("employee")) + "/" + Store.key(r.get("talentpool")))
                .collect(Collectors.toList());
        // One entry row per recommendation, in selection order: 5001 with file 2005, then 5002
        // with file 2001, both in pool 3002.
        assertEquals(List.of("2005/1005/3002", "2001/1001/3002"), rows);

        // Added before closing the batch bill, so 5100 showing up proves that closing it refreshed
        // the list.
        addLate("1");
        Driver.closeChild(list, "talp_bentrypoolbill", null);
        assertTrue(batch.isClosed());
        assertTrue(list.getRows().containsKey(5100L));
    }

    @Test // new_entry refused by the licence; behind it the entry pool bill opens with pool, file and recommendation
    void pendingSingleEntry() {
        ListView list = Driver.openList("talp_pendingrecommend");
        Driver.selectListRows(list, 5002L);
        Driver.focusListRow(list, 5001L);
        // The licence refuses new_entry. A notice form and an error notification appear, the
        // selection is reduced to the focus row 5001, and no entry bill opens.
        assertFalse(Driver.operate(list, "new_entry").isSuccess());
        FormShowParameter notice = last(list, "hbp_certnotice");
        assertEquals("没有许可覆盖这些人员。", notice.getCustomParam("message"));
        assertEquals(List.of("error: 没有许可覆盖这些人员。"), list.getNotifications());
        assertEquals(List.of(5001L), list.getSelectedRows().stream().map(r -> r.getPrimaryKeyValue()).collect(Collectors.toList()));
        assertNull(last(list, "talp_entrypoolbill"));

        // Calls afterDoOperation with a successful result to get past the licence, so the entry
        // bill opens prefilled with pool 3002, file 2005 and recommendation [5001].
        list.getPlugins().get(0).afterDoOperation(new AfterDoOperationEventArgs(list, "new_entry", new OperationResult(true, List.of(5001L))));
        FormShowParameter entry = last(list, "talp_entrypoolbill");
        assertEquals(3002L, entry.getCustomParam("talentpool"));
        assertEquals(2005L, entry.getCustomParam("talentfile"));
        assertEquals(List.of(5001L), entry.getCustomParam("talentrecommend"));
        assertEquals("new_entry", entry.getCloseCallBack().getActionId());
        FormView bill = list.getChild("talp_entrypoolbill");
        assertEquals("3002|2005|1005", values(bill, "talentpool", "talentfile", "employee"));

        // closing asks to save the prefilled rows: Cancel stays, Yes is refused by the licence, No closes and refreshes
        addLate("1");
        // Each close is first refused by the save prompt. Cancel keeps the bill open, Yes tries to
        // save and is refused by the licence, and No finally closes it. The list is not refreshed
        // (no 5100) until the bill is really closed.
        for (MessageBoxResult answer : List.of(MessageBoxResult.Cancel, MessageBoxResult.Yes, MessageBoxResult.No)) {
            assertFalse(Driver.close(bill));
            assertFalse(list.getRows().containsKey(5100L));
            Driver.answerConfirm(bill, answer);
        }
        assertEquals(List.of("error: 没有许可覆盖这些人员。"), bill.getNotifications());
        assertTrue(bill.isClosed());
        assertTrue(list.getRows().containsKey(5100L));
    }

    @Test // Ignore on the focus row only, then refresh; batch_ignore validator, Yes reruns, refresh
    void pendingIgnore() {
        ListView list = Driver.openList("talp_pendingrecommend");
        Driver.selectListRows(list, 5002L);
        Driver.focusListRow(list, 5001L);
        // Ignore acts on focus row 5001 only: its handlestatus becomes "3", and the selected 5002
        // stays "1" with no operations left on 5001.
        assertTrue(Driver.operate(list, "ignore").isSuccess());
        assertEquals("3|1", stored(5001, "handlestatus") + "|" + stored(5002, "handlestatus"));
        assertEquals(List.of(), list.getRows().get(5001L));

        Driver.selectListRows(list, 5002L, 5003L);
        // 5003 is already handled (handlestatus "2"), so it is listed as an error and only 5002 is
        // passed on. Closing the dialog with [5002] ignores just that row.
        assertFalse(Driver.operate(list, "batch_ignore").isSuccess());
        FormShowParameter dialog = last(list, "talp_validateresult");
        assertEquals(List.of("Wang Fang" + BE_HANDLED), dialog.getCustomParam("errors"));
        assertEquals(Set.of("5002"), keys(dialog.getCustomParam("ids")));
        assertEquals("batch_ignore", dialog.getCloseCallBack().getActionId());
        Driver.closeChild(list, "talp_validateresult", List.of(5002L));
        assertEquals("3|2", stored(5002, "handlestatus") + "|" + stored(5003, "handlestatus"));
        assertEquals(List.of(), list.getRows().get(5002L));

        Driver.selectListRows(list, 5006L);
        // With every row valid, a Yes/No confirmation replaces the result dialog, and nothing
        // changes until the answer Yes.
        Driver.operate(list, "batch_ignore");
        assertEquals("确认忽略所选的1条推荐？|YesNo|batch_ignore", String.join("|", list.getConfirms().get(0)));
        assertEquals("1", stored(5006, "handlestatus"));
        Driver.answerConfirm(list, MessageBoxResult.Yes);
        assertEquals("3", stored(5006, "handlestatus"));
        assertEquals(List.of(), list.getRows().get(5006L));
    }

    @Test // rule: only rows not yet RECOMMENDED pass submit/delete; rejected rows listed; nothing without return data
    void talentValidatorAcceptedAndRejected() {
        ListView list = Driver.openList("talp_talentrecommend");
        Driver.selectListRows(list, 5001L, 5002L, 5005L);
        // 5001 and 5002 are already recommended and rejected. Only 5005 is passed on, and no
        // confirmation is raised while the result dialog is open.
        Driver.operate(list, "submit");
        FormShowParameter dialog = last(list, "talp_validateresult");
        assertEquals(List.of("Chen Jing：已推荐，不能重复操作。", "Zhang Wei：已推荐，不能重复操作。"), dialog.getCustomParam("errors"));
        assertEquals(Set.of("5005"), keys(dialog.getCustomParam("ids")));
        assertTrue(list.getConfirms().isEmpty());
        // Closing with no return data changes nothing; 5005 stays unsubmitted.
        Driver.closeChild(list, "talp_validateresult", null);
        assertEquals("0", stored(5005, "recommendstatus"));

        Driver.selectListRows(list, 5001L, 5005L);
        Driver.operate(list, "delete");
        // An empty return list deletes nothing. The rerun with [5005] deletes only 5005 and leaves
        // the rejected 5001.
        Driver.closeChild(list, "talp_validateresult", List.of());
        assertEquals("5005", stored(5005, "id"));
        Driver.operate(list, "delete");
        assertEquals("delete", last(list, "talp_validateresult").getCloseCallBack().getActionId());
        Driver.closeChild(list, "talp_validateresult", List.of(5005L));
        assertNull(stored(5005, "id"));
        assertEquals("5001", stored(5001, "id"));
    }

    @Test // rule: no selection gives a tip and nothing else; a No answer reruns nothing
    void noSelectionAndNoAnswer() {
        ListView list = Driver.openList("talp_talentrecommend");
        // Without a selection, both lists give only a tip: no dialog and no confirmation.
        assertFalse(Driver.operate(list, "submit").isSuccess());
        ListView pending = Driver.openList("talp_pendingrecommend");
        assertFalse(Driver.operate(pending, "batch_ignore").isSuccess());
        for (ListView view : List.of(list, pending)) {
            assertEquals(List.of("tip: 请选择要执行操作的数据。"), view.getNotifications());
            assertTrue(view.getShownForms().isEmpty() && view.getConfirms().isEmpty());
        }

        Driver.selectListRows(list, 5005L);
        Driver.operate(list, "submit");
        // Answering No on either list leaves the stored statuses as they were.
        Driver.answerConfirm(list, MessageBoxResult.No);
        Driver.selectListRows(pending, 5001L);
        Driver.operate(pending, "batch_ignore");
        Driver.answerConfirm(pending, MessageBoxResult.No);
        assertEquals("0|1", stored(5005, "recommendstatus") + "|" + stored(5001, "handlestatus"));
    }

    @Test // rule: batch_entry org check only with the grant; the validator rejects handled rows
    void batchEntryOrgRuleAndValidator() {
        ListView list = Driver.openList("talp_pendingrecommend");
        Driver.selectListRows(list, 5001L, 5006L);
        // Without the grant the org check is skipped, and rows from two orgs reach the
        // confirmation.
        Driver.operate(list, "batch_entry");
        assertTrue(list.getNotifications().isEmpty());
        assertEquals(Set.of("5001", "5006"), keys(last(list, "talp_opconfirm").getCustomParam("ids")));

        grantExitPool();
        Driver.selectListRows(list, 5001L, 5003L, 5004L);
        Driver.operate(list, "batch_entry");
        FormShowParameter dialog = last(list, "talp_validateresult");
        // With the grant, the handled 5003 and 5004 are rejected and 5001 passes, with no org
        // error notification.
        assertEquals(List.of("Wang Fang" + BE_HANDLED, "Zhao Lei" + BE_HANDLED), dialog.getCustomParam("errors"));
        assertEquals(Set.of("5001"), keys(dialog.getCustomParam("ids")));
        assertTrue(list.getNotifications().isEmpty());

        // A failed operation result opens no entry bill.
        list.getPlugins().get(0).afterDoOperation(new AfterDoOperationEventArgs(list, "new_entry", new OperationResult(false, List.of(5001L))));
        assertNull(last(list, "talp_entrypoolbill"));
    }

    @Test // rule: the bill finds the file by employee in the given or current org; no file clears employee/empposrel
    void recommendBillFileLookup() {
        FormView byEmployee = Driver.openNew("talp_talentrecommend", Map.of("employee", 1001L));
        // Only employee 1001 is given, so the file 2001 is found in the current org 101 and
        // empposrel 1501 follows.
        assertEquals("101|2001|1001|1501|1", values(byEmployee, "org", "talentfile", "employee", "empposrel", "recommendemp"));
        // Employee 1006 has a file only in org 102, so in org 101 nothing is found and the fields
        // are cleared. With org "102" passed as a string, the file is found.
        FormView otherOrg = Driver.openNew("talp_talentrecommend", Map.of("employee", 1006L));
        assertEquals("||", values(otherOrg, "talentfile", "employee", "empposrel"));
        FormView inOrg = Driver.openNew("talp_talentrecommend", Map.of("employee", "1006", "org", "102"));
        assertEquals("102|2006|1006|1506", values(inOrg, "org", "talentfile", "employee", "empposrel"));
        // File 2999 does not exist, so employee and empposrel are cleared even though an employee
        // was given.
        FormView noFile = Driver.openNew("talp_talentrecommend", Map.of("talentfile", 2999L, "employee", 1001L));
        assertEquals("||", values(noFile, "talentfile", "employee", "empposrel"));
    }
}
