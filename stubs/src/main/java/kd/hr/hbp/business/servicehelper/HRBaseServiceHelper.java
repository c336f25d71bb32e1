/*
 * Stand-in for the HR base layer's entity service helper. Here it queries the host's store for one
 * entity: flat rows through ORM.queryOriginal, whole objects through ORM.load.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return ORM.queryOriginal(entityName, selectFields, filters);
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        return ORM.load(entityName, selectFields, filters);
    }
}
