// Stand-in for the hosting platform's data set row: values by field name (case-insensitive) or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.standin.orm.Values;

public class Row {

    private final String[] fields;
    private final Object[] values;

    /** Stand-in helper: a row of the given fields and values (same length). */
    public Row(String[] fields, Object[] values) {
        this.fields = fields;
        this.values = values;
    }

    private int index(String field) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equalsIgnoreCase(field)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no field '" + field + "' in " + String.join(",", fields));
    }

    public Object get(String field) {
        return values[index(field)];
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(String field) {
        return Values.toStr(get(field));
    }

    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    public Integer getInteger(String field) {
        Long v = Values.toLong(get(field));
        return v == null ? null : v.intValue();
    }

    public Boolean getBoolean(String field) {
        return Values.toBoolean(get(field));
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toBigDecimal(get(field));
    }

    @Override
    public String toString() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i++) {
            m.put(fields[i], values[i]);
        }
        return m.toString();
    }
}
