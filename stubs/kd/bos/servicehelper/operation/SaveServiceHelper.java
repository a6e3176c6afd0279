// Stand-in for the hosting platform's save operation: stores copies in the in-memory ORM store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.orm.OrmStore;

/** Inserts or replaces by id; objects and entry rows without an id (or id 0) get DB.genLongId ids, set on the caller's objects. */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            OrmStore.save(obj);
        }
        return objs;
    }

    public static void update(DynamicObject obj) {
        OrmStore.save(obj);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
