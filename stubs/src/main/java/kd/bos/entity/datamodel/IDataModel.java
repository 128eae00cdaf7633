/* Stand-in of the platform's IDataModel: the values of the form's filter fields. */
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    MainEntityType getDataEntityType();
}
