/* Stand-in of the platform's CustomAggFunction: a group's value from newAggValue, addValue per row, getResult. */
package kd.bos.algo;

public abstract class CustomAggFunction<T> {

    protected CustomAggFunction(String name, DataType resultDataType) {
    }

    public abstract T newAggValue();

    public abstract T addValue(T aggValue, Object value);

    public abstract T combineAggValue(T aggValue1, T aggValue2);

    public abstract Object getResult(T aggValue);
}
