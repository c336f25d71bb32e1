/*
 * Reads the enabled sex records, those whose enable field is "1", as flat rows with the fields the
 * caller lists.
 */
package kd.tdc.talp.business.application.external;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 外部数据服务
 */
public class ExternalService {

    /**
     * 查询启用的性别
     */
    public DynamicObject[] queryEnableSex(String fields) {
        return ORM.queryOriginal("hbss_sex", fields, new QFilter[]{new QFilter("enable", "=", "1")});
    }
}
