// Stand-in for the hosting platform's delete operation on the in-memory ORM store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.orm.OrmStore;

public class DeleteServiceHelper {

    /** Deletes the rows matching the filters (all rows when there are none); returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        return OrmStore.delete(entity, filters);
    }
}
