/* Stand-in of the platform's ShowFormHelper. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        return new ListShowParameter(formId, isMultiSelect);
    }

    /**
     * This stub drops f7Style and isShowApproved and builds the same list as the two-argument
     * call, whereas the platform's method takes both into account when it builds the list.
     */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style,
            boolean isShowApproved) {
        return createShowListForm(formId, isMultiSelect);
    }
}
