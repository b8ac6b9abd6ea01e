package kd.scmc.sctm.mservice;

import static kd.scmc.sctm.mservice.ScpoData.amount;
import static kd.scmc.sctm.mservice.ScpoData.param;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.mpscmm.msbd.business.helper.RecPayWriteBackHelper;
import kd.scmc.sctm.mservice.api.SctmFiService;

/**
 * 示例：代替宿主平台放入数据，并调用全部入口（六个反写、两个校验），打印返回值及存储中的订单值
 */
public class HostExample {

    public static void main(String[] args) {
        ScpoData.saveOrder(1001L);
        ScpoData.saveOrder(1002L);
        SctmFiService service = new SctmFiServiceImpl();
        SctmPoFiValidateService validateService = new SctmPoFiValidateService();

        call("WbApQtyAndAmount", service::WbApQtyAndAmount, "billentry.payableamount,billentry.payablebaseqty,billentry.payablepriceqty",
                param(1001L, 10011L, amount(120), amount(30)));
        call("WbPayAmountOnly", service::WbPayAmountOnly, "paidallamount",
                param(1001L, null, amount(300), null), param(1002L, null, amount(50), null));
        call("WbPayPlanJoinAmountOnly", service::WbPayPlanJoinAmountOnly, "billentry_pay.joinpayamount",
                param(1001L, 10015L, amount(20), null));
        call("WbPreAmount", service::WbPreAmount, "paidallamount,paidpreallamount",
                param(1001L, null, amount(80), null));
        call("WbPayPlanPayAmount", service::WbPayPlanPayAmount, "paidallamount,paidpreallamount,billentry_pay.paidamount",
                param(1001L, 10015L, amount(60), null));
        call("WbPayPlanJoinAmount", service::WbPayPlanJoinAmount,
                "paidallamount,paidpreallamount,billentry_pay.paidamount,billentry_pay.joinpayamount",
                param(1001L, 10015L, amount(40), null));

        Map<String, Object> refund = new HashMap<>(8);
        refund.put("sourceBillType", "sctm_scpo");
        refund.put("paymentBizType", "202");
        refund.put("coreBillType", "sctm_scpo");
        refund.put("coreBillId", 1001L);
        refund.put("coreBillEntryId", 10015L);
        refund.put("refundAmt", amount(-30));
        System.out.println("verifyPayPrePayAmount " + validateService.verifyPayPrePayAmount(Collections.singletonList(refund)));
        System.out.println("payBillOverPayValService " + validateService.payBillOverPayValService(
                Arrays.asList(ScpoData.payBill(8001L, 1002L, 400, "201"))));
    }

    /**
     * 调用一个反写，打印返回值、参数中各订单的字段在调用前后的存储值，以及记录到的分摊调用
     */
    @SafeVarargs
    private static void call(String name, Function<List<Map<String, Object>>, Map<String, Object>> writeBack, String fields,
                             Map<String, Object>... params) {
        Map<Object, String> before = new LinkedHashMap<>();
        for (Map<String, Object> param : params) {
            before.put(param.get("mainbillid"), stored((Long) param.get("mainbillid"), fields));
        }
        StringBuilder line = new StringBuilder(name).append(' ').append(writeBack.apply(Arrays.asList(params)));
        before.forEach((orderId, values) -> line.append(" | order ").append(orderId).append(": ").append(values)
                .append(" -> ").append(stored((Long) orderId, fields)));
        System.out.println(line);
        for (Map<String, Object> allocation : RecPayWriteBackHelper.getCalls()) {
            System.out.println("    allocation " + allocation);
        }
        RecPayWriteBackHelper.getCalls().clear();
    }

    private static String stored(long orderId, String fields) {
        DynamicObject bill = ScpoData.load(orderId);
        StringBuilder values = new StringBuilder();
        for (String field : fields.split(",")) {
            values.append(field).append('=').append(DataStore.read(bill, field)).append(' ');
        }
        return values.toString().trim();
    }
}
