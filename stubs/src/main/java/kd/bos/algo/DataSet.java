/*
 * Stand-in of the platform's DataSet: named fields and rows held in memory. Every operation gives
 * a new DataSet and leaves this one as it is.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.stub.Expr;

public class DataSet implements AutoCloseable, Iterator<Row> {

    final String[] fields;
    final List<Object[]> rows;
    private int cursor;

    public DataSet(String[] fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    int index(String field) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equals(field)) {
                return i;
            }
        }
        throw new IllegalArgumentException("unknown field " + field + " in " + Arrays.toString(fields));
    }

    Function<String, Object> values(Object[] row) {
        return field -> row[index(field)];
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fields.clone());
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(this, rows.get(cursor++));
    }

    /**
     * close does nothing in this stub because rows live in a plain list. The platform's DataSet
     * releases the resources behind it on close.
     */
    @Override
    public void close() {
    }

    public DataSet where(String expression) {
        Expr.Node test = Expr.parse(expression);
        return new DataSet(fields, rows.stream().filter(r -> Expr.truth(test.eval(values(r)))).collect(Collectors.toList()));
    }

    public DataSet filter(String expression) {
        return where(expression);
    }

    public DataSet select(String list) {
        List<Map.Entry<String, Expr.Node>> items = Expr.select(list);
        List<Object[]> out = rows.stream().map(r -> items.stream().map(i -> i.getValue().eval(values(r))).toArray())
                .collect(Collectors.toList());
        return new DataSet(items.stream().map(Map.Entry::getKey).toArray(String[]::new), out);
    }

    public DataSet addField(String expression, String alias) {
        return select(String.join(",", fields) + "," + expression + " " + alias);
    }

    public DataSet distinct() {
        LinkedHashSet<List<Object>> seen = new LinkedHashSet<>();
        rows.forEach(r -> seen.add(Arrays.asList(r)));
        return new DataSet(fields, seen.stream().map(List::toArray).collect(Collectors.toList()));
    }

    /** Each item "field [asc|desc]", or several of them split by commas; nulls come first. */
    public DataSet orderBy(String[] items) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String item : String.join(",", items).split(",")) {
            String[] words = item.trim().split("\\s+");
            int i = index(words[0]);
            Comparator<Object[]> one = (a, b) -> a[i] == null || b[i] == null
                    ? Boolean.compare(a[i] != null, b[i] != null) : Expr.compare(a[i], b[i]);
            order = order.thenComparing(words.length > 1 && words[1].equalsIgnoreCase("desc") ? one.reversed() : one);
        }
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort(order);
        return new DataSet(fields, sorted);
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }
}
