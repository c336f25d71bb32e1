/*
 * Competency levels, each tied to the id of a preset level record and a localized description. The
 * competency cards count a stored level id under the constant whose getPreDataId matches it.
 */
package kd.tdc.talp.common.enums.workbench;

import kd.bos.dataentity.resource.ResManager;

/**
 * 胜任力等级（预置数据id）
 */
public enum CompetencyEnum {
    /**
     * An id that matches no constant, such as 1150, gets no slice on the competency cards.
     */
    FULLY_COMPETENCY(1110L, "完全胜任", "CompetencyEnum_0"),
    COMPETENCY(1120L, "胜任", "CompetencyEnum_1"),
    BASIC_COMPETENCY(1130L, "基本胜任", "CompetencyEnum_2"),
    NOT_COMPETENCY(1140L, "不胜任", "CompetencyEnum_3");

    private final long preDataId;

    private final String desc;

    private final String resKey;

    CompetencyEnum(long preDataId, String desc, String resKey) {
        this.preDataId = preDataId;
        this.desc = desc;
        this.resKey = resKey;
    }

    public long getPreDataId() {
        return preDataId;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resKey, "tdc-talp-formplugin");
    }
}
