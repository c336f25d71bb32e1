/*
 * Rules of the pending-recommendation list for the two-pass check: a row passes only while its
 * handle status is BE_HANDLE. Only batch_ignore asks through a yes/no box; every other key opens
 * the confirm form.
 */
package kd.tdc.talp.formplugin.formservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tdc.talp.common.enums.recommend.HandleStatusEnum;

/**
 * 待处理人才推荐列表：批量转入、批量忽略的校验与二次确认
 */
public class PendingRecommendService extends AbstractRecommendService {

    @Override
    protected String statusField() {
        return "handlestatus";
    }

    @Override
    protected boolean isPass(DynamicObject row) {
        return HandleStatusEnum.BE_HANDLE.getStatus().equals(row.getString("handlestatus"));
    }

    @Override
    protected String failMessage(String empName) {
        return ResManager.loadKDString("{0}：推荐已处理，不能重复操作。", "PendingRecommendService_0", "tdc-talp-formplugin", empName);
    }

    @Override
    protected String confirmMessage(String key, int count) {
        // Example: ignoring 3 passing rows asks whether to ignore 3 recommendations.
        return "batch_ignore".equals(key) ? ResManager.loadKDString("确认忽略所选的{0}条推荐？", "PendingRecommendService_1",
                "tdc-talp-formplugin", count) : null;
    }
}
