/*
 * Looks up one entry/exit pool bill by primary key as flat data with the requested fields,
 * returning the first match or null when there is none.
 */
package kd.tdc.talp.business.domain.pool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 出入池单查询
 */
public class EntryExitPoolQueryHelper {

    /**
     * 按主键查询一张出入池单（平铺数据），没有时为null
     */
    public static DynamicObject queryOriginalOneByIds(String fields, Object pk) {
        DynamicObject[] bills = ORM.queryOriginal("talp_entryexitpoolbase", fields, new QFilter[]{new QFilter("id", "=", pk)});
        return bills.length == 0 ? null : bills[0];
    }
}
