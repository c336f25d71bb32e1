/*
 * Handling status of a talent recommendation; its only value, BE_HANDLE with code "1", is the one
 * PendingRecommendService lets pass.
 */
package kd.tdc.talp.common.enums.recommend;

/**
 * 人才推荐处理状态
 */
public enum HandleStatusEnum {
    // 待处理
    BE_HANDLE("1");

    private final String status;

    HandleStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
