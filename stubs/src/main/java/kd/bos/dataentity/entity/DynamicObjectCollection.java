/* Stand-in for the host's collection of data objects: the rows of an entry. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.host.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final EntityType rowType;

    public DynamicObjectCollection(EntityType rowType) {
        this.rowType = rowType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType, false);
        add(row);
        return row;
    }
}
