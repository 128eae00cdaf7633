/* Stand-in of the platform's Row: one row of a DataSet, read by field name. */
package kd.bos.algo;

import java.util.Objects;

public class Row {

    private final DataSet dataSet;
    private final Object[] values;

    Row(DataSet dataSet, Object[] values) {
        this.dataSet = dataSet;
        this.values = values;
    }

    public Object get(String field) {
        return values[dataSet.index(field)];
    }

    public String getString(String field) {
        return Objects.toString(get(field), null);
    }
}
