/*
 * Age bands for the analysis age card. Each band holds a default description and a resource key,
 * and getDesc loads the localized text from the tdc-talp-formplugin resource group.
 */
package kd.tdc.talp.common.enums.workbench;

import kd.bos.dataentity.resource.ResManager;

/**
 * 年龄分布区间
 */
public enum AgeTypeEnum {
    /**
     * OTHER takes ages that fall in no band; an age of 0 is counted here.
     */
    OTHER("其他", "AgeTypeEnum_0"),
    UNDER_25_YEARS_OLD("25岁及以下", "AgeTypeEnum_1"),
    // 卡片按26-30岁统计
    YEARS_OLD_26_35("26-30岁", "AgeTypeEnum_2"),
    YEARS_OLD_31_35("31-35岁", "AgeTypeEnum_3"),
    YEARS_OLD_36_40("36-40岁", "AgeTypeEnum_4"),
    YEARS_OLD_41_45("41-45岁", "AgeTypeEnum_5"),
    YEARS_OLD_46_50("46-50岁", "AgeTypeEnum_6"),
    YEARS_OLD_51_55("51-55岁", "AgeTypeEnum_7"),
    OVER_55_YEARS_OLD("55岁以上", "AgeTypeEnum_8");

    private final String desc;

    private final String resKey;

    AgeTypeEnum(String desc, String resKey) {
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resKey, "tdc-talp-formplugin");
    }
}
