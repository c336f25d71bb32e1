/*
 * Drives the talent recommendation list. Delete and submit go through TalentRecommendService
 * confirmation, and the results of that dialog return through closedCallBack. A Yes on the submit
 * message box reruns submit with isopcancel set to "0". After submit the service handles the
 * refresh, and the person search column looks up employees by employee number.
 */
package kd.tdc.talp.formplugin.web.recommend;

import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.talp.business.application.service.FormBasicService;
import kd.tdc.talp.formplugin.formservice.TalentRecommendService;

/**
 * 转入人才池 - 人才推荐  - 列表插件
 */


public final class TalentRecommendList extends HRDataBaseList {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        TalentRecommendService recommendService = new TalentRecommendService();

        FormOperate operate = (FormOperate) args.getSource();

        String operateKey = operate.getOperateKey();

        /*删除二次弹窗确认*/
        if (HRStringUtils.equals(operateKey, "delete")) {
            // Delete and submit are handled the same way, and each uses its operation key as the
            // id under which the dialog result returns.
            recommendService.callValidatorBeforeDoOperation(args, operateKey, this);
        }
            /*推荐弹窗二次确认*/
        if (HRStringUtils.equals(operateKey, "submit")) {
            recommendService.callValidatorBeforeDoOperation(args, operateKey, this);
        }
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        // 设置人员搜索,使用员工工号检索

        FormBasicService formBasicService = new FormBasicService();

        formBasicService.beforeCreateListColumns(args, "employee.empnumber");
    }


    /*
    弹出框返回值参数处理
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        TalentRecommendService recommendService = new TalentRecommendService();

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A dialog closed without return data ends here, and neither branch below runs.
        if (Objects.isNull(returnData)) {
            return;
        }
         /*二次确认弹窗 - 删除*/
        if (HRStringUtils.equals(actionId, "delete")) {
            recommendService.doOperationClosedCallBack(returnData, actionId, this);
        }
         /*二次确认弹窗 - 推荐*/
        if (HRStringUtils.equals(actionId, "submit")) {
            recommendService.doOperationClosedCallBack(returnData, actionId, this);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        TalentRecommendService recommendService = new TalentRecommendService();

        String operateKey = args.getOperateKey();

        // Only submit hands the result to the service for refresh; delete gets no handling here.
        if ("submit".equals(operateKey)){
            recommendService.refreshAfterDoOperation(args,this);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        final MessageBoxResult result = event.getResult();
        // Only a Yes answer to the submit message box reruns submit. Other callback ids or answers
        // do nothing in this plugin.
        if (HRStringUtils.equals(callBackId, "submit") && result.equals(MessageBoxResult.Yes)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("isopcancel", "0");
            this.getView().invokeOperation("submit", option);
        }
    }
}
