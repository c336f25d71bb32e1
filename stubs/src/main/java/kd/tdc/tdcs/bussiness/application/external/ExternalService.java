/*
 * Stand-in for the talent module's service over other modules' data. Here it maps employees to
 * their users, read from hrpi_employee in the host's store.
 */
package kd.tdc.tdcs.bussiness.application.external;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ExternalService {

    public Map<Long, Long> getUserIdByEmpIdList(List<Long> empIds) {
        DynamicObject[] dys = ORM.queryOriginal("hrpi_employee", "id,user",
                new QFilter[]{new QFilter("id", "in", empIds)});
        return Arrays.stream(dys).filter(dy -> dy.getLong("user") != 0L)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("user"), (v1, v2) -> v1));
    }
}
