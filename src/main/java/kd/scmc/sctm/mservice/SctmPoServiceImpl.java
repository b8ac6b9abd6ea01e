package kd.scmc.sctm.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 委外采购订单查询服务实现
 */
public class SctmPoServiceImpl {

    /**
     * 查询委外采购订单的超额付款参数及金额
     *
     * @param billEntryIds key：委外采购订单ID；value：物料明细分录ID集合，为空时取全部分录
     * @return List<Map<String, Object>> 每张查到的订单一个Map，查不到时为空列表
     */
    public List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> billEntryIds) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        if (billEntryIds == null || billEntryIds.isEmpty()) {
            return result;
        }
        QFilter[] qFilters = {new QFilter("id", "in", billEntryIds.keySet())};
        DynamicObject[] bills = BusinessDataServiceHelper.load("sctm_scpo",
                "id,billno,isallowoverpay,settlecurrency,receivesupplier,invoicesupplier,createtime,billentry.entrysettleorg,billentry.amountandtax",
                qFilters);
        for (DynamicObject bill : bills) {
            Long billId = (Long) bill.getPkValue();
            Set<Long> entryIds = billEntryIds.get(billId);
            List<Map<String, Object>> entryInfo = new ArrayList<>(10);
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                if (entryIds == null || entryIds.isEmpty() || entryIds.contains(entry.getPkValue())) {
                    Map<String, Object> entryMap = new HashMap<>(4);
                    entryMap.put("settleorg", getPkValue(entry.getDynamicObject("entrysettleorg")));
                    entryMap.put("amountandtax", entry.getBigDecimal("amountandtax"));
                    entryInfo.add(entryMap);
                }
            }
            Map<String, Object> billInfo = new HashMap<>(16);
            billInfo.put("billid", billId);
            billInfo.put("billno", bill.getString("billno"));
            billInfo.put("isallowoverpay", bill.getBoolean("isallowoverpay"));
            billInfo.put("settlecurrency", getPkValue(bill.getDynamicObject("settlecurrency")));
            billInfo.put("receivesupplier", getPkValue(bill.getDynamicObject("receivesupplier")));
            billInfo.put("invoicesupplier", getPkValue(bill.getDynamicObject("invoicesupplier")));
            billInfo.put("createtime", bill.get("createtime"));
            billInfo.put("entryinfo", entryInfo);
            result.add(billInfo);
        }
        return result;
    }

    /**
     * 引用数据的ID，未引用时为 null
     */
    private Long getPkValue(DynamicObject dynamicObject) {
        return dynamicObject == null ? null : (Long) dynamicObject.getPkValue();
    }
}
