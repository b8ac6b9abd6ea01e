package kd.scmc.sctm.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;

/**
 * 示例与测试数据：向替身数据库放入宿主数据库中的委外采购订单、引用数据及付款单
 */
public class ScpoData {
    public static final Long ORG = 100L;
    public static final Long SUPPLIER = 300L;
    public static final Long INVOICE_SUPPLIER = 301L;
    public static final Long MATERIAL = 500L;
    public static final Long PCS = 600L;
    public static final Long BOX = 601L;

    /**
     * 数据行：主键及成对的属性名、属性值
     */
    public static DynamicObject row(String entity, Object id, Object... values) {
        DynamicObject row = new DynamicObject(entity);
        row.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    /**
     * 订单 id：价税合计 1000，已付 200，已预付 100；物料明细 id*10+1、id*10+2（价税合计 600、400，单位箱，基本单位个，
     * 1 个 = 0.1 箱）；付款计划 id*10+5（预付，付款金额 500，已付 100，已关联 50）；付款单 id*10+9 已预付 700
     */
    public static void saveOrder(long id) {
        DynamicObject org = row("bos_org", ORG);
        DynamicObject material = row("bd_material", MATERIAL, "masterid", row("bd_material", MATERIAL));
        DynamicObject bill = row("sctm_scpo", id, "billno", "SCPO-" + id, "supplier", row("bd_supplier", SUPPLIER),
                "totalallamount", amount(1000), "paidallamount", amount(200), "paidpreallamount", amount(100),
                "isallowoverpay", Boolean.FALSE, "settlecurrency", row("bd_currency", 1L),
                "receivesupplier", row("bd_supplier", SUPPLIER), "invoicesupplier", row("bd_supplier", INVOICE_SUPPLIER),
                "createtime", new GregorianCalendar(2026, 11, 1, 10, 30).getTime());
        for (int seq = 1; seq <= 2; seq++) {
            int baseQty = seq == 1 ? 600 : 400;
            bill.getDynamicObjectCollection("billentry").add(row("billentry", id * 10 + seq, "seq", seq,
                    "entrysettleorg", org, "material", material, "materialmasterid", material,
                    "unit", row("bd_measureunits", BOX), "baseunit", row("bd_measureunits", PCS),
                    "qty", amount(baseQty / 10), "baseqty", amount(baseQty), "amountandtax", amount(baseQty),
                    "payableamount", amount(0), "payablebaseqty", amount(0), "payablepriceqty", amount(0)));
        }
        bill.getDynamicObjectCollection("billentry_pay").add(row("billentry_pay", id * 10 + 5, "seq", 1,
                "payamount", amount(500), "paidamount", amount(100), "joinpayamount", amount(50), "isprepay", Boolean.TRUE));
        DynamicObject payBill = row("cas_paybill", id * 10 + 9, "billno", "FK-" + (id * 10 + 9), "billstatus", "C",
                "bizdate", new GregorianCalendar(2026, 11, 5).getTime(), "payee", SUPPLIER);
        payBill.getDynamicObjectCollection("entry").add(row("entry", id * 100 + 9, "e_corebilltype", "sctm_scpo",
                "e_corebillid", id, "settleorg", org, "e_payableamt", amount(700), "e_refundamt", amount(0),
                "e_paymenttype", row("cas_paymenttype", 2L, "biztype", "202")));
        SaveServiceHelper.save(new DynamicObject[] {bill, payBill, row("bd_supplier", SUPPLIER, "masterid", SUPPLIER),
                row("bd_supplier", INVOICE_SUPPLIER, "masterid", INVOICE_SUPPLIER), row("bd_currency", 1L, "amtprecision", 2)});
        BillQuantityHelper.setConvRate(MATERIAL, PCS, BOX, new BigDecimal("0.1"));
    }

    public static BigDecimal amount(int value) {
        return BigDecimal.valueOf(value);
    }

    /**
     * 已保存的订单
     */
    public static DynamicObject load(long id) {
        return BusinessDataServiceHelper.load("sctm_scpo", "id", new QFilter[] {new QFilter("id", "=", id)})[0];
    }

    /**
     * 反写参数，结算组织为 ORG
     */
    public static Map<String, Object> param(long orderId, Long entryId, BigDecimal amount, BigDecimal baseQty) {
        Map<String, Object> param = new HashMap<>(8);
        param.put("mainbillentity", "sctm_scpo");
        param.put("mainbillid", orderId);
        param.put("mainbillentryid", entryId);
        param.put("settleorgid", ORG);
        param.put("amount", amount);
        param.put("baseqty", baseQty);
        return param;
    }

    /**
     * 待校验的付款单：每行一个应付金额及付款业务类型（"202" 为预付）
     */
    public static Map<String, Object> payBill(long id, long orderId, Object... amountAndBizType) {
        List<Map<String, Object>> entry = new ArrayList<>();
        for (int i = 0; i < amountAndBizType.length; i += 2) {
            Map<String, Object> row = new HashMap<>(8);
            row.put("e_corebilltype", "sctm_scpo");
            row.put("e_corebillid", orderId);
            row.put("settleorg", ORG);
            row.put("e_payableamt", amount((Integer) amountAndBizType[i]));
            row.put("e_refundamt", BigDecimal.ZERO);
            row.put("e_paymenttype_biztype", amountAndBizType[i + 1]);
            entry.add(row);
        }
        Map<String, Object> payBill = new HashMap<>(4);
        payBill.put("id", id);
        payBill.put("billno", "FK-" + id);
        payBill.put("payee", SUPPLIER);
        payBill.put("entry", entry);
        return payBill;
    }
}
