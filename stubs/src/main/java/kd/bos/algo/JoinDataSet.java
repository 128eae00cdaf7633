/*
 * Stand-in of the platform's JoinDataSet: every pair of rows whose keys all match (null keys never
 * match); a left row without a match, and with FULL a right one, keeps the other side null.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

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

    private boolean matches(Object[] l, Object[] r) {
        for (String[] key : keys) {
            Object a = l[left.index(key[0])], b = r[right.index(key[1])];
            if (a == null || b == null || !Expr.equal(a, b)) {
                return false;
            }
        }
        return true;
    }

    private Object[] pair(Object[] l, Object[] r) {
        Object[] out = new Object[leftFields.length + rightFields.length];
        for (int i = 0; i < out.length; i++) {
            boolean fromLeft = i < leftFields.length;
            Object[] side = fromLeft ? l : r;
            DataSet set = fromLeft ? left : right;
            out[i] = side == null ? (nullAsZero ? (Object) 0L : null)
                    : side[set.index(fromLeft ? leftFields[i] : rightFields[i - leftFields.length])];
        }
        return out;
    }

    public DataSet finish() {
        List<Object[]> out = new ArrayList<>();
        boolean[] matched = new boolean[right.rows.size()];
        for (Object[] l : left.rows) {
            boolean any = false;
            for (int j = 0; j < matched.length; j++) {
                if (matches(l, right.rows.get(j))) {
                    out.add(pair(l, right.rows.get(j)));
                    matched[j] = any = true;
                }
            }
            if (!any) {
                out.add(pair(l, null));
            }
        }
        for (int j = 0; type == JoinType.FULL && j < matched.length; j++) {
            if (!matched[j]) {
                out.add(pair(null, right.rows.get(j)));
            }
        }
        String[] names = new String[leftFields.length + rightFields.length];
        System.arraycopy(leftFields, 0, names, 0, leftFields.length);
        System.arraycopy(rightFields, 0, names, leftFields.length, rightFields.length);
        return new DataSet(names, out);
    }
}
