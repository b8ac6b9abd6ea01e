// Stand-in for the host platform, written from its callers in this project.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

/**
 * 描述：保存数据行
 */
public class SaveServiceHelper {

    /**
     * 按主键替换已保存的行
     */
    public static void update(DynamicObject[] rows) {
        save(rows);
    }

    /**
     * 保存新行（示例与测试放入数据用）
     */
    public static void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            DataStore.put(row);
        }
    }
}
