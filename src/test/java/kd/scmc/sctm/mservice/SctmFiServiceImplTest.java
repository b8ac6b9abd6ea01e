package kd.scmc.sctm.mservice;

import static kd.scmc.sctm.mservice.ScpoData.amount;
import static kd.scmc.sctm.mservice.ScpoData.load;
import static kd.scmc.sctm.mservice.ScpoData.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.business.helper.RecPayWriteBackHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.scmc.sctm.mservice.api.SctmFiService;

/**
 * 反写委外采购订单服务测试
 */
public class SctmFiServiceImplTest {
    private final SctmFiService service = new SctmFiServiceImpl();

    @BeforeEach
    public void clearRecords() {
        RecPayWriteBackHelper.getCalls().clear();
        TrackLogService.getLines().clear();
    }

    private static void assertAmount(int expected, Object actual) {
        assertEquals(0, amount(expected).compareTo((BigDecimal) actual), () -> expected + " != " + actual);
    }

    private static DynamicObject entry(DynamicObject bill, String entryKey) {
        return bill.getDynamicObjectCollection(entryKey).get(0);
    }

    private static void assertAllocation(boolean isPrePay, String entryKey, boolean alreadyWrittenBack, List<Map<String, Object>> params) {
        assertEquals(1, RecPayWriteBackHelper.getCalls().size());
        Map<String, Object> call = RecPayWriteBackHelper.getCalls().get(0);
        assertEquals(Arrays.asList("sctm_scpo", isPrePay, entryKey, alreadyWrittenBack, params), new ArrayList<>(call.values()));
    }

    @Test
    public void apQtyAndAmountConvertsWholeBaseQty() {
        ScpoData.saveOrder(2001L);
        service.WbApQtyAndAmount(Collections.singletonList(param(2001L, 20011L, amount(100), amount(10))));
        Map<String, Object> result = service.WbApQtyAndAmount(Collections.singletonList(param(2001L, 20011L, amount(50), amount(5))));
        assertEquals(Boolean.TRUE, result.get("success"));
        DynamicObject entry = entry(load(2001L), "billentry");
        assertAmount(150, entry.get("payableamount"));
        assertAmount(15, entry.get("payablebaseqty"));
        assertEquals(0, new BigDecimal("1.5").compareTo(entry.getBigDecimal("payablepriceqty")));
    }

    @Test
    public void payAmountOnlyAddsAmountsAndAllocatesThem() {
        ScpoData.saveOrder(2002L);
        Map<String, Object> other = param(2002L, null, amount(70), null);
        other.put("mainbillentity", "pm_purorderbill");
        List<Map<String, Object>> params = Arrays.asList(param(2002L, null, amount(300), null), param(2002L, null, amount(200), null), other);
        assertEquals(Boolean.TRUE, service.WbPayAmountOnly(params).get("success"));
        assertAmount(700, load(2002L).get("paidallamount"));
        assertAllocation(false, "billentry", false, params.subList(0, 2));
    }

    @Test
    public void payPlanJoinAmountOnlyRaisesJoinedAmountWithoutAllocation() {
        ScpoData.saveOrder(2003L);
        service.WbPayPlanJoinAmountOnly(Collections.singletonList(param(2003L, 20035L, amount(30), null)));
        assertAmount(80, entry(load(2003L), "billentry_pay").get("joinpayamount"));
        assertTrue(RecPayWriteBackHelper.getCalls().isEmpty());
    }

    @Test
    public void preAmountRaisesPaidAndPrepaid() {
        ScpoData.saveOrder(2004L);
        List<Map<String, Object>> params = Collections.singletonList(param(2004L, null, amount(100), null));
        service.WbPreAmount(params);
        DynamicObject bill = load(2004L);
        assertAmount(300, bill.get("paidallamount"));
        assertAmount(200, bill.get("paidpreallamount"));
        assertAllocation(true, "billentry", false, params);
    }

    @Test
    public void payPlanPayAmountSkipsUnknownPayRow() {
        ScpoData.saveOrder(2005L);
        List<Map<String, Object>> params = Arrays.asList(param(2005L, 20055L, amount(100), null), param(2005L, 99999L, amount(70), null));
        service.WbPayPlanPayAmount(params);
        DynamicObject bill = load(2005L);
        assertAmount(300, bill.get("paidallamount"));
        assertAmount(200, bill.get("paidpreallamount"));
        assertAmount(200, entry(bill, "billentry_pay").get("paidamount"));
        assertAllocation(true, "billentry_pay", true, params.subList(0, 1));
    }

    @Test
    public void payPlanJoinAmountMovesFourFields() {
        ScpoData.saveOrder(2006L);
        List<Map<String, Object>> params = Collections.singletonList(param(2006L, 20065L, amount(40), null));
        service.WbPayPlanJoinAmount(params);
        DynamicObject bill = load(2006L);
        assertAmount(240, bill.get("paidallamount"));
        assertAmount(140, bill.get("paidpreallamount"));
        assertAmount(140, entry(bill, "billentry_pay").get("paidamount"));
        assertAmount(90, entry(bill, "billentry_pay").get("joinpayamount"));
        assertAllocation(true, "billentry_pay", true, params);
    }

    @Test
    public void inputChecksChangeNothing() {
        ScpoData.saveOrder(2007L);
        String stored = load(2007L).toString();
        Map<String, Object> otherEntity = param(2007L, 20071L, amount(10), amount(1));
        otherEntity.put("mainbillentity", "pm_purorderbill");
        Object[][] cases = {
            {Collections.emptyList(), false, "接口参数为空。"},
            {Collections.singletonList(otherEntity), false, "接口参数异常，核心单据ID（委外采购订单）为空。"},
            {Collections.singletonList(param(424242L, 20071L, amount(10), amount(1))), false, "接口参数中核心单据ID(委外采购订单)在数据库中不存在。"},
            {Collections.singletonList(param(2007L, 20071L, amount(0), amount(0))), true, "不满足反写委外采购订单条件。"}};
        for (Object[] testCase : cases) {
            @SuppressWarnings("unchecked")
            Map<String, Object> result = service.WbApQtyAndAmount((List<Map<String, Object>>) testCase[0]);
            assertEquals(testCase[1], result.get("success"));
            assertEquals(testCase[2], result.get("message"));
        }
        assertEquals(stored, load(2007L).toString());
    }

    @Test
    public void otherSettleOrgChangesNothing() {
        ScpoData.saveOrder(2008L);
        Map<String, Object> param = param(2008L, null, amount(100), null);
        param.put("settleorgid", 999L);
        service.WbPayAmountOnly(Collections.singletonList(param));
        assertAmount(200, load(2008L).get("paidallamount"));
        assertTrue(RecPayWriteBackHelper.getCalls().isEmpty());
    }

    @Test
    public void moreThanOneHundredOrdersAreAllWrittenBack() {
        List<Map<String, Object>> params = new ArrayList<>();
        for (long id = 3000L; id <= 3100L; id++) {
            ScpoData.saveOrder(id);
            params.add(param(id, null, amount(10), null));
        }
        assertEquals(Boolean.TRUE, service.WbPayAmountOnly(params).get("success"));
        for (long id = 3000L; id <= 3100L; id++) {
            assertAmount(210, load(id).get("paidallamount"));
        }
        assertEquals(101, ((List<?>) RecPayWriteBackHelper.getCalls().get(0).get("params")).size());
    }

    @Test
    public void warnsAboveLimitAndBelowZeroOnly() {
        ScpoData.saveOrder(2009L);
        int[][] amountAndWarnings = {{100, 0}, {1000, 1}, {-1500, 1}};
        for (int[] amountAndWarning : amountAndWarnings) {
            TrackLogService.getLines().clear();
            service.WbPayAmountOnly(Collections.singletonList(param(2009L, null, amount(amountAndWarning[0]), null)));
            assertEquals(amountAndWarning[1], TrackLogService.getLines().stream().filter(line -> line.startsWith("WARN")).count());
        }
    }
}
