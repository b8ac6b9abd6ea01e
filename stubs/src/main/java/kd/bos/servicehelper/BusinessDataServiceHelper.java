// Stand-in for the host platform, written from its callers in this project.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 描述：加载数据行；返回的是副本，改动只在保存后写入
 */
public class BusinessDataServiceHelper {

    /**
     * selectFields is ignored here; the platform loads only the listed fields.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return DataStore.find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : DataStore.find(entity, filters)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }
}
