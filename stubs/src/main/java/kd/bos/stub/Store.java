/*
 * Stand-in of the platform's database: the rows of each entity come from <entity>.csv in a data
 * folder, one line per entry row, and are queried in memory.
 */
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static File folder = new File("stubs/data");
    private static final Map<String, List<Map<String, Object>>> TABLES = new HashMap<>();

    private Store() {
    }

    public static void open(File dataFolder) {
        folder = dataFolder;
        TABLES.clear();
    }

    /** Types a text: empty null, true/false, whole numbers not led by 0, decimals, dates, else text. */
    public static Object typed(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        }
        if (text.matches("-?(0|[1-9]\\d{0,17})")) {
            return Long.valueOf(text);
        }
        if (text.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(text);
        }
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            if (text.length() == pattern.length() && text.matches("\\d{4}-\\d\\d-\\d\\d.*")) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    format.setLenient(false);
                    return format.parse(text);
                } catch (ParseException e) {
                    return text;
                }
            }
        }
        return text;
    }

    /** Lines of the entity, each a map over the whole header; the first is the header with no values. */
    private static List<Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(entity, name -> {
            File file = new File(folder, name + ".csv");
            if (!file.isFile()) {
                throw new IllegalArgumentException("unknown entity " + name + ": no " + file);
            }
            try {
                List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
                String[] head = lines.get(0).trim().split(",");
                List<Map<String, Object>> rows = new ArrayList<>();
                for (String line : lines) {
                    String[] cells = line.split(",", -1);
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 0; i < head.length; i++) {
                        row.put(head[i], rows.isEmpty() || i >= cells.length ? null : typed(cells[i].trim()));
                    }
                    if (rows.isEmpty() || !line.trim().isEmpty()) {
                        rows.add(row);
                    }
                }
                return rows;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** A property path of a line; "x.id" falls back on "x", the id that x holds. */
    private static Function<String, Object> lookup(String entity, Map<String, Object> row) {
        return path -> {
            if (row.containsKey(path)) {
                return row.get(path);
            }
            String ref = path.endsWith(".id") ? path.substring(0, path.length() - 3) : "";
            if (row.containsKey(ref)) {
                return row.get(ref);
            }
            throw new IllegalArgumentException("unknown property " + path + " of entity " + entity);
        };
    }

    /**
     * The lines matching every filter, as the select list "path [alias], ..." gives them. A select
     * of header fields alone (no "x." of an entry that has an "x.id" column) gives one row a bill.
     */
    public static DataSet query(String entity, String select, QFilter[] filters) {
        List<Map<String, Object>> table = table(entity);
        List<Map.Entry<String, Expr.Node>> items = Expr.select(select);
        List<Expr.Node> tests = Arrays.stream(filters == null ? new QFilter[0] : filters)
                .map(f -> Expr.parse(f.toString())).collect(Collectors.toList());
        Set<String> head = table.get(0).keySet();
        boolean perBill = head.contains("id") && head.stream().filter(h -> h.endsWith(".id"))
                .noneMatch(h -> select.contains(h.substring(0, h.length() - 2)));
        Set<Object> bills = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (int i = 0; i < table.size(); i++) {
            Function<String, Object> row = lookup(entity, table.get(i));
            // The header line checks every path once, even when no line matches.
            boolean match = i > 0;
            for (Expr.Node test : tests) {
                match &= Expr.truth(test.eval(row));
            }
            Object[] values = items.stream().map(item -> item.getValue().eval(row)).toArray();
            if (match && (!perBill || bills.add(table.get(i).get("id")))) {
                out.add(values);
            }
        }
        return new DataSet(items.stream().map(Map.Entry::getKey).toArray(String[]::new), out);
    }

    /** The base data row with this id, as the model holds a basedata field. */
    public static DynamicObject object(String entity, Object id) {
        List<Map<String, Object>> table = table(entity);
        for (Map<String, Object> row : table.subList(1, table.size())) {
            if (Expr.equal(row.get("id"), id)) {
                return new DynamicObject(new LinkedHashMap<>(row));
            }
        }
        throw new IllegalArgumentException("no " + entity + " with id " + id);
    }

    public static List<DynamicObject> objects(DataSet dataSet) {
        String[] names = dataSet.getRowMeta().getFieldNames();
        List<DynamicObject> list = new ArrayList<>();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, Object> map = new LinkedHashMap<>();
            for (String name : names) {
                map.put(name, row.get(name));
            }
            list.add(new DynamicObject(map));
        }
        return list;
    }
}
