// Stand-in for the hosting platform's data set row: values by field name (case-insensitive) or index.
package kd.bos.algo;

import java.util.Date;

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

    public String getString(String field) {
        return Values.toStr(get(field));
    }

    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }
}
