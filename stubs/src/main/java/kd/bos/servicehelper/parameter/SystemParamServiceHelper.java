// Stand-in for the host platform, written from its callers in this project.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 描述：单据参数
 */
public class SystemParamServiceHelper {

    private static final Map<String, Object> PARAMETERS = new ConcurrentHashMap<>();

    /**
     * 未设置时为 null
     */
    public static Object getBillParameter(String entity, String key) {
        return PARAMETERS.get(entity + '#' + key);
    }

    /**
     * 设置单据参数（示例与测试用），值为 null 时清除
     */
    public static void setBillParameter(String entity, String key, Object value) {
        if (value == null) {
            PARAMETERS.remove(entity + '#' + key);
        } else {
            PARAMETERS.put(entity + '#' + key, value);
        }
    }
}
