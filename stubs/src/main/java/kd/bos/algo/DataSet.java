// Host platform stand-in: the rows a query gave, read one after another.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterator<Row> {
    private final Iterator<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return rows.next();
    }
}
