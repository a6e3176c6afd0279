// Stand-in for the hosting platform's algo data set: rows held in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** iterator() always walks every row; next()/hasNext() are a separate cursor. */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final String[] fields;
    private final List<Row> rows = new ArrayList<>();
    private int cursor;

    /** Stand-in helper: a data set of the given fields and row values. */
    public DataSet(String[] fields, List<Object[]> rowValues) {
        this.fields = fields.clone();
        for (Object[] v : rowValues) {
            rows.add(new Row(this.fields, v.clone()));
        }
    }

    private DataSet(String[] fields) {
        this.fields = fields;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return Collections.unmodifiableList(rows).iterator();
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(cursor++);
    }

    public DataSet copy() {
        DataSet ds = new DataSet(fields);
        ds.rows.addAll(rows);
        return ds;
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    @Override
    public void close() {
    }
}
