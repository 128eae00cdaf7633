/*
 * Stand-in of the platform's QFilter: "property cp value" with nested and/or filters. and/or add
 * to this filter itself. toString() gives the expression that the stand-in evaluates to match rows.
 */
package kd.bos.orm.query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class QFilter {

    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest(filter, "and"));
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest(filter, "or"));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public List<QFilterNest> getNests(boolean withChildren) {
        return new ArrayList<>(nests);
    }

    public void clearNests() {
        nests.clear();
    }

    public void addFirstNest(QFilter filter, String op) {
        nests.add(0, new QFilterNest(filter, op));
    }

    private static String literal(Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            return String.valueOf(v);
        }
        String text = v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) : v.toString();
        return "'" + text.replace("'", "''") + "'";
    }

    @Override
    public String toString() {
        String op = cp.trim().toLowerCase();
        StringBuilder s = new StringBuilder(property).append(' ').append(op);
        if (op.endsWith("in")) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            s.append(values.stream().map(QFilter::literal).collect(Collectors.joining(", ", " (", ")")));
        } else if (!op.endsWith("null")) {
            s.append(' ').append(literal(value));
        }
        for (QFilterNest nest : nests) {
            s.append(' ').append(nest.op).append(" (").append(nest.filter).append(')');
        }
        return s.toString();
    }

    public static class QFilterNest {

        private final QFilter filter;
        private final String op;

        QFilterNest(QFilter filter, String op) {
            this.filter = filter;
            this.op = op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
