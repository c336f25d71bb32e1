/*
 * Stand-in for the talent module's talent file queries. Here it reads tdcs_talentfile from the
 * host's store.
 */
package kd.tdc.tdcs.bussiness.domain.talentfile;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class TalentFileQueryHelper {

    private static final String ENTITY = "tdcs_talentfile";

    private static final String FIELDS = "id,name,org,employee,empposrel";

    public static DynamicObject getFileInfo(long id) {
        return ORM.loadSingle(ENTITY, id);
    }

    public static DynamicObject getFileInfoByEmpId(long empId, long orgId) {
        DynamicObject[] dys = ORM.load(ENTITY, FIELDS,
                new QFilter[]{new QFilter("employee", "=", empId), new QFilter("org", "=", orgId)});
        return dys.length == 0 ? null : dys[0];
    }

    public static Map<Long, DynamicObject> batchLoadFileDys(List<Long> ids) {
        DynamicObject[] dys = ORM.load(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "in", ids)});
        return Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (v1, v2) -> v1));
    }

    public static Map<Long, Long> getFileIdEmpIdMapping(List<Long> ids) {
        DynamicObject[] dys = ORM.queryOriginal(ENTITY, "id,employee", new QFilter[]{new QFilter("id", "in", ids)});
        return Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("employee"), (v1, v2) -> v1));
    }
}
