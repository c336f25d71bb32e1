/* Stand-in for the host's ORM: flat queries, whole-object loads, on the in-memory store. */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class ORM {
    private ORM() {
    }

    public static DynamicObject[] queryOriginal(String entity, String fields, QFilter[] filters) {
        return Store.query(entity, fields, filters, true);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.query(entity, fields, filters, false);
    }

    public static DynamicObject loadSingle(String entity, Object pk) {
        return Store.loadObject(entity, pk);
    }
}
