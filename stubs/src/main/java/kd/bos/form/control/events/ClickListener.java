/* Stand-in of the platform's ClickListener. */
package kd.bos.form.control.events;

public interface ClickListener {

    void beforeClick(BeforeClickEvent evt);
}
