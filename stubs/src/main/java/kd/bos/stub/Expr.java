/*
 * Stand-in of the platform: the one expression evaluator behind the DataSet expressions (where,
 * filter, select, addField) and the matching of QFilters, so that the two follow one rule.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Expr {

    /** A parsed expression, evaluated against the values of one row by name. */
    public interface Node {
        Object eval(Function<String, Object> row);
    }

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|(\\d+(?:\\.\\d+)?)|([A-Za-z_][\\w.]*)|(<=|>=|<>|!=|[-+*/=<>(),]))\\s*");
    private static final List<String> COMPARISONS = Arrays.asList("=", "!=", "<>", "<", "<=", ">", ">=");

    private final String text;
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private Expr(String text) {
        this.text = text;
        Matcher m = TOKEN.matcher(text);
        for (int at = 0; at < text.length(); at = m.end()) {
            if (!m.find(at) || m.start() != at) {
                throw error("cannot read");
            }
            for (int g = 1; g <= 4; g++) {
                if (m.group(g) != null) {
                    tokens.add(m.group(g));
                }
            }
        }
    }

    public static Node parse(String text) {
        Expr p = new Expr(text);
        Node n = p.or();
        p.end();
        return n;
    }

    /** Reads a list "expr [alias], ..."; an item is named by its alias, else by its own text. */
    public static List<Map.Entry<String, Node>> select(String text) {
        Expr p = new Expr(text);
        List<Map.Entry<String, Node>> items = new ArrayList<>();
        do {
            int start = p.pos;
            Node n = p.or();
            String name = String.join(" ", p.tokens.subList(start, p.pos));
            if (!p.peek().isEmpty() && !p.peek().equals(",")) {
                name = p.tokens.get(p.pos++);
            }
            items.add(new AbstractMap.SimpleEntry<>(name, n));
        } while (p.eat(","));
        p.end();
        return items;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException(what + " at '" + peek() + "' in expression: " + text);
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean eat(String word) {
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!eat(word)) {
            throw error("expected " + word);
        }
    }

    private void end() {
        if (pos < tokens.size()) {
            throw error("unexpected");
        }
    }

    private Node or() {
        Node l = and();
        while (eat("or")) {
            Node a = l, b = and();
            l = row -> truth(a.eval(row)) || truth(b.eval(row));
        }
        return l;
    }

    private Node and() {
        Node l = not();
        while (eat("and")) {
            Node a = l, b = not();
            l = row -> truth(a.eval(row)) && truth(b.eval(row));
        }
        return l;
    }

    private Node not() {
        if (eat("not")) {
            Node a = not();
            return row -> !truth(a.eval(row));
        }
        return comparison();
    }

    private Node comparison() {
        Node l = sum();
        if (eat("is")) {
            boolean negate = eat("not");
            expect("null");
            return row -> (l.eval(row) == null) != negate;
        }
        boolean negate = eat("not");
        if (eat("in")) {
            expect("(");
            List<Node> items = new ArrayList<>();
            if (!eat(")")) {
                do {
                    items.add(sum());
                } while (eat(","));
                expect(")");
            }
            return row -> {
                Object v = l.eval(row);
                return items.stream().anyMatch(i -> equal(v, i.eval(row))) != negate;
            };
        }
        if (eat("like")) {
            Node r = sum();
            return row -> {
                Object v = l.eval(row), p = r.eval(row);
                return v != null && p != null && like(v.toString(), p.toString()) != negate;
            };
        }
        if (negate) {
            throw error("expected in or like");
        }
        String op = peek();
        if (!COMPARISONS.contains(op)) {
            return l;
        }
        pos++;
        Node r = sum();
        return row -> test(l.eval(row), op, r.eval(row));
    }

    private Node sum() {
        Node l = product();
        while (peek().equals("+") || peek().equals("-")) {
            String op = tokens.get(pos++);
            Node a = l, b = product();
            l = row -> arith(a.eval(row), op, b.eval(row));
        }
        return l;
    }

    private Node product() {
        Node l = unary();
        while (peek().equals("*") || peek().equals("/")) {
            String op = tokens.get(pos++);
            Node a = l, b = unary();
            l = row -> arith(a.eval(row), op, b.eval(row));
        }
        return l;
    }

    private Node unary() {
        if (eat("-")) {
            Node a = unary();
            return row -> arith(0L, "-", a.eval(row));
        }
        return primary();
    }

    private Node primary() {
        String t = peek();
        if (t.isEmpty()) {
            throw error("unexpected end");
        }
        pos++;
        if (t.startsWith("'")) {
            String s = t.substring(1, t.length() - 1).replace("''", "'");
            return row -> s;
        }
        if (Character.isDigit(t.charAt(0))) {
            Object n = t.contains(".") ? new BigDecimal(t) : (Object) Long.valueOf(t);
            return row -> n;
        }
        if (t.equals("(")) {
            Node e = or();
            expect(")");
            return e;
        }
        switch (t.toLowerCase()) {
            case "null":
                return row -> null;
            case "true":
                return row -> Boolean.TRUE;
            case "false":
                return row -> Boolean.FALSE;
            case "case":
                return caseWhen();
            case "cast": {
                expect("(");
                Node a = or();
                expect("as");
                String type = peek().toLowerCase();
                pos++;
                expect(")");
                return row -> cast(a.eval(row), type);
            }
            default:
                break;
        }
        if (!Character.isLetter(t.charAt(0)) && t.charAt(0) != '_') {
            pos--;
            throw error("unexpected");
        }
        return row -> row.apply(t);
    }

    private Node caseWhen() {
        List<Node[]> whens = new ArrayList<>();
        while (eat("when")) {
            Node condition = or();
            expect("then");
            whens.add(new Node[]{condition, or()});
        }
        Node otherwise = eat("else") ? or() : row -> null;
        expect("end");
        return row -> {
            for (Node[] w : whens) {
                if (truth(w[0].eval(row))) {
                    return w[1].eval(row);
                }
            }
            return otherwise.eval(row);
        };
    }

    public static boolean truth(Object v) {
        return Boolean.TRUE.equals(v);
    }

    /** The one comparison rule; "!=" is the negation of "=", and an order test with a null side is false. */
    private static boolean test(Object a, String op, Object b) {
        switch (op) {
            case "=":
                return equal(a, b);
            case "!=":
            case "<>":
                return !equal(a, b);
            default:
                break;
        }
        if (a == null || b == null) {
            return false;
        }
        int c = compare(a, b);
        switch (op) {
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            default:
                return c >= 0;
        }
    }

    public static boolean equal(Object a, Object b) {
        return a == null || b == null ? a == b : compare(a, b) == 0;
    }

    /** Numbers by value (a number and a text of digits too), dates by time, the rest as text. */
    public static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a), y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Object x = a instanceof String ? Store.typed((String) a) : a;
            Object y = b instanceof String ? Store.typed((String) b) : b;
            if (x instanceof Date && y instanceof Date) {
                return ((Date) x).compareTo((Date) y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number || v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(v.toString());
        }
        return null;
    }

    /** + - * /: null in, null out; whole numbers stay whole except in a division. */
    public static Object arith(Object a, String op, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (whole(a) && whole(b) && !op.equals("/")) {
            long x = ((Number) a).longValue(), y = ((Number) b).longValue();
            return op.equals("+") ? x + y : op.equals("-") ? x - y : x * y;
        }
        BigDecimal x = number(a), y = number(b);
        if (x == null || y == null) {
            throw new IllegalArgumentException("not a number: " + a + " " + op + " " + b);
        }
        switch (op) {
            case "+":
                return x.add(y);
            case "-":
                return x.subtract(y);
            case "*":
                return x.multiply(y);
            default:
                return x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
    }

    private static boolean whole(Object v) {
        return v instanceof Long || v instanceof Integer;
    }

    private static Object cast(Object v, String type) {
        if (v == null) {
            return null;
        }
        switch (type) {
            case "long":
                return new BigDecimal(v.toString()).longValue();
            case "integer":
                return new BigDecimal(v.toString()).intValue();
            case "bigdecimal":
                return new BigDecimal(v.toString());
            case "string":
                return v.toString();
            default:
                throw new IllegalArgumentException("cannot cast to " + type);
        }
    }

    private static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return value.matches(regex.toString());
    }
}
