/*
 * Rules of the talent recommendation list for the two-pass check: a row passes unless it is
 * already recommended. Submit asks through a yes/no box that shows the count, and other keys open
 * the confirm form. A successful operation then refreshes the list.
 */
package kd.tdc.talp.formplugin.formservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tdc.talp.common.enums.recommend.RecommendStatusEnum;

/**
 * 人才推荐列表：提交、删除的校验与二次确认
 */
public class TalentRecommendService extends AbstractRecommendService {

    @Override
    protected String statusField() {
        return "recommendstatus";
    }

    @Override
    protected boolean isPass(DynamicObject row) {
        // A null status, or any status but "1", passes, so only recommended rows are blocked.
        return !RecommendStatusEnum.RECOMMENDED.getStatus().equals(row.getString("recommendstatus"));
    }

    @Override
    protected String failMessage(String empName) {
        return ResManager.loadKDString("{0}：已推荐，不能重复操作。", "TalentRecommendService_0", "tdc-talp-formplugin", empName);
    }

    @Override
    protected String confirmMessage(String key, int count) {
        // Example: submitting 4 passing rows asks whether to recommend 4 items.
        return "submit".equals(key) ? ResManager.loadKDString("确认推荐所选的{0}条数据？", "TalentRecommendService_1",
                "tdc-talp-formplugin", count) : null;
    }

    /**
     * 操作成功后刷新列表
     */
    public void refreshAfterDoOperation(AfterDoOperationEventArgs args, AbstractFormPlugin plugin) {
        OperationResult operationResult = args.getOperationResult();
        // A missing result or a failed one leaves the list as it is.
        if (operationResult != null && operationResult.isSuccess()) {
            plugin.getView().invokeOperation("refresh");
        }
    }
}
