// Stand-in for the payables app's service, written from its callers in this project.
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 描述：查询应付锁定的预付款额，key 为 订单ID_结算组织ID_供应商ID
 */
public class CoreBillLockedAmtQueryService {

    private static final Map<String, BigDecimal> LOCKED_AMTS = new HashMap<>();

    /**
     * 设置订单的应付锁定预付款额（示例与测试用）
     */
    public static synchronized void setLockedAmt(Long orderId, Long settleOrgId, Long supplierId, BigDecimal amount) {
        LOCKED_AMTS.put(orderId + "_" + settleOrgId + "_" + supplierId, amount);
    }

    /**
     * 只返回请求中订单的锁定额
     */
    public synchronized Map<String, BigDecimal> queryFinApLockedAmt(Map<String, List<Long>> param) {
        Set<Long> orderIds = new HashSet<>();
        param.values().forEach(orderIds::addAll);
        Map<String, BigDecimal> result = new HashMap<>(8);
        for (Map.Entry<String, BigDecimal> lockedAmt : LOCKED_AMTS.entrySet()) {
            if (orderIds.contains(Long.valueOf(lockedAmt.getKey().split("_")[0]))) {
                result.put(lockedAmt.getKey(), lockedAmt.getValue());
            }
        }
        return result;
    }
}
