/*
 * Stand-in for the talent module's client of the employee module: current employment rows and
 * highest-degree rows, keyed by employee id.
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.impl.EmployeeServiceImpl;

public interface IEmployeeService {

    static IEmployeeService getInstance() {
        return new EmployeeServiceImpl();
    }

    Map<Long, DynamicObject> queryEmpEntRelMap(List<Long> empIds, String fields);

    Map<Long, DynamicObject> queryHighestDegree(List<Long> empIds, String fields);
}
