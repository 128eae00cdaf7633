/* Stand-in of the platform's FieldEdit: the control of a filter field. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public FieldEdit(String key) {
        super(key);
    }
}
