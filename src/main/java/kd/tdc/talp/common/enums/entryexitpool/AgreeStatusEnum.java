/*
 * Two opinion values for pool bills, agree and disagree, stored as the codes "10" and "20".
 */
package kd.tdc.talp.common.enums.entryexitpool;

/**
 * 出入池意见
 */
public enum AgreeStatusEnum {
    // 同意
    AGREE("10"),
    // 不同意
    DISAGREE("20");

    private final String status;

    AgreeStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
