/* Stand-in of the platform's ListShowParameter: a list form to show, printed by the view as it is asked. */
package kd.bos.list;

import java.util.Arrays;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private final String formId;
    private final boolean multiSelect;
    private boolean loadData = true;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private Object[] selectedRows = new Object[0];

    public ListShowParameter(String formId, boolean multiSelect) {
        this.formId = formId;
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setLoadData(boolean loadData) {
        this.loadData = loadData;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    @Override
    public String toString() {
        return formId + " multi=" + multiSelect + " load=" + loadData + " " + listFilterParameter + " selected="
                + Arrays.toString(selectedRows) + " params=" + getCustomParams();
    }
}
