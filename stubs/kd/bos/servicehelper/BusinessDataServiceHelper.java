// Stand-in for the hosting platform's business data service: full objects from the in-memory ORM store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.orm.OrmStore;

/**
 * Full objects are copies of the stored rows (the select list is ignored): references come back as
 * copies of the current referenced rows, entries as collections of row copies.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = OrmStore.load(entity, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        List<DynamicObject> rows = OrmStore.loadByPks(entity, new Object[]{pk});
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return OrmStore.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, String entity) {
        return OrmStore.loadByPks(entity, pks).toArray(new DynamicObject[0]);
    }

    /** Keyed by each row's own stored pk (a Long), whatever type the given pks have. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(OrmStore.loadByPks(entity, pks));
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> rows) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        rows.forEach(r -> map.put(r.getPkValue(), r));
        return map;
    }
}
