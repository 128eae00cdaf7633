/* Stand-in of the platform's Control: a control of the form by key, keeping its listeners for the runner. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class Control {

    private final String key;
    protected final List<Object> listeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<Object> getListeners() {
        return listeners;
    }
}
