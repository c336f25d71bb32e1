/*
 * Recommendation status; its single value RECOMMENDED, code "1", marks rows that
 * TalentRecommendService refuses to process again.
 */
package kd.tdc.talp.common.enums.recommend;

/**
 * 人才推荐状态
 */
public enum RecommendStatusEnum {
    // 已推荐
    RECOMMENDED("1");

    private final String status;

    RecommendStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
