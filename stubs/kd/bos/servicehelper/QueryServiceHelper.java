// Stand-in for the hosting platform's query service: flat rows from the in-memory ORM store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.orm.OrmStore;

/**
 * Flat rows hold only the selected fields, each under its alias or else its path as written
 * ("mc_tenants.billno", "entryentity.value"); a reference gives its pk. Selecting fields of an
 * entry gives one row per entry row.
 */
public class QueryServiceHelper {

    public static boolean exists(String entity, QFilter[] filters) {
        return OrmStore.exists(entity, filters);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = OrmStore.query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, 0);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
                                                int top) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entity);
        rows.addAll(OrmStore.query(entity, selectFields, filters, orderBy, top));
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, 0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy, int top) {
        String[] fields = OrmStore.selectKeys(selectFields).toArray(new String[0]);
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : OrmStore.query(entity, selectFields, filters, orderBy, top)) {
            Object[] v = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                v[i] = row.get(fields[i]);
            }
            values.add(v);
        }
        return new DataSet(fields, values);
    }
}
