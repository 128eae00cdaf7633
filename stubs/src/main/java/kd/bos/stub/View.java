/* Stand-in of the platform's form view: plain, it prints what it is asked to show. */
package kd.bos.stub;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;

/**
 * Prints tips, messages, enable changes, view updates and shown forms as lines of text, where the
 * platform's form view presents them on the page; showForm opens nothing and only keeps the close
 * callback.
 */
public class View {

    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final Map<String, Control> controls;
    private final Map<String, String> pageCache = new HashMap<>();
    private final PrintStream out;
    private CloseCallBack closeCallBack;

    View(FormShowParameter formShowParameter, IDataModel model, Map<String, Control> controls, PrintStream out) {
        this.formShowParameter = formShowParameter;
        this.model = model;
        this.controls = controls;
        this.out = out;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (!controls.containsKey(key)) {
            throw new IllegalArgumentException("no control " + key);
        }
        return (T) controls.get(key);
    }

    public Map<String, String> getPageCache() {
        return pageCache;
    }

    /** The close callback of the form shown last. */
    CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void showTipNotification(String text) {
        out.println("tip: " + text);
    }

    public void showMessage(String title, String text, MessageTypes type) {
        out.println("message: " + title + " | " + text.replace('\n', ' ').trim());
    }

    public void setEnable(Boolean enable, String... keys) {
        out.println("enable " + enable + ": " + String.join(",", keys));
    }

    public void updateView(String key) {
        out.println("update: " + key);
    }

    public void showForm(FormShowParameter parameter) {
        closeCallBack = parameter.getCloseCallBack();
        out.println("form: " + parameter);
    }
}
