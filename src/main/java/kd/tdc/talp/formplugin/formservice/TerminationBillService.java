/*
 * Terminates an entry/exit pool bill in two passes. The first pass cancels the operation, checks
 * that the bill is submitted and opens the reason dialog. When the dialog closes, the callback
 * runs the operation again with isopcancel "0" and the reason, and the first check lets that run
 * through.
 */
package kd.tdc.talp.formplugin.formservice;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tdc.tdcs.enums.common.BillStatusEnum;

/**
 * 出入池单终止：校验单据状态，填写终止原因后再执行终止
 */
public class TerminationBillService {

    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, AbstractFormPlugin plugin) {
        // 填写原因后的再次执行
        OperateOption option = ((FormOperate) args.getSource()).getOption();
        if ("0".equals(option.getVariableValue("isopcancel"))) {
            return;
        }
        // The operation is cancelled before the checks, so both a refused bill and the dialog path
        // leave the bill unchanged until the second run.
        args.setCancel(true);
        // 仅已提交的单据可以终止
        if (!BillStatusEnum.SUBMIT.getStatus().equals(plugin.getModel().getValue("billstatus"))) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("仅已提交状态的单据可以终止。",
                    "TerminationBillService_0", "tdc-talp-formplugin"));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("talp_terminatereason");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id is the literal "terminate", whichever operation started this pass.
        fsp.setCloseCallBack(new CloseCallBack(plugin, "terminate"));
        plugin.getView().showForm(fsp);
    }

    /**
     * 终止原因弹窗返回后，带原因重新执行终止
     */
    public void doOperationClosedCallBack(Object returnData, String key, AbstractFormPlugin plugin) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("isopcancel", "0");
        // String.valueOf turns a null return into the text "null", so the second run always
        // carries some reason value.
        option.setVariableValue("terminatereason", String.valueOf(returnData));
        plugin.getView().invokeOperation(key, option);
    }
}
