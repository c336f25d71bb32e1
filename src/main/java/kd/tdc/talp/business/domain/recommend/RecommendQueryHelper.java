/*
 * Reads flat talent recommendation rows whose id is in the given list; AbstractRecommendService
 * uses it to check the rows a user selected.
 */
package kd.tdc.talp.business.domain.recommend;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 人才推荐查询
 */
public class RecommendQueryHelper {

    /**
     * 按id查询人才推荐（平铺数据）
     */
    public static DynamicObject[] queryOriginalBeRecommendedByIds(String fields, List<Long> ids) {
        return ORM.queryOriginal("talp_talentrecommend", fields, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
