/* Stand-in of the platform's QueryServiceHelper: queries the entity rows of the stand-in's data folder. */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        DataSet dataSet = Store.query(entity, selectFields, filters);
        return orderBy == null ? dataSet : dataSet.orderBy(new String[]{orderBy});
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Store.objects(Store.query(entity, selectFields, filters)));
        return rows;
    }
}
