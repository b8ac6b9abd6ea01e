// Stand-in for the shared business module, written from its callers in this project.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 描述：应收应付维度回写及分摊；分摊属于其他应用，这里记录每次调用及其参数
 */
public class RecPayWriteBackHelper {

    private static final List<Map<String, Object>> CALLS = new CopyOnWriteArrayList<>();

    public static void writeBackAndAllocate(String entity, boolean isPrePay, String writeBackEntryKey, boolean alreadyWrittenBack,
                                            List<Map<String, Object>> params, Object extParam) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("entity", entity);
        call.put("isPrePay", isPrePay);
        call.put("writeBackEntryKey", writeBackEntryKey);
        call.put("alreadyWrittenBack", alreadyWrittenBack);
        call.put("params", new ArrayList<>(params));
        CALLS.add(call);
    }

    /**
     * 已记录的调用（示例与测试读取、清空）
     */
    public static List<Map<String, Object>> getCalls() {
        return CALLS;
    }
}
