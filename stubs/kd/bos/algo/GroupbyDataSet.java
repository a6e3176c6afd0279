// Stand-in for the hosting platform's grouped data set: in-memory group-by with custom aggregates.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private record Agg(CustomAggFunction<Object> fn, String field, String alias) {
    }

    private final DataSet source;
    private final String[] groupFields;
    private final List<Agg> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields.clone();
    }

    @SuppressWarnings("unchecked")
    public GroupbyDataSet agg(CustomAggFunction<?> fn, String field, String alias) {
        aggs.add(new Agg((CustomAggFunction<Object>) fn, field, alias));
        return this;
    }

    /** One row per distinct group (first-seen order): the group fields, then each aggregate's alias. */
    public DataSet finish() {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Row row : source) {
            List<Object> key = new ArrayList<>();
            for (String g : groupFields) {
                key.add(row.get(g));
            }
            Object[] acc = groups.computeIfAbsent(key, k -> {
                Object[] a = new Object[aggs.size()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = aggs.get(i).fn().newAggValue();
                }
                return a;
            });
            for (int i = 0; i < acc.length; i++) {
                acc[i] = aggs.get(i).fn().addValue(acc[i], row.get(aggs.get(i).field()));
            }
        }
        String[] fields = new String[groupFields.length + aggs.size()];
        System.arraycopy(groupFields, 0, fields, 0, groupFields.length);
        for (int i = 0; i < aggs.size(); i++) {
            fields[groupFields.length + i] = aggs.get(i).alias();
        }
        List<Object[]> rows = new ArrayList<>();
        groups.forEach((key, acc) -> {
            Object[] v = new Object[fields.length];
            for (int i = 0; i < key.size(); i++) {
                v[i] = key.get(i);
            }
            for (int i = 0; i < acc.length; i++) {
                v[key.size() + i] = aggs.get(i).fn().getResult(acc[i]);
            }
            rows.add(v);
        });
        return new DataSet(fields, rows);
    }
}
