// Stand-in for the platform's kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection.
package kd.bos.dataentity.entity;

import java.util.Collection;

/** Rows of a multi-basedata value: each holds fbasedataid (the basedata object) and fbasedataid_id (its id). */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection() {
    }

    public MulBasedataDynamicObjectCollection(Collection<? extends DynamicObject> rows) {
        super(rows);
    }
}
