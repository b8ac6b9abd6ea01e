// Stand-in for the host platform, written from its callers in this project.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 描述：查询扁平数据：字段或条件涉及分录时每个分录行一行，否则每个数据行一行
 */
public class QueryServiceHelper {

    /**
     * algoKey and orderBy are ignored, so rows keep store order instead of being sorted as the
     * platform does.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String> paths = new ArrayList<>();
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] pathAndName = field.trim().split("\\s+(?i)as\\s+");
            paths.add(pathAndName[0]);
            fields.put(pathAndName[pathAndName.length - 1], pathAndName[0]);
        }
        for (QFilter filter : filters) {
            paths.add(filter.getProperty().trim());
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject bill : DataStore.find(entity, null)) {
            String entryName = null;
            for (String path : paths) {
                if (entryName == null && bill.get(path.split("\\.")[0]) instanceof DynamicObjectCollection) {
                    entryName = path.split("\\.")[0];
                }
            }
            List<DynamicObject> views = new ArrayList<>();
            if (entryName == null) {
                views.add(bill);
            } else {
                // 每个分录行一份视图：分录集合只留这一行
                for (DynamicObject entry : bill.getDynamicObjectCollection(entryName)) {
                    DynamicObject view = bill.copy();
                    view.getDynamicObjectCollection(entryName).clear();
                    view.getDynamicObjectCollection(entryName).add(entry);
                    views.add(view);
                }
            }
            for (DynamicObject view : views) {
                if (DataStore.matches(view, filters)) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (Map.Entry<String, String> field : fields.entrySet()) {
                        List<Object> read = DataStore.read(view, field.getValue());
                        values.put(field.getKey(), read.isEmpty() ? null : read.get(0));
                    }
                    rows.add(new Row(values));
                }
            }
        }
        return new DataSet(rows);
    }
}
