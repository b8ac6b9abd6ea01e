package kd.scmc.sctm.mservice.helper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 描述：接口参数处理辅助器
 */
public class DealServiceParamHelper {

    /**
     * 描述：null、空字符串、空集合、空Map为空值；零金额、零ID不是空值
     */
    public static boolean isNullValue(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return false;
    }

    /**
     * 描述：构造接口返回结果（success、message）
     */
    public static Map<String, Object> buildResult(Boolean success, String message) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("message", message);
        return result;
    }

    /**
     * 描述：null 取零；其他数值及数值字符串转为 BigDecimal
     */
    public static BigDecimal getNotNullBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    /**
     * 描述：序列化为 JSON 文本
     */
    public static String serialization(Object value) {
        return SerializationUtils.toJsonString(value);
    }
}
