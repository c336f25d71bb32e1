/* Stand-in for the host's multi-reference value: items whose fbasedataid is the referenced object. */
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection() {
        super(null);
    }

    void addItem(DynamicObject referenced) {
        if (referenced != null) {
            DynamicObject item = new DynamicObject();
            item.set("fbasedataid", referenced);
            item.set("fbasedataid_id", referenced.getPkValue());
            add(item);
        }
    }
}
