/*
 * Stand-in for the talent module's talent pool queries. Here it reads tdcs_talentpool,
 * tdcs_reservetalent and type entities from the host's store as flat rows, and limits the reserve
 * talent picker to talents now in a pool.
 */
package kd.tdc.tdcs.bussiness.domain.talentpool;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class TalentPoolQueryHelper {

    private static final String POOL = "tdcs_talentpool";

    private static final String RESERVE_TALENT = "tdcs_reservetalent";

    public static DynamicObject[] queryTalentPoolInfoByIds(String fields, List<Long> ids) {
        return ORM.queryOriginal(POOL, fields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public static DynamicObject queryTalentPoolById(String fields, long id) {
        return first(ORM.queryOriginal(POOL, fields, new QFilter[]{new QFilter("id", "=", id)}));
    }

    public static DynamicObject[] queryReserveTalentByIds(String fields, List<Long> ids) {
        return ORM.queryOriginal(RESERVE_TALENT, fields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public static DynamicObject queryOneReserveTalentById(String fields, Long id) {
        return first(ORM.queryOriginal(RESERVE_TALENT, fields, new QFilter[]{new QFilter("id", "=", id)}));
    }

    public static DynamicObject queryReserveTalentByIntoBillNo(String billNo) {
        return first(ORM.queryOriginal(RESERVE_TALENT, "id,intobillno,inpooltime",
                new QFilter[]{new QFilter("intobillno", "=", billNo)}));
    }

    public static DynamicObject[] queryInPoolReserveTalentByPoolIds(String fields, List<Long> poolIds) {
        return ORM.queryOriginal(RESERVE_TALENT, fields,
                new QFilter[]{new QFilter("group", "in", poolIds), new QFilter("isinpool", "=", "1")});
    }

    public static DynamicObject[] queryOutPoolReserveTalentByPoolIds(String fields, List<Long> poolIds) {
        return ORM.queryOriginal(RESERVE_TALENT, fields,
                new QFilter[]{new QFilter("group", "in", poolIds), new QFilter("isinpool", "=", "0")});
    }

    public static DynamicObject[] queryNameByTypeAndIds(String entity, Set<Long> ids) {
        return ORM.queryOriginal(entity, "id,name", new QFilter[]{new QFilter("id", "in", ids)});
    }

    public static void setReserveTalentF7Filter(BeforeF7SelectEvent event) {
        event.getCustomQFilters().add(new QFilter("isinpool", "=", "1"));
    }

    private static DynamicObject first(DynamicObject[] dys) {
        return dys.length == 0 ? null : dys[0];
    }
}
