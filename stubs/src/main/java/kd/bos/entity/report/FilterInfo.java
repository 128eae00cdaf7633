/* Stand-in of the platform's FilterInfo: reads the filter fields from the form's model, and keeps the header filters. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

public class FilterInfo {

    private final IDataModel model;
    private final List<String> keys;
    private final List<QFilter> headFilters = new ArrayList<>();

    public FilterInfo(IDataModel model, List<String> keys) {
        this.model = model;
        this.keys = keys;
    }

    public Object getValue(String key) {
        return model.getValue(key);
    }

    public String getString(String key) {
        return Objects.toString(getValue(key), null);
    }

    public Date getDate(String key) {
        return (Date) getValue(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) getValue(key);
    }

    /** null when nothing is chosen. */
    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        DynamicObjectCollection value = (DynamicObjectCollection) getValue(key);
        return value == null || value.isEmpty() ? null : value;
    }

    public List<FilterItemInfo> getFilterItems() {
        return keys.stream().map(k -> new FilterItemInfo(k, getValue(k))).collect(Collectors.toList());
    }

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }
}
