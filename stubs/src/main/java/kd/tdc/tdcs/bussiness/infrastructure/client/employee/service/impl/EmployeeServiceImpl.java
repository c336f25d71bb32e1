/*
 * Stand-in for the talent module's employee client implementation. Here it reads hrpi_empentrel
 * (current rows) and hrpi_pereduexp (highest degree rows, with "education.id") from the host's
 * store; for an employee with several rows the first is kept.
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

public class EmployeeServiceImpl implements IEmployeeService {

    @Override
    public Map<Long, DynamicObject> queryEmpEntRelMap(List<Long> empIds, String fields) {
        return queryByEmployee("hrpi_empentrel", "employee", fields, empIds, new QFilter("iscurrentdata", "=", "1"));
    }

    @Override
    public Map<Long, DynamicObject> queryHighestDegree(List<Long> empIds, String fields) {
        return queryByEmployee("hrpi_pereduexp", "employee,education.id", fields, empIds,
                new QFilter("ishighestdegree", "=", "1"));
    }

    private Map<Long, DynamicObject> queryByEmployee(String entity, String baseFields, String fields,
                                                     List<Long> empIds, QFilter flag) {
        String selectFields = HRStringUtils.isEmpty(fields) ? baseFields : baseFields + "," + fields;
        DynamicObject[] dys = ORM.queryOriginal(entity, selectFields,
                new QFilter[]{new QFilter("employee", "in", empIds), flag});
        return Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getLong("employee"), Function.identity(), (v1, v2) -> v1));
    }
}
