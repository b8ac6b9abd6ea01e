package kd.scmc.sctm.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 反写委外采购订单服务
 */
public interface SctmFiService {

    /**
     * 反写委外采购订单-应付数量和金额
     */
    Map<String, Object> WbApQtyAndAmount(List<Map<String, Object>> param);

    /**
     * 反写委外采购订单-已付金额。用于非付款计划
     */
    Map<String, Object> WbPayAmountOnly(List<Map<String, Object>> param);

    /**
     * 反写委外采购订单-已关联付款金额。用于付款计划
     */
    Map<String, Object> WbPayPlanJoinAmountOnly(List<Map<String, Object>> param);

    /**
     * 反写委外采购订单-已预付金额。用于常规预付
     */
    Map<String, Object> WbPreAmount(List<Map<String, Object>> param);

    /**
     * 反写委外采购订单-已付款计划金额
     */
    Map<String, Object> WbPayPlanPayAmount(List<Map<String, Object>> param);

    /**
     * 反写委外采购订单-已付关联款计划金额
     */
    Map<String, Object> WbPayPlanJoinAmount(List<Map<String, Object>> param);
}
