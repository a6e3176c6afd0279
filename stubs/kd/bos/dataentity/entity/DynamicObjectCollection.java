// Stand-in for the hosting platform's ORM: a list of entry rows (or query rows).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    /** Entity name given to rows made by addNew(): "<parent entity>.<property>". */
    String rowEntityName;

    /** Stand-in helper: a collection whose new rows get the given entity name. */
    public DynamicObjectCollection(String rowEntityName) {
        this.rowEntityName = rowEntityName;
    }

    /** Stand-in helper: the entity name of rows made by addNew(). */
    public String getRowEntityName() {
        return rowEntityName;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowEntityName);
        add(row);
        return row;
    }
}
