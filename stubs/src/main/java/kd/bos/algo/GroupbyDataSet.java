/*
 * Stand-in of the platform's GroupbyDataSet: one row per distinct key (null is a key value), keys
 * then aggregates in call order, groups in first-seen order.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BinaryOperator;
import java.util.function.Function;

import kd.bos.stub.Expr;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] keys;
    private final List<String> names = new ArrayList<>();
    private final List<Function<List<Object[]>, Object>> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
        names.addAll(Arrays.asList(keys));
    }

    private GroupbyDataSet add(String name, Function<List<Object[]>, Object> aggregate) {
        names.add(name);
        aggregates.add(aggregate);
        return this;
    }

    /** Folds the non-null values of a field; null when all are null. */
    private GroupbyDataSet fold(String field, BinaryOperator<Object> op) {
        int i = source.index(field);
        return add(field, group -> group.stream().map(r -> r[i]).filter(Objects::nonNull).reduce(op).orElse(null));
    }

    public GroupbyDataSet sum(String field) {
        return fold(field, (a, b) -> Expr.arith(a, "+", b));
    }

    public GroupbyDataSet max(String field) {
        return fold(field, (a, b) -> Expr.compare(a, b) >= 0 ? a : b);
    }

    public GroupbyDataSet count(String alias) {
        return add(alias, group -> (long) group.size());
    }

    public GroupbyDataSet countDistinct(String[] fields) {
        int[] at = Arrays.stream(fields).mapToInt(source::index).toArray();
        return add(fields[0], group -> group.stream().map(r -> Arrays.stream(at).mapToObj(i -> r[i]).toArray())
                .filter(v -> Arrays.stream(v).anyMatch(Objects::nonNull)).map(Arrays::asList).distinct().count());
    }

    /**
     * In this stub each group is folded in one pass, newAggValue then addValue per row then
     * getResult, and combineAggValue is never called, unlike the platform's engine, which can
     * build partial values and merge them with it; so a faulty combineAggValue does not show up in
     * runs on this stub.
     */
    @SuppressWarnings("unchecked")
    public GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias) {
        CustomAggFunction<Object> f = (CustomAggFunction<Object>) function;
        int i = source.index(field);
        return add(alias, group -> {
            Object value = f.newAggValue();
            for (Object[] r : group) {
                value = f.addValue(value, r[i]);
            }
            return f.getResult(value);
        });
    }

    public DataSet finish() {
        int[] at = Arrays.stream(keys).mapToInt(source::index).toArray();
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : source.rows) {
            List<Object> key = new ArrayList<>();
            Arrays.stream(at).forEach(i -> key.add(r[i]));
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        List<Object[]> out = new ArrayList<>();
        groups.forEach((key, group) -> {
            List<Object> row = new ArrayList<>(key);
            aggregates.forEach(a -> row.add(a.apply(group)));
            out.add(row.toArray());
        });
        return new DataSet(names.toArray(new String[0]), out);
    }
}
