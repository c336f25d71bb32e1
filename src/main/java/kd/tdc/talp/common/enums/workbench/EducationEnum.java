/*
 * Education levels keyed by hbss_diploma ids, with localized descriptions. DIPLOMA_BELOW stands
 * for three ids, so test it with equalsDiplomaBelow rather than by comparing with getId.
 */
package kd.tdc.talp.common.enums.workbench;

import kd.bos.dataentity.resource.ResManager;

/**
 * 学历（hbss_diploma 的id）
 */
public enum EducationEnum {
    DOCTOR(1010L, "博士", "EducationEnum_0"),
    MASTER(1020L, "硕士", "EducationEnum_1"),
    BACHELOR(1030L, "本科", "EducationEnum_2"),
    DIPLOMA(1040L, "大专", "EducationEnum_3"),
    // 大专以下：1050、1060、1070，见 equalsDiplomaBelow
    DIPLOMA_BELOW(1050L, "大专以下", "EducationEnum_4"),
    OTHER(1090L, "其他", "EducationEnum_5");

    private final long id;

    private final String desc;

    private final String resKey;

    EducationEnum(long id, String desc, String resKey) {
        this.id = id;
        this.desc = desc;
        this.resKey = resKey;
    }

    public long getId() {
        return id;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resKey, "tdc-talp-formplugin");
    }

    /**
     * 是否大专以下学历
     */
    public static boolean equalsDiplomaBelow(long educationId) {
        // Example: ids 1050, 1060 and 1070 all return true, and each is counted under the
        // below-diploma slice; 1040 returns false.
        return educationId == 1050L || educationId == 1060L || educationId == 1070L;
    }
}
