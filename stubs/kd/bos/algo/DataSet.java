// Stand-in for the hosting platform's algo data set: rows held in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows = new ArrayList<>();

    /** Stand-in helper: a data set of the given fields and row values. */
    public DataSet(String[] fields, List<Object[]> rowValues) {
        String[] names = fields.clone();
        for (Object[] v : rowValues) {
            rows.add(new Row(names, v.clone()));
        }
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return Collections.unmodifiableList(rows).iterator();
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    @Override
    public void close() {
    }
}
