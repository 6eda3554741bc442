// Stand-in for the platform's query data set, written from its callers: rows over a query result.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;

    public DataSet(List<DynamicObject> data) {
        this.rows = data.stream().map(Row::new).collect(Collectors.toList());
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
    }
}
