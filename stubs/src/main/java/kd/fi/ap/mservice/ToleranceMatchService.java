// Stand-in for the payables app's service, written from its callers in this project.
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：容差匹配：按组织设置的容差百分比判断控制值是否超出对比值
 */
public class ToleranceMatchService {

    private static final Map<Long, BigDecimal> TOLERANCES = new HashMap<>();

    /**
     * 设置组织的容差百分比（示例与测试用），为 null 时清除
     */
    public static synchronized void setTolerance(Long orgId, BigDecimal percentage) {
        if (percentage == null) {
            TOLERANCES.remove(orgId);
        } else {
            TOLERANCES.put(orgId, percentage);
        }
    }

    /**
     * overpks：超出容差的 pk；failtomatch：组织未设置容差的 pk
     */
    public Map<String, Object> getAllResult(String srcEntity, String targetEntity, String srcField, String targetField,
                                            List<Map<String, Object>> params) {
        List<String> overPks = new ArrayList<>();
        List<String> failToMatch = new ArrayList<>();
        for (Map<String, Object> param : params) {
            BigDecimal percentage;
            synchronized (ToleranceMatchService.class) {
                percentage = TOLERANCES.get(param.get("bos_org"));
            }
            String pk = (String) param.get("pk");
            if (percentage == null) {
                failToMatch.add(pk);
                continue;
            }
            BigDecimal limit = ((BigDecimal) param.get("contrastvalue"))
                    .multiply(BigDecimal.ONE.add(percentage.movePointLeft(2)))
                    .setScale((Integer) param.get("precision"), RoundingMode.HALF_UP);
            if (((BigDecimal) param.get("controlvalue")).compareTo(limit) > 0) {
                overPks.add(pk);
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("overpks", overPks);
        result.put("failtomatch", failToMatch);
        return result;
    }
}
