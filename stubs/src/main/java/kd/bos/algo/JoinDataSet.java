/*
 * Stand-in of the platform's JoinDataSet: every pair of rows whose keys all match (null keys never
 * match); a left row without a match, and with FULL a right one, keeps the other side null.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.stub.Expr;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;
    private boolean nullAsZero;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public JoinDataSet hint(JoinHint hint) {
        nullAsZero = hint.nullAsZero;
        return this;
    }

    private static int[] indexes(DataSet set, Stream<String> fields) {
        return fields.mapToInt(set::index).toArray();
    }

    private boolean matches(Object[] l, Object[] r, int[] leftKeys, int[] rightKeys) {
        for (int k = 0; k < leftKeys.length; k++) {
            Object a = l[leftKeys[k]], b = r[rightKeys[k]];
            if (a == null || b == null || !Expr.equal(a, b)) {
                return false;
            }
        }
        return true;
    }

    private Object[] pair(Object[] l, Object[] r, int[] leftAt, int[] rightAt) {
        Object[] out = new Object[leftAt.length + rightAt.length];
        for (int i = 0; i < out.length; i++) {
            boolean fromLeft = i < leftAt.length;
            Object[] side = fromLeft ? l : r;
            out[i] = side == null ? (nullAsZero ? (Object) 0L : null) : side[fromLeft ? leftAt[i] : rightAt[i - leftAt.length]];
        }
        return out;
    }

    public DataSet finish() {
        int[] leftKeys = indexes(left, keys.stream().map(k -> k[0]));
        int[] rightKeys = indexes(right, keys.stream().map(k -> k[1]));
        int[] leftAt = indexes(left, Arrays.stream(leftFields));
        int[] rightAt = indexes(right, Arrays.stream(rightFields));
        List<Object[]> out = new ArrayList<>();
        boolean[] matched = new boolean[right.rows.size()];
        for (Object[] l : left.rows) {
            boolean any = false;
            for (int j = 0; j < matched.length; j++) {
                if (matches(l, right.rows.get(j), leftKeys, rightKeys)) {
                    out.add(pair(l, right.rows.get(j), leftAt, rightAt));
                    matched[j] = any = true;
                }
            }
            if (!any) {
                out.add(pair(l, null, leftAt, rightAt));
            }
        }
        for (int j = 0; type == JoinType.FULL && j < matched.length; j++) {
            if (!matched[j]) {
                out.add(pair(null, right.rows.get(j), leftAt, rightAt));
            }
        }
        String[] names = new String[leftFields.length + rightFields.length];
        System.arraycopy(leftFields, 0, names, 0, leftFields.length);
        System.arraycopy(rightFields, 0, names, leftFields.length, rightFields.length);
        return new DataSet(names, out);
    }
}
