/* Stand-in of the platform's JoinHint: with nullAsZero, the missing side of a join row is 0. */
package kd.bos.algo;

public class JoinHint {

    boolean nullAsZero;

    public void setNullAsZero(boolean nullAsZero) {
        this.nullAsZero = nullAsZero;
    }
}
