/* Stand-in of the platform's DataType: the result types that aggregates name. */
package kd.bos.algo;

public enum DataType {
    StringType
}
