/* Stand-in of the platform's MessageTypes. */
package kd.bos.form;

public enum MessageTypes {
    Default
}
