package kd.scmc.sctm.mservice;

import static kd.scmc.sctm.mservice.ScpoData.amount;
import static kd.scmc.sctm.mservice.ScpoData.payBill;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.ap.mservice.CoreBillLockedAmtQueryService;
import kd.fi.ap.mservice.ToleranceMatchService;

/**
 * 委外采购订单财务校验服务测试
 */
public class SctmPoFiValidateServiceTest {
    private static final String JOIN_OVER = "收款单关联的付款单反写委外采购订单数据异常：关联付款金额大于付款金额，不允许取消退款退票。";

    private final SctmPoFiValidateService service = new SctmPoFiValidateService();

    private Map<String, String> verify(long orderId, long payEntryId, int refundAmt) {
        Map<String, Object> param = new HashMap<>(8);
        param.put("sourceBillType", "sctm_scpo");
        param.put("paymentBizType", "202");
        param.put("coreBillType", "sctm_scpo");
        param.put("coreBillId", orderId);
        param.put("coreBillEntryId", payEntryId);
        param.put("refundAmt", amount(refundAmt));
        return service.verifyPayPrePayAmount(Collections.singletonList(param));
    }

    private Map<Long, String> check(Map<String, Object> payBill) {
        return service.payBillOverPayValService(Collections.singletonList(payBill));
    }

    private static Map<Long, String> error(long payBillId, long orderId) {
        return Collections.singletonMap(payBillId, "单据编号FK-" + payBillId + "，按委外采购订单查询的付款单累计付款金额超过委外采购订单SCPO-"
                + orderId + "的价税合计，操作失败，请检查。");
    }

    private static void saveOrder(long id, String field, Object value) {
        ScpoData.saveOrder(id);
        DynamicObject bill = ScpoData.load(id);
        DynamicObject payEntry = bill.getDynamicObjectCollection("billentry_pay").get(0);
        (payEntry.get(field) != null ? payEntry : bill).set(field, value);
        SaveServiceHelper.update(new DynamicObject[] {bill});
    }

    @Test
    public void verifyPrePayAmountAgainstPrepaid() {
        ScpoData.saveOrder(4001L);
        assertEquals("0", verify(4001L, 40015L, -40).get("code"));
        Map<String, String> result = verify(4001L, 40015L, -460);
        assertEquals("1", result.get("code"));
        assertEquals(JOIN_OVER, result.get("errorInfo"));
    }

    @Test
    public void verifyPrePayAmountFailsOnMissingRowsAndBadJoinedAmounts() {
        ScpoData.saveOrder(4002L);
        assertEquals("委外采购订单的数据已不存在，请检查。", verify(4002L, 99999L, -40).get("errorInfo"));
        saveOrder(4003L, "joinpayamount", amount(-10));
        assertEquals("收款单关联的付款单反写委外采购订单数据异常：关联付款金额小于零，不允许取消退款退票。", verify(4003L, 40035L, -40).get("errorInfo"));
        saveOrder(4004L, "joinpayamount", amount(600));
        Map<String, String> result = verify(4004L, 40045L, 200);
        assertEquals("1", result.get("code"));
        assertEquals(JOIN_OVER, result.get("errorInfo"));
    }

    @Test
    public void overPayFailsOnlyPayBillAboveTotal() {
        ScpoData.saveOrder(5001L);
        assertEquals(error(8101L, 5001L), check(payBill(8101L, 5001L, 400, "201")));
        assertEquals(Collections.emptyMap(), check(payBill(8102L, 5001L, 200, "201")));
    }

    @Test
    public void overPayIsNotCheckedWhenAllowedOrControlOff() {
        saveOrder(5002L, "isallowoverpay", Boolean.TRUE);
        assertEquals(Collections.emptyMap(), check(payBill(8201L, 5002L, 400, "201")));
        ScpoData.saveOrder(5003L);
        SystemParamServiceHelper.setBillParameter("sctm_scpo", "paymentcorebillamtctrl", Boolean.FALSE);
        try {
            assertEquals(Collections.emptyMap(), check(payBill(8202L, 5003L, 400, "201")));
        } finally {
            SystemParamServiceHelper.setBillParameter("sctm_scpo", "paymentcorebillamtctrl", null);
        }
        assertEquals(error(8203L, 5003L), check(payBill(8203L, 5003L, 400, "201")));
    }

    @Test
    public void overPayWithinToleranceIsAllowed() {
        ScpoData.saveOrder(5004L);
        ToleranceMatchService.setTolerance(ScpoData.ORG, new BigDecimal("20"));
        try {
            assertEquals(Collections.emptyMap(), check(payBill(8301L, 5004L, 400, "201")));
            assertEquals(error(8302L, 5004L), check(payBill(8302L, 5004L, 600, "201")));
        } finally {
            ToleranceMatchService.setTolerance(ScpoData.ORG, null);
        }
    }

    @Test
    public void prePayCheckAddsApLockedAmount() {
        ScpoData.saveOrder(5005L);
        assertEquals(Collections.emptyMap(), check(payBill(8401L, 5005L, 200, "202")));
        CoreBillLockedAmtQueryService.setLockedAmt(5005L, ScpoData.ORG, ScpoData.INVOICE_SUPPLIER, amount(150));
        assertEquals(error(8402L, 5005L), check(payBill(8402L, 5005L, 200, "202")));
        // 预付行之后的普通行不清掉已累计的当前预付金额
        ScpoData.saveOrder(5006L);
        CoreBillLockedAmtQueryService.setLockedAmt(5006L, ScpoData.ORG, ScpoData.INVOICE_SUPPLIER, amount(250));
        assertEquals(error(8403L, 5006L), check(payBill(8403L, 5006L, 100, "202", 50, "201")));
    }

    @Test
    public void overPayOfUnknownOrderGivesEmptyMap() {
        assertEquals(Collections.emptyMap(), check(payBill(8501L, 424242L, 400, "201")));
    }
}
