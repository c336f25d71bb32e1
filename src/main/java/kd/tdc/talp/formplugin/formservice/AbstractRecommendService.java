/*
 * Runs a two-pass confirmation for talent recommendation list operations. On the first pass the
 * operation is cancelled and the selected rows are read and split by the subclass's isPass check.
 * If any row fails, a result dialog opens; otherwise a yes/no box or a confirm form opens. When a
 * dialog closes, doOperationClosedCallBack selects the returned ids and runs the operation again
 * with isopcancel set to "0", which skips validation on the second pass.
 */
package kd.tdc.talp.formplugin.formservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.util.CollectionUtils;
import kd.tdc.talp.business.domain.recommend.RecommendQueryHelper;

/**
 * 人才推荐列表操作的二次确认：校验所选行，不通过的列出，通过的确认后重新执行操作
 */
public abstract class AbstractRecommendService {

    /** 校验的状态字段 */
    protected abstract String statusField();

    /** 该行能否执行操作 */
    protected abstract boolean isPass(DynamicObject row);

    /** 不通过行的提示 */
    protected abstract String failMessage(String empName);

    /** 用提示框确认的操作返回提示语，用确认弹窗的返回null */
    protected abstract String confirmMessage(String key, int count);

    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String key, AbstractFormPlugin plugin) {
        // 确认后的再次执行不再校验
        OperateOption option = ((FormOperate) args.getSource()).getOption();
        // Only the "0" marker set in doOperationClosedCallBack skips the checks; a missing value
        // or any other value goes through them.
        if ("0".equals(option.getVariableValue("isopcancel"))) {
            return;
        }
        // The operation is cancelled up front, so every early return below leaves it not executed.
        args.setCancel(true);
        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        if (CollectionUtils.isEmpty(selectedRows)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择要执行操作的数据。",
                    "AbstractRecommendService_0", "tdc-talp-formplugin"));
            return;
        }
        // Each key is parsed from its text form, so keys of any numeric type become Longs; a
        // non-numeric key throws NumberFormatException.
        List<Long> ids = Arrays.stream(selectedRows.getPrimaryKeyValues())
                .map(pk -> Long.parseLong(String.valueOf(pk))).collect(Collectors.toList());
        // Only the id, the employee name and the subclass's status field are read, so isPass and
        // failMessage can use nothing else.
        DynamicObject[] rows = RecommendQueryHelper.queryOriginalBeRecommendedByIds(
                String.join(",", "id", "employee.name", statusField()), ids);
        ArrayList<Long> passIds = new ArrayList<>();
        ArrayList<String> errors = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (isPass(row)) {
                passIds.add(row.getLong("id"));
            } else {
                errors.add(failMessage(row.getString("employee.name")));
            }
        }
        // 有不通过的行：弹出校验结果
        if (!errors.isEmpty()) {
            // The result dialog also gets the passing ids, so the user can still go on with them:
            // 5 selected rows with 2 failures send 3 ids and 2 messages.
            FormShowParameter fsp = buildDialog("talp_validateresult", passIds, key, plugin);
            fsp.setCustomParam("errors", errors);
            plugin.getView().showForm(fsp);
            return;
        }
        // Reached only when every row read has passed, so the count is the number of rows read.
        String message = confirmMessage(key, passIds.size());
        if (message != null) {
            plugin.getView().showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener(key, plugin));
        } else {
            // A null message means the subclass uses the confirm form instead of a message box.
            plugin.getView().showForm(buildDialog("talp_opconfirm", passIds, key, plugin));
        }
    }

    /**
     * Both dialogs carry the ids and call back to the plugin, with the operation key as the
     * callback id.
     */
    private FormShowParameter buildDialog(String formId, ArrayList<Long> ids, String key, AbstractFormPlugin plugin) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("ids", ids);
        fsp.setCloseCallBack(new CloseCallBack(plugin, key));
        return fsp;
    }

    /**
     * 弹窗返回要继续执行的id：选中这些行后重新执行操作
     */
    public void doOperationClosedCallBack(Object returnData, String key, AbstractFormPlugin plugin) {
        // The return data is cast to a collection; null or empty data ends here without running
        // the operation again.
        Collection<?> ids = (Collection<?>) returnData;
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        // The view must be a list view. Its selection is replaced by exactly the returned ids, so
        // the second run acts on those rows only.
        ListSelectedRowCollection selectedRows = ((IListView) plugin.getView()).getSelectedRows();
        selectedRows.clear();
        ids.forEach(id -> selectedRows.add(new ListSelectedRow(id)));
        OperateOption option = OperateOption.create();
        option.setVariableValue("isopcancel", "0");
        plugin.getView().invokeOperation(key, option);
    }
}
