/*
 * Checks payments against subcontract purchase orders (entity sctm_scpo) for overpayment, through
 * two public entry points that share only the system parameter check and the prepay type code.
 * verifyPayPrePayAmount sums negated refund amounts per order, loads the order's prepay pay
 * entries through queryPo, and lets compareAmount return the first rule that is broken.
 * payBillOverPayValService groups pay bill rows by settle org, order and payee into CoreBillInfo
 * objects, then runs a chain of private steps that each read and change the same map. The steps
 * fill order totals, add amounts already paid, flag totals above the order's amount-and-tax, clear
 * flags that fall within tolerance, and repeat the check on prepay amounts plus amounts locked by
 * payables. Failed groups become error texts keyed by pay bill id.
 */
package kd.scmc.sctm.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.mpscmm.msbd.common.utils.DateUtils;

/**
 * 委外采购订单财务校验服务
 * */
public class SctmPoFiValidateService {
    private static final Log log = LogFactory.getLog(SctmPoFiValidateService.class);

    /**
     * Shared tracking logger; each public method passes its whole input, serialized as JSON, to
     * startInfo before any check is made.
     */
    private static final TrackLogService trackLog = new TrackLogService(SctmPoFiValidateService.class, "sctm");

    /**
     * Payment business type code that marks a prepayment. It is compared by string equality with
     * paymentBizType, e_paymenttype_biztype and the grouped paymenttype column, so a value of
     * another class, such as an Integer, never matches.
     */
    private static final String PAYTYPE_PREPAY = "202";

    // 校验付款单生效时耗用的预付金额
    public Map<String, String> verifyPayPrePayAmount(List<Map<String, Object>> paramList) {
        trackLog.startInfo(SerializationUtils.toJsonString(paramList));
        // The result always carries both keys. Code 0 with an empty message means pass, and code 1
        // with errorInfo set means failure; every early return keeps the default 0.
        Map<String, String> result = new HashMap<String, String>(3);
        result.put("code", "0");
        result.put("errorInfo", "");

        if (paramList == null || paramList.isEmpty()) {
            return result;
        }
        // 未开启超额付款控制时不校验
        if (!getEnablePaymentCoreBillAmtCtrl()) {
            return result;
        }
        // payEntryIdSet collects the order pay entry ids to look up. refundPoAndAmount holds, per
        // order id, the sum of the negated refund amounts from all matching rows.
        Set<Long> payEntryIdSet = new HashSet<>(10);
        Map<Long, BigDecimal> refundPoAndAmount = new HashMap<>(10);
        // 仅保留委外采购订单预付场景的数据
        for (Map<String, Object> param : paramList) {
            if (param == null || param.isEmpty()) {
                continue;
            }

            // A row counts only when the source type and core type are both sctm_scpo and the
            // payment biz type equals the prepay code; each test uses equals, so values of another
            // class are dropped silently.
            Object sourceBillType = param.get("sourceBillType");
            if (sourceBillType == null || !"sctm_scpo".equals(sourceBillType)) {
                continue;
            }
            Object paymentBizType = param.get("paymentBizType");
            if (paymentBizType == null || !PAYTYPE_PREPAY.equals(paymentBizType)) {
                continue;
            }
            Object coreBillType = param.get("coreBillType");
            if (coreBillType == null || !"sctm_scpo".equals(coreBillType)) {
                continue;
            }

            // Rows missing the order id, the order pay entry id or the refund amount are skipped.
            // The ids are later cast to Long, so they must arrive as Long values or the cast
            // throws ClassCastException.
            Object coreBillId = param.get("coreBillId");
            Object coreBillEntryId = param.get("coreBillEntryId");
            Object refundAmt = param.get("refundAmt");

            if (coreBillId == null || coreBillEntryId == null || refundAmt == null) {
                continue;
            }

            BigDecimal billSumrefundAmt = refundPoAndAmount.get(coreBillId) == null ? BigDecimal.ZERO
                    : refundPoAndAmount.get(coreBillId);

            // Amounts that are not BigDecimal are parsed from their toString form, so an Integer
            // 100 becomes 100, while a non-numeric string throws NumberFormatException.
            BigDecimal refundAmtDecimal =
                    refundAmt instanceof BigDecimal ? (BigDecimal)refundAmt : new BigDecimal(refundAmt.toString());

            // Example: two rows for order 7 with refunds 100 and 50 leave -150 under key 7.
            // compareAmount adds this negative sum to the amount already joined.
            billSumrefundAmt = billSumrefundAmt.add(refundAmtDecimal.negate());// 退款金额取反后累加

            refundPoAndAmount.put((Long)coreBillId, billSumrefundAmt);

            payEntryIdSet.add((Long)coreBillEntryId);
        }
        // Both collections are filled in the same step, so they are empty together, which means no
        // row matched.
        if (payEntryIdSet.isEmpty() || refundPoAndAmount.isEmpty()) {
            return result;
        }
        // 查询付款单关联的委外采购订单场景的付款分录关联的采购单及付款金额
        Map<Long, Map<String, Object>> poInfoMap = queryPo(payEntryIdSet, "sctm_scpo");
        // queryPo reads only entries flagged as prepay, so ids of other entries yield no rows. An
        // empty answer is reported as missing order data rather than treated as a pass.
        if (poInfoMap.isEmpty()) {
            String msg = ResManager.loadKDString("委外采购订单的数据已不存在，请检查。",
                "SctmPoFiValidateService_0", "scmc-sctm-mservice");
            result.put("code", "1");
            result.put("errorInfo", msg);
            return result;
        }

        // compareAmount returns the message of the first broken rule, or null; null and blank both
        // leave code 0.
        String errormsg = compareAmount(refundPoAndAmount, poInfoMap);
        if (StringUtils.isNotBlank(errormsg)) {
            result.put("code", "1");
            result.put("errorInfo", errormsg);
        }
        return result;
    }

    // 查询采购单信息
    private Map<Long, Map<String, Object>> queryPo(Set<Long> payEntryIdSet, String scpoEntity) {
        // Maps order id to an info map holding isallowoverpay and payentryinfo. payentryinfo is
        // keyed by pay entry id and holds prepayamount and joinpayamount. The dataset has one row
        // per matching pay entry, so several rows can share an order id.
        Map<Long, Map<String, Object>> result = new HashMap<>(10);

        // 查询付款行
        QFilter poPayEntryIdFilter = new QFilter("billentry_pay.id", "in", payEntryIdSet);
        // Both filters apply together: only pay entries that are in the given id set and flagged
        // isprepay are read.
        QFilter isPrePayFilter = new QFilter("billentry_pay.isprepay", "=", Boolean.TRUE);

        // try-with-resources closes the DataSet once the loop ends or throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), scpoEntity,
                "id,isallowoverpay,billentry_pay.id as payentryid , billentry_pay.payamount as prepayamount, billentry_pay.joinpayamount as joinpayamount",
                new QFilter[] {isPrePayFilter, poPayEntryIdFilter}, null)) {
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                Map<String, Object> poInfo = result.get(id);
                HashMap<Long, Map<String, BigDecimal>> payEntryInfos;

                // The first row of an order creates the info map and fixes isallowoverpay; later
                // rows reuse the stored payentryinfo map and only add entries to it.
                if (poInfo == null) {
                    poInfo = new HashMap<>(6);
                    poInfo.put("isallowoverpay", row.getBoolean("isallowoverpay"));
                    payEntryInfos = new HashMap<>();
                } else {
                    payEntryInfos = (HashMap<Long, Map<String, BigDecimal>>)poInfo.get("payentryinfo");
                }
                Map<String, BigDecimal> payEntryInfo = new HashMap<>(3);
                payEntryInfo.put("prepayamount", row.getBigDecimal("prepayamount"));
                payEntryInfo.put("joinpayamount", row.getBigDecimal("joinpayamount"));

                // A repeated pay entry id overwrites its earlier amounts.
                payEntryInfos.put(row.getLong("payentryid"), payEntryInfo);
                poInfo.put("payentryinfo", payEntryInfos);

                result.put(id, poInfo);
            }

        }

        return result;
    }

    // 关联付款金额已超过付款分录金额
    private String compareAmount(Map<Long, BigDecimal> refundPoAndAmount, Map<Long, Map<String, Object>> poInfoMap) {
        // Walks each order found by queryPo. Orders whose isallowoverpay is Boolean true are
        // skipped; a null or non-Boolean flag means the order is checked.
        for (Map.Entry<Long, Map<String, Object>> poInfoEntry : poInfoMap.entrySet()) {
            Long poId = poInfoEntry.getKey();
            Map<String, Object> poInfo = poInfoEntry.getValue();
            Object isallowoverpay = poInfo.get("isallowoverpay");
            if (isallowoverpay instanceof Boolean && ((Boolean)isallowoverpay).booleanValue()) {
                continue;
            }
            // The sums cover only the prepay entries that queryPo returned for this order, which
            // are the entries named in the input.
            BigDecimal sumJoinPayAmount = BigDecimal.ZERO;
            BigDecimal sumPayAmount = BigDecimal.ZERO;

            Map<Long, Map<String, BigDecimal>> payentryinfo =
                (Map<Long, Map<String, BigDecimal>>)poInfo.get("payentryinfo");
            if (payentryinfo != null && !payentryinfo.isEmpty()) {
                for (Map.Entry<Long, Map<String, BigDecimal>> entry : payentryinfo.entrySet()) {
                    Map<String, BigDecimal> onePayEntry = entry.getValue();

                    BigDecimal prepayamount = onePayEntry.get("prepayamount");
                    BigDecimal joinpayamount = onePayEntry.get("joinpayamount");

                    // For each entry, a negative joined amount, or a joined amount above the
                    // entry's pay amount, ends the whole check at once with its message, and later
                    // orders are not examined.
                    if (joinpayamount.compareTo(BigDecimal.ZERO) < 0) {
                        String msg = ResManager.loadKDString(
                            "收款单关联的付款单反写委外采购订单数据异常：关联付款金额小于零，不允许取消退款退票。",
                            "SctmPoFiValidateService_1", "scmc-sctm-mservice");
                        return msg;
                    }
                    if (prepayamount.compareTo(joinpayamount) < 0) {
                        String msg = ResManager.loadKDString(
                            "收款单关联的付款单反写委外采购订单数据异常：关联付款金额大于付款金额，不允许取消退款退票。",
                            "SctmPoFiValidateService_3", "scmc-sctm-mservice");
                        return msg;
                    }
                    sumJoinPayAmount = sumJoinPayAmount.add(joinpayamount);
                    sumPayAmount = sumPayAmount.add(prepayamount);
                }
            }
            // 关联付款金额大于付款金额
            BigDecimal sumRefundAmt =
                refundPoAndAmount.get(poId) == null ? BigDecimal.ZERO : refundPoAndAmount.get(poId);
            // Example: an entry with payamount 1000 and joined 900, plus refunds summing to -150,
            // gives -150 + 900 = 750. That is not above 1000, so the order passes. A joined amount
            // of 1100 would already fail at the entry check above.
            BigDecimal result = sumRefundAmt.add(sumJoinPayAmount);
            if (result.compareTo(sumPayAmount) > 0) {
                String msg = ResManager.loadKDString(
                    "收款单关联的付款单反写委外采购订单数据异常：关联付款金额大于付款金额，不允许取消退款退票。",
                    "SctmPoFiValidateService_3", "scmc-sctm-mservice");
                return msg;
            }
        }
        // null means every checked order passed.
        return null;
    }

    /**
     * Returns pay bill id mapped to error text; an empty map means every pay bill passed. Each
     * step changes or reassigns the same coreBillIdInfoMap, so the order of calls matters. Totals
     * and attributes from filterCoreBillInfo must exist before paid amounts, the first overpay
     * check and tolerance. The second pass needs the amounts locked by payables.
     */
    public Map<Long, String> payBillOverPayValService(List<Map<String, Object>> params) {
        trackLog.startInfo(SerializationUtils.toJsonString(params));
        // Map<付款单ID，错误信息>
        Map<Long, String> result = new HashMap<>(10);
        // The check runs unless the parameter reads as Boolean false. The parameter is read before
        // the input is inspected.
        if (!getEnablePaymentCoreBillAmtCtrl()) {
            return result;
        }
        if (params == null || params.isEmpty()) {
            return result;
        }
        // 过滤残缺数据
        List<Map<String, Object>> payBills = getValidPayBills(params);
        if (payBills.isEmpty()) {
            return result;
        }
        // 付款单按组织+委外采购订单+供方 分组汇总付款金额
        Map<Long, Set<Long>> queryScPoIds = new HashMap<>(10);
        // Groups are keyed settleorg_orderid_payee. queryScPoIds receives each order id as a key,
        // which drives the order query below.
        Map<String, CoreBillInfo> coreBillIdInfoMap = getCoreBillDemAndAmount(payBills, queryScPoIds);
        if (coreBillIdInfoMap.isEmpty()) {
            return result;
        }
        // 查询委外采购订单的超额付款参数及金额
        SctmPoServiceImpl queryService = new SctmPoServiceImpl();
        // Each returned map is read for billid, isallowoverpay, settlecurrency, receivesupplier,
        // invoicesupplier, createtime, billno and entryinfo rows carrying settleorg and
        // amountandtax.
        List<Map<String, Object>> queryScPoInfo = queryService.queryOverPayParamAndAmount(queryScPoIds);
        if (queryScPoInfo == null || queryScPoInfo.isEmpty()) {
            return result;
        }
        // 只保留不允许超额付款的采购订单
        coreBillIdInfoMap = filterCoreBillInfo(coreBillIdInfoMap, queryScPoInfo);
        if (coreBillIdInfoMap.isEmpty()) {
            return result;
        }
        // 添加供应商主数据ID和币别精度
        Map<Long, Long> supplierMasterIdMap = new HashMap<>(10);
        Map<Long, Integer> currencyPrecisionMap = new HashMap<>(10);
        // Both maps are filled in place and passed on to each processTolerance call.
        addSupplierMasterIdAndCurrencyPrecision(coreBillIdInfoMap, supplierMasterIdMap, currencyPrecisionMap);

        // 加当前采购单关联的所有付款单已付款金额信息
        coreBillIdInfoMap = addCoreBillPaidAmount(coreBillIdInfoMap);

        // 先判断总额
        log.info("判断总额是否超额");
        // Paid amounts added just above leave out the bills under validation, because those
        // amounts already sit in currentAmount and currentPrePayAmount. This first pass compares
        // paid plus current amount with the order total and sets each group's success flag.
        coreBillIdInfoMap = filterOverPayCoreInfo(coreBillIdInfoMap, false);
        // 再处理这些超额的单据是否在容差范围之内
        coreBillIdInfoMap = processTolerance(coreBillIdInfoMap, supplierMasterIdMap, currencyPrecisionMap, false);
        // 构造错误信息
        result = buildErrorMsg(coreBillIdInfoMap);
        // 剔除已报错的付款单及无当前预付金额的订单
        filterNeedApLockedAmtValid(coreBillIdInfoMap, result);
        // result was replaced by the first error map, which is safe because it was still empty.
        // The filtering step before this line works in place. It removes reported pay bills from
        // every group, and drops groups that failed, lost all their bills, or carry no current
        // prepay amount. The second pass therefore covers only prepayments of bills that are still
        // passing.
        if (coreBillIdInfoMap == null || coreBillIdInfoMap.isEmpty()) {
            return result;
        }
        // 添加应付锁定的预付款额
        coreBillIdInfoMap = addPoInfoApLockedAmt(coreBillIdInfoMap);
        // The locked amounts come from the fi/ap service per order, and the map may be re-keyed by
        // invoice supplier. Groups with no matching locked amount keep zero and are dropped here.
        coreBillIdInfoMap = filterApLockedAmtIsZero(coreBillIdInfoMap);
        if (coreBillIdInfoMap.isEmpty()) {
            return result;
        }

        // 再校验总额加上预付款可能会超额
        log.info("判断预付总额是否超额");
        // Second pass: already paid prepay plus locked amount plus current prepay amount, compared
        // against the order total.
        coreBillIdInfoMap = filterOverPayCoreInfo(coreBillIdInfoMap, true);
        // 再处理这些超额的单据是否在容差范围之内
        coreBillIdInfoMap = processTolerance(coreBillIdInfoMap, supplierMasterIdMap, currencyPrecisionMap, true);
        // 构造错误信息
        result.putAll(buildErrorMsg(coreBillIdInfoMap));
        // The putAll adds the second-pass errors. A pay bill already in result cannot come back
        // here, because it was removed from every group before the second pass.
        return result;
    }

    /**
     * Removes in place each group whose locked amount is null or zero and returns the same map;
     * null or empty input comes back unchanged.
     */
    private Map<String, CoreBillInfo> filterApLockedAmtIsZero(Map<String, CoreBillInfo> coreBillIdInfoMap) {
        if (coreBillIdInfoMap == null || coreBillIdInfoMap.isEmpty()) {
            return coreBillIdInfoMap;
        }
        Iterator<Map.Entry<String, CoreBillInfo>> iterator = coreBillIdInfoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            CoreBillInfo billInfo = iterator.next().getValue();
            BigDecimal apLockedAmt = billInfo.getApLockedAmt();
            if (apLockedAmt == null || apLockedAmt.compareTo(BigDecimal.ZERO) == 0) {
                iterator.remove();
            }

        }

        return coreBillIdInfoMap;
    }

    /**
     * 剔除已报错的付款单，以及校验未通过或无当前预付金额的订单
     */
    private Map<String, CoreBillInfo> filterNeedApLockedAmtValid(Map<String, CoreBillInfo> coreBillIdInfoMap,
        Map<Long, String> result) {

        if (coreBillIdInfoMap.isEmpty()) {
            return coreBillIdInfoMap;
        }
        Iterator<Map.Entry<String, CoreBillInfo>> iterator = coreBillIdInfoMap.entrySet().iterator();
        // result is only read. Its key set is a live view, and each listed id is removed from
        // every group's own map, which also changes what getPayBillIds returns for that group.
        Set<Long> errorPayBillIds = result.keySet();
        while (iterator.hasNext()) {
            Map.Entry<String, CoreBillInfo> next = iterator.next();
            CoreBillInfo coreBillInfo = next.getValue();
            Map<Long, String> payBillIdAndBillNoMap = coreBillInfo.getPayBillIdAndBillNoMap();

            errorPayBillIds.forEach(errorPayBillId -> {
                payBillIdAndBillNoMap.remove(errorPayBillId);
            });
            // 当前付款单预付金额
            BigDecimal currentPrePayAmount = coreBillInfo.getCurrentPrePayAmount();
            // 当前预付金额为空或为0的先剔除，减少后续应付查询
            if (!coreBillInfo.getSuccess() || payBillIdAndBillNoMap.isEmpty() || currentPrePayAmount == null
                || currentPrePayAmount.compareTo(BigDecimal.ZERO) == 0) {
                // Example: a group with current prepay 0, or whose only pay bill was reported in
                // the first pass, is removed here and never reaches the payables query.
                iterator.remove();
            }
        }

        return coreBillIdInfoMap;
    }

    /*
     * 查询预付款额
     */
    private Map<String, CoreBillInfo> addPoInfoApLockedAmt(Map<String, CoreBillInfo> poInfoMap) {

        // Order ids are collected from every group, so an order that appears under several keys is
        // listed once per key.
        List<Long> poIds = new ArrayList<>(10);
        poInfoMap.values().forEach(po -> poIds.add(po.getCoreBillId()));
        if (poIds.isEmpty()) {
            return poInfoMap;
        }
        // The service receives a map from entity name to order ids, and its answer is cast to a
        // map from key text to locked amount.
        Map<String, List<Long>> param = new HashMap<>(10);
        param.put("sctm_scpo", poIds);
        Map<String, BigDecimal> results = (Map<String, BigDecimal>)DispatchServiceHelper.invokeBizService("fi", "ap",
            "CoreBillLockedAmtQueryService", "queryFinApLockedAmt", new Object[] {param});

        // On a null or empty answer the map keeps its keys and every group keeps the default
        // locked amount of zero, so filterApLockedAmtIsZero then removes all of them.
        if (results == null || results.isEmpty()) {
            return poInfoMap;
        }
        // 按 结算组织 + 委外采购订单 + 财务供应商 重新分组
        convertByDem(poInfoMap);

        // 将应付返回的key转换为 结算组织_委外采购订单_供应商
        results = format(results);
        // key: settleorg_POid_supplier
        for (Map.Entry<String, BigDecimal> apLockEntry : results.entrySet()) {

            // The group map is now keyed with the invoice supplier, so an AP amount attaches only
            // when its supplier part equals a group's invoice supplier id. AP keys with no group
            // are ignored, and a null amount is stored as zero.
            String entryKey = apLockEntry.getKey();
            BigDecimal apLockedAmt = apLockEntry.getValue() == null ? BigDecimal.ZERO : apLockEntry.getValue();
            CoreBillInfo coreBillInfo = poInfoMap.get(entryKey);
            if (coreBillInfo == null) {
                continue;
            }
            coreBillInfo.setApLockedAmt(apLockedAmt);

        }

        return poInfoMap;
    }

    /**
     * 将应付返回结果的key（委外采购订单id_结算组织_供应商）转换为 结算组织_委外采购订单id_供应商
     */
    private Map<String, BigDecimal> format(Map<String, BigDecimal> apResult) {
        // Example: the AP key 123_45_67 (order 123, settle org 45, supplier 67) becomes 45_123_67,
        // the layout that getValidDemKey builds.
        Map<String, BigDecimal> result = new HashMap<>(apResult.size());

        if (apResult == null || apResult.isEmpty()) {
            return result;
        }
        // key: POid_settleorg_supplier
        for (Map.Entry<String, BigDecimal> entry : apResult.entrySet()) {
            String entryKey = entry.getKey();
            if (entry == null) {
                continue;
            }
            // key 拆分：POid,结算组织,供方
            String[] strAry = entryKey.split("_");
            // Keys that do not split into exactly three parts are skipped. A part that is not a
            // number makes Long.parseLong throw NumberFormatException.
            if (strAry.length != 3) {
                continue;
            }
            Long coreBillId = Long.parseLong(strAry[0]);
            Long orgId = Long.parseLong(strAry[1]);
            Long supplierId = Long.parseLong(strAry[2]);
            result.put(getValidDemKey(orgId, coreBillId, supplierId), entry.getValue());
        }
        return result;
    }

    /**
     * 按 结算组织 + 委外采购订单 + 财务供应商 重新分组
     */
    private void convertByDem(Map<String, CoreBillInfo> poInfoMap) {
        // Rebuilds the map with keys made of settle org, order id and invoice supplier instead of
        // the payee used so far. If two groups produce the same key, the one put later replaces
        // the other.
        Map<String, CoreBillInfo> result = new HashMap<>(10);
        for (CoreBillInfo poBillInfo : poInfoMap.values()) {
            Long coreInvoiceSupplierId = poBillInfo.getCoreInvoiceSupplierId();
            Long coreBillId = poBillInfo.getCoreBillId();
            Long coreBillSettleOrgId = poBillInfo.getCoreBillSettleOrgId();
            result.put(getValidDemKey(coreBillSettleOrgId, coreBillId, coreInvoiceSupplierId), poBillInfo);
        }
        // clear followed by putAll keeps the caller's map instance, which later steps go on using.
        poInfoMap.clear();
        poInfoMap.putAll(result);
    }

    /**
     * 构造错误信息
     */
    private Map<Long, String> buildErrorMsg(Map<String, CoreBillInfo> coreBillIdInfoMap) {
        // Only groups with success false contribute. Each pay bill id in such a group gets the
        // message with its own bill number and the order number. A pay bill under several failed
        // groups keeps the text of the last group visited.
        Map<Long, String> result = new HashMap<>(10);
        for (CoreBillInfo coreBillInfo : coreBillIdInfoMap.values()) {
            if (coreBillInfo.getSuccess()) {
                continue;
            }
            Map<Long, String> map = coreBillInfo.getPayBillIdAndBillNoMap();
            for (Map.Entry<Long, String> entry : map.entrySet()) {
                result.put(entry.getKey(), String.format(
                    ResManager.loadKDString(
                        "单据编号%1$s，按委外采购订单查询的付款单累计付款金额超过委外采购订单%2$s的价税合计，操作失败，请检查。",
                        "SctmPoFiValidateService_4", "scmc-sctm-mservice"),
                    entry.getValue(), coreBillInfo.getCoreBillNo()));
            }

        }
        return result;

    }

    /**
     * 处理容差
     */
    private Map<String, CoreBillInfo> processTolerance(Map<String, CoreBillInfo> coreBillIdInfoMap,
        Map<Long, Long> supplierMasterIdMap, Map<Long, Integer> currencyPrecisionMap, boolean isCheckApLockedAmt) {
        // overToleranceId gathers the keys that stay failed. Only groups flagged as failed by
        // filterOverPayCoreInfo are sent to the tolerance service.
        Set<String> overToleranceId = new HashSet<>(16);
        List<Map<String, Object>> params = new ArrayList<>(16);
        Iterator<Map.Entry<String, CoreBillInfo>> iterator = coreBillIdInfoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CoreBillInfo> next = iterator.next();
            CoreBillInfo coreBillInfo = next.getValue();
            if (coreBillInfo.getSuccess()) {
                continue;
            }
            String key = next.getKey();
            BigDecimal paidPrePayAmount =
                coreBillInfo.getPaidPrePayAmount() == null ? BigDecimal.ZERO : coreBillInfo.getPaidPrePayAmount();
            BigDecimal paidAmount;
            BigDecimal currentAmount;
            // The control value depends on the pass. In the prepay pass it is locked amount + paid
            // prepay + current prepay; otherwise it is paid + current amount. Example: locked 200,
            // paid prepay 300 and current prepay 600 give 1100 against a total of 1000.
            if (isCheckApLockedAmt) {
                paidAmount = coreBillInfo.getApLockedAmt();
                paidAmount = paidAmount.add(paidPrePayAmount);
                currentAmount = coreBillInfo.getCurrentPrePayAmount();
            } else {
                paidAmount = coreBillInfo.getPaidAmount();
                currentAmount = coreBillInfo.getCurrentAmount();
            }

            BigDecimal coreTotalAllAmount = coreBillInfo.getCoreTotalAllAmount();
            // 提取容差所需要的参数
            Map<String, Object> param = new HashMap<>(10);
            // pk carries the group key, so the service's answers can be mapped back to groups.
            param.put("pk", key);
            // The master id of the receiving supplier is sent; it is null if that supplier was not
            // loaded.
            param.put("bd_supplier", supplierMasterIdMap.get(coreBillInfo.getCoreBillReceiveSupplierId()));
            param.put("controlvalue", paidAmount.add(currentAmount));
            param.put("contrastvalue", coreTotalAllAmount);
            param.put("bd_currency", coreBillInfo.getCoreBillSettleCurrency());
            // Precision falls back to 10 when the currency was not loaded by
            // addSupplierMasterIdAndCurrencyPrecision.
            Integer precision = currencyPrecisionMap.get(coreBillInfo.getCoreBillSettleCurrency()) == null ? 10
                : currencyPrecisionMap.get(coreBillInfo.getCoreBillSettleCurrency());
            param.put("precision", precision);
            param.put("bos_org", coreBillInfo.getCoreBillSettleOrgId());
            params.add(param);

        }
        if (!params.isEmpty()) {
            log.info("容差传参：" + SerializationUtils.toJsonString(params));
            // The call names the payment bill entity, the order entity and the two amount fields
            // compared. It returns overpks for groups beyond tolerance and failtomatch for groups
            // it could not match.
            Map<String, Object> results =
                (Map<String, Object>)DispatchServiceHelper.invokeBizService("fi", "ap", "ToleranceMatchService",
                    "getAllResult", new Object[] {"cas_paybill", "sctm_scpo", "e_payableamt", "totalallamount",
                        params});
            log.info("容差返回值：" + SerializationUtils.toJsonString(results));
            List<String> overpks = (List<String>)results.get("overpks");
            List<String> failtomatch = (List<String>)results.get("failtomatch");
            if (overpks != null && !overpks.isEmpty()) {
                // 超出容差的
                overToleranceId.addAll(overpks);
            } // 容差匹配失败的按实际金额继续判断
            // Keys in failtomatch are looked up in this map, so they must be pk values that were
            // sent. A group counts as over only when the amount strictly exceeds the total, so
            // 1000 against 1000 passes.
            if (failtomatch != null && !failtomatch.isEmpty()) {
                for (String failMatch : failtomatch) {
                    CoreBillInfo coreBillInfo = coreBillIdInfoMap.get(failMatch);
                    BigDecimal paidAmount;
                    BigDecimal currentAmount;
                    if (isCheckApLockedAmt) {
                        paidAmount = coreBillInfo.getApLockedAmt();
                        currentAmount = coreBillInfo.getCurrentPrePayAmount();
                        paidAmount = paidAmount.add(coreBillInfo.getPaidPrePayAmount());
                    } else {
                        paidAmount = coreBillInfo.getPaidAmount();
                        currentAmount = coreBillInfo.getCurrentAmount();
                    }

                    BigDecimal coreTotalAllAmount = coreBillInfo.getCoreTotalAllAmount() == null ? BigDecimal.ZERO
                        : coreBillInfo.getCoreTotalAllAmount();
                    // 计算总数
                    if ((paidAmount.add(currentAmount)).compareTo(coreTotalAllAmount) > 0) {
                        overToleranceId.add(failMatch);
                    }
                }
            }

        }

        // 超过容差范围内的数据标识为失败
        for (Map.Entry<String, CoreBillInfo> entry : coreBillIdInfoMap.entrySet()) {
            String entryKey = entry.getKey();
            CoreBillInfo coreBillInfo = entry.getValue();
            if (coreBillInfo.getSuccess()) {
                continue;
            }
            if (overToleranceId.contains(entryKey)) {
                coreBillInfo.setSuccess(Boolean.FALSE);
            } else {
                coreBillInfo.setSuccess(Boolean.TRUE);
            }

        }
        return coreBillIdInfoMap;
    }

    /**
     * 添加采购供应商和币别精度
     */
    private void addSupplierMasterIdAndCurrencyPrecision(Map<String, CoreBillInfo> coreBillIdInfoMap,
        Map<Long, Long> supplierMasterIdMap, Map<Long, Integer> currencyPrecisionMap) {
        // Both the receiving and the invoice supplier ids are loaded; null ids from groups go into
        // the sets as well.
        Set<Long> supplierIds = new HashSet<>(10);
        Set<Long> currencyIds = new HashSet<>(10);
        coreBillIdInfoMap.values().forEach(coreBillInfo -> {
            supplierIds.add(coreBillInfo.getCoreBillReceiveSupplierId());
            supplierIds.add(coreBillInfo.getCoreInvoiceSupplierId());
            currencyIds.add(coreBillInfo.getCoreBillSettleCurrency());
        });
        // loadFromCache returns records keyed by primary key. Only id with masterid, or id with
        // amtprecision, are read from them.
        Map<Object, DynamicObject> supplierDB = BusinessDataServiceHelper.loadFromCache("bd_supplier", "id,masterid",
            new QFilter[] {new QFilter("id", "in", supplierIds)});
        Map<Object, DynamicObject> currencyDB = BusinessDataServiceHelper.loadFromCache("bd_currency",
            "id,amtprecision", new QFilter[] {new QFilter("id", "in", currencyIds)});
        if (supplierDB != null && !supplierDB.isEmpty()) {
            supplierDB.values()
                .forEach(supplier -> supplierMasterIdMap.put(supplier.getLong("id"), supplier.getLong("masterid")));
        }

        if (currencyDB != null && !currencyDB.isEmpty()) {
            currencyDB.values().forEach(
                currency -> currencyPrecisionMap.put(currency.getLong("id"), currency.getInt("amtprecision")));
        }

    }

    /**
     * 判断总额是否超出价税合计
     */
    private Map<String, CoreBillInfo> filterOverPayCoreInfo(Map<String, CoreBillInfo> coreBillIdInfoMap,
        boolean isCheckApLockedAmt) {
        // Each call overwrites the flag of every group, so the second pass resets the results of
        // the first; every amount treats null as zero.
        Iterator<Map.Entry<String, CoreBillInfo>> iterator = coreBillIdInfoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CoreBillInfo> next = iterator.next();
            CoreBillInfo coreBillInfo = next.getValue();
            BigDecimal paidAmount = coreBillInfo.getPaidAmount() == null ? BigDecimal.ZERO : coreBillInfo.getPaidAmount();
            BigDecimal paidPrePayAmount =
                coreBillInfo.getPaidPrePayAmount() == null ? BigDecimal.ZERO : coreBillInfo.getPaidPrePayAmount();
            // 当前付款金额
            BigDecimal currentAmount =
                coreBillInfo.getCurrentAmount() == null ? BigDecimal.ZERO : coreBillInfo.getCurrentAmount();
            // 价税合计
            BigDecimal coreTotalAllAmount =
                coreBillInfo.getCoreTotalAllAmount() == null ? BigDecimal.ZERO : coreBillInfo.getCoreTotalAllAmount();
            // 预付款额
            BigDecimal apLockedAmt =
                coreBillInfo.getApLockedAmt() == null ? BigDecimal.ZERO : coreBillInfo.getApLockedAmt();
            // 当前付款单预付金额
            BigDecimal currentPrePayAmt = coreBillInfo.getCurrentPrePayAmount() == null ? BigDecimal.ZERO
                : coreBillInfo.getCurrentPrePayAmount();

            // 计算总额
            if (!isCheckApLockedAmt && (paidAmount.add(currentAmount)).compareTo(coreTotalAllAmount) <= 0) {
                // Example for the first pass: paid 700 plus current 300 equals the total of 1000
                // and passes, since only a strictly greater sum fails; a current amount of 301
                // would fail.
                coreBillInfo.setSuccess(Boolean.TRUE);
            } else if (isCheckApLockedAmt && (paidPrePayAmount.add(apLockedAmt.add(currentPrePayAmt)))
                .compareTo(coreTotalAllAmount) <= 0) {
                // 计算预付总额：已付预付金额+当前付款单预付金额+应付预付款金额<=价税合计
                coreBillInfo.setSuccess(Boolean.TRUE);
            } else {
                // Failure here is provisional, because processTolerance may still switch it to
                // success.
                coreBillInfo.setSuccess(Boolean.FALSE);
            }
        }
        return coreBillIdInfoMap;
    }

    /**
     * 汇总获取每个订单下的已付金额和预付金额
     */
    private Map<String, CoreBillInfo> addCoreBillPaidAmount(Map<String, CoreBillInfo> coreBillIdInfoMap) {
        // Two sums are kept per group key: everything paid by other bills, and the part of it paid
        // as prepayment.
        Map<String, BigDecimal> paidAmountMap = new HashMap<>(10);
        Map<String, BigDecimal> paidPrePayAmountMap = new HashMap<>(10);
        List<QFilter> filters = getQueryPayBillFilter(coreBillIdInfoMap);
        // Empty filters mean there is no order id, so the paid amounts keep their defaults of
        // zero.
        if (filters.isEmpty()) {
            return coreBillIdInfoMap;
        }
        List<String> queryFields = getQueryPayBillField();
        String selectStr = String.join(",", queryFields);
        Set<Long> currentPayBillIdSet = new HashSet<>(10);
        // Ids of all bills under validation. getPayBillIds returns a view, so this reflects each
        // group's map at this moment.
        coreBillIdInfoMap.values().forEach(info -> currentPayBillIdSet.addAll(info.getPayBillIds()));
        // The query reads one row per pay bill entry, with the fields from getQueryPayBillField
        // and the filters from getQueryPayBillFilter.
        try (DataSet payBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_paybill",
            selectStr, filters.toArray(new QFilter[0]), null)) {
            // 按付款单、核心单据、结算组织、收款方汇总付款金额
            DataSet sumPaidAmount = payBillDataSet
                .groupBy(new String[] {"corebillid", "settleorg", "payee", "id", "paymenttype", "billstatus"})
                .sum("e_payableamt-e_refundamt", "paidamount").finish()
                .select("id,billstatus,paymenttype,corebillid,settleorg,payee,paidamount");
            // The grouping also includes bill id, payment type and status. Each row is therefore
            // one bill's net amount (payable minus refund) per order, settle org, payee and
            // payment type.
            for (Row row : sumPaidAmount) {
                Long id = row.getLong("id");
                // 跳过当前校验的付款单
                if (currentPayBillIdSet.contains(id)) {
                    continue;
                }
                Long coreBillId = row.getLong("corebillid");
                Long settleOrgId = row.getLong("settleorg");
                String paymenttype = row.getString("paymenttype");
                String billstatus = row.getString("billstatus");
                Long payee = row.getLong("payee");
                BigDecimal paidamount = row.getBigDecimal("paidamount");

                // Keys use the payee, the same layout as getCoreBillDemAndAmount, so these sums
                // line up with the current groups until convertByDem re-keys them later.
                String validDemKey = getValidDemKey(settleOrgId, coreBillId, payee);
                BigDecimal amt = paidAmountMap.get(validDemKey) == null ? paidamount
                    : paidAmountMap.get(validDemKey).add(paidamount);

                paidAmountMap.put(validDemKey, amt);

                // 预付类型且状态不为D、I的计入已付预付金额
                if (paymenttype != null && PAYTYPE_PREPAY.equals(paymenttype) && billstatus != null
                    && !"D".equals(billstatus) && !"I".equals(billstatus)) {
                    // Prepay sums include only bills of the prepay type whose status is neither D
                    // nor I; a null type or status leaves the row out. Example: bills of 400
                    // (prepay, another status) and 300 (another type) give paid 700 and paid
                    // prepay 400.
                    BigDecimal prePayAmt = paidPrePayAmountMap.get(validDemKey) == null ? paidamount
                        : paidPrePayAmountMap.get(validDemKey).add(paidamount);
                    paidPrePayAmountMap.put(validDemKey, prePayAmt);
                }
            }
        }

        // 计算返回
        for (Map.Entry<String, CoreBillInfo> entry : coreBillIdInfoMap.entrySet()) {
            String demKey = entry.getKey();
            CoreBillInfo coreBillInfo = entry.getValue();
            // Groups without any other bill get zero for both amounts, overwriting any value set
            // earlier.
            BigDecimal paidAmount = paidAmountMap.get(demKey) == null ? BigDecimal.ZERO : paidAmountMap.get(demKey);
            BigDecimal paidPrePayAmount =
                paidPrePayAmountMap.get(demKey) == null ? BigDecimal.ZERO : paidPrePayAmountMap.get(demKey);
            coreBillInfo.setPaidAmount(paidAmount);
            coreBillInfo.setPaidPrePayAmount(paidPrePayAmount);
        }

        return coreBillIdInfoMap;

    }

    /**
     * 查询付款单过滤
     */
    private List<QFilter> getQueryPayBillFilter(Map<String, CoreBillInfo> coreBillIdInfoMap) {
        // Filters: the order id is among the groups' orders, and the status is not F, G, H or A.
        // When some group has a create time, the business date must also fall on or after the
        // start of the earliest such day.
        List<QFilter> filters = new ArrayList<>(10);
        Set<Long> coreBillIdSet = new HashSet<>(10);
        coreBillIdInfoMap.values().forEach(info -> coreBillIdSet.add(info.getCoreBillId()));
        if (coreBillIdSet.isEmpty()) {
            return filters;
        }
        // 取最早的时间
        Date earliestCoreBillCreateTime = getEarliestCreateTime(coreBillIdInfoMap);
        filters.add(new QFilter("entry.e_corebillid", "in", coreBillIdSet));
        // 排除指定状态的付款单
        filters.add(new QFilter("billstatus", "not in", new String[] {"F", "G", "H", "A"}));
        if (earliestCoreBillCreateTime != null) {
            // 只查询委外采购订单创建之后的付款
            filters.add(new QFilter("bizdate", ">=", DateUtils.getStartOfDay(earliestCoreBillCreateTime)));
        }

        return filters;
    }

    /**
     * 获取所有委外采购订单中最早的日期（精确到天）
     */
    private Date getEarliestCreateTime(Map<String, CoreBillInfo> poBillInfoMap) {
        // Null create times are ignored. If all are null, null comes back and no date filter is
        // added.
        Date earliestCreateTime = null;
        if (poBillInfoMap == null || poBillInfoMap.isEmpty()) {
            return earliestCreateTime;
        }
        for (CoreBillInfo coreBillInfo : poBillInfoMap.values()) {
            Date coreBillCreateTime = coreBillInfo.getCoreBillCreateTime();
            if (coreBillCreateTime == null) {
                continue;
            }
            if (earliestCreateTime == null) {
                earliestCreateTime = coreBillCreateTime;
                continue;
            }
            if (coreBillCreateTime.before(earliestCreateTime)) {
                earliestCreateTime = coreBillCreateTime;
            }
        }
        if (earliestCreateTime != null) {
            // Calendar uses the default time zone, so the time is cut back to local midnight;
            // 15:30 on a day becomes 00:00 of that day.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(earliestCreateTime);
            // 设置小时、分钟、秒为0
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            earliestCreateTime = calendar.getTime();
        }
        return earliestCreateTime;
    }

    /**
     * 查询付款单必要字段
     */
    private List<String> getQueryPayBillField() {
        // The aliases here are the column names used by groupBy, sum and the row reads in
        // addCoreBillPaidAmount, so renaming one means changing both places.
        List<String> keys = new ArrayList<>(10);
        keys.add("entry.e_corebillid as corebillid");
        keys.add("entry.settleorg as settleorg");
        keys.add("entry.e_payableamt as e_payableamt");
        keys.add("entry.e_refundamt as e_refundamt");
        keys.add("id");
        keys.add("billstatus");
        keys.add("entry.e_paymenttype.biztype as paymenttype");
        keys.add("payee");
        return keys;
    }

    /**
     * 根据付款单组装组织+核心单据ID+付款方 为一个元组有序的KEY，组装对应的付款金额，计算一个元组分组对应的Map
     * 顺带记录需要查询的采购单key=采购单id，value=空集合
     */
    private Map<String, CoreBillInfo> getCoreBillDemAndAmount(List<Map<String, Object>> payBills,
        Map<Long, Set<Long>> queryScPoIds) {
        // Map<结算组织_采购单id_供方id分组，采购单信息>
        Map<String, CoreBillInfo> coreBillDemAndPayAmountMap = new HashMap<>(10);
        // Each pay bill must hold id, payee and billno as Long, Long and String, and its entry
        // rows as a list of maps; other types fail the casts.
        for (Map<String, Object> payBill : payBills) {
            if (payBill == null) {
                continue;
            }
            Long payBillId = (Long)payBill.get("id");
            Long payee = (Long)payBill.get("payee");
            String payBillNo = (String)payBill.get("billno");
            List<Map<String, Object>> payBillEntry = (List<Map<String, Object>>)payBill.get("entry");
            if (payBillEntry == null || payBillEntry.isEmpty()) {
                continue;
            }

            for (Map<String, Object> payBillRow : payBillEntry) {

                // Only rows whose core bill type is sctm_scpo and whose order id is nonzero count.
                // getValidPayBills checked only the id.
                String coreBillEntity = (String)payBillRow.get("e_corebilltype");
                if (coreBillEntity == null || !"sctm_scpo".equals(coreBillEntity)) {
                    continue;
                }
                Long coreBillId = (Long)payBillRow.get("e_corebillid");
                if (coreBillId == null || coreBillId == 0) {
                    continue;
                }
                BigDecimal payableAmt = (BigDecimal)payBillRow.get("e_payableamt");
                BigDecimal refundAmt = (BigDecimal)payBillRow.get("e_refundamt");
                // A missing or non-String biz type becomes empty text, so that row counts as
                // non-prepay.
                String paymenttypeBiztype = payBillRow.get("e_paymenttype_biztype") instanceof String
                    ? (String)payBillRow.get("e_paymenttype_biztype") : "";
                Long settleOrgId = 0L;
                Object settleorg = payBillRow.get("settleorg");
                // settleorg may arrive as a loaded record, whose primary key is used, or as a Long
                // id. Rows with no settle org, or with a null payable or refund amount, are
                // skipped.
                if (settleorg != null) {
                    settleOrgId = settleorg instanceof DynamicObject ? (Long)((DynamicObject)settleorg).getPkValue()
                        : (Long)settleorg;
                }

                if (payableAmt == null || refundAmt == null || settleOrgId == 0) {
                    continue;
                }
                String validDemKey = getValidDemKey(settleOrgId, coreBillId, payee);
                CoreBillInfo coreBillInfo = coreBillDemAndPayAmountMap.get(validDemKey);
                // The first row for a key creates the group with its bill. Later rows add their
                // bill to the map, where a repeated bill id just overwrites its number.
                if (coreBillInfo == null) {
                    coreBillInfo = new CoreBillInfo(payBillId, payBillNo);
                } else {
                    coreBillInfo.getPayBillIdAndBillNoMap().put(payBillId, payBillNo);
                }
                // 累加当前付款金额
                BigDecimal currentAmount =
                    coreBillInfo.getCurrentAmount() == null ? BigDecimal.ZERO : coreBillInfo.getCurrentAmount();
                // Example: rows of 1000 with refund 0 and 500 with refund 100 under one key give
                // currentAmount 1400. If only the second row is a prepay row, currentPrePayAmount
                // becomes 400.
                BigDecimal amount = payableAmt.subtract(refundAmt);
                coreBillInfo.setCurrentAmount(currentAmount.add(amount));
                boolean isPrePay = PAYTYPE_PREPAY.equals(paymenttypeBiztype);
                BigDecimal currentPrePayAmount = BigDecimal.ZERO;
                if (isPrePay) {
                    currentPrePayAmount =
                        coreBillInfo.getCurrentPrePayAmount() == null ? BigDecimal.ZERO : coreBillInfo.getCurrentPrePayAmount();
                    currentPrePayAmount = currentPrePayAmount.add(amount);
                    coreBillInfo.setCurrentPrePayAmount(currentPrePayAmount);
                }
                if (coreBillInfo.getCoreBillId() == null) {
                    coreBillInfo.setCoreBillId(coreBillId);
                }

                // The group is stored again under its key, and each order id is then put in
                // queryScPoIds with a new empty set, replacing any earlier set for the same id.
                coreBillDemAndPayAmountMap.put(validDemKey, coreBillInfo);
                // 用于后边获取价税合计
                queryScPoIds.put(coreBillId, new HashSet<>(1));
            }
        }
        return coreBillDemAndPayAmountMap;
    }

    /**
     * 过滤出要校验中的单据，有采购订单关联信息的
     */
    private List<Map<String, Object>> getValidPayBills(List<Map<String, Object>> params) {
        // Keeps a bill when its payee is nonzero and at least one entry row has a nonzero order
        // id. The core bill type is checked later, in getCoreBillDemAndAmount.
        List<Map<String, Object>> payBills = new ArrayList<>(10);
        for (Map<String, Object> param : params) {
            if (param == null || param.isEmpty()) {
                continue;
            }
            Long payee = (Long)param.get("payee");
            if (payee == null || payee == 0) {
                continue;
            }
            boolean hasCoreBillInfo = false;
            List<Map<String, Object>> payBillEntry = (List<Map<String, Object>>)param.get("entry");
            if (payBillEntry == null || payBillEntry.isEmpty()) {
                continue;
            }
            for (Map<String, Object> payBillRow : payBillEntry) {
                Long coreBillId = (Long)payBillRow.get("e_corebillid");
                if (coreBillId == null || coreBillId == 0) {
                    continue;
                }
                hasCoreBillInfo = true;
                break;
            }
            if (hasCoreBillInfo) {
                payBills.add(param);
            }
        }
        return payBills;
    }

    /**
     * Matches queried orders to groups by settleorg_orderid_receivesupplier, so a group built from
     * a payee matches only when the payee equals the order's receiving supplier id. Besides
     * dropping orders that allow overpay, it fills the total, number, create time, currency,
     * suppliers and settle org of each kept group, which every later step reads.
     */
    private Map<String, CoreBillInfo> filterCoreBillInfo(Map<String, CoreBillInfo> coreBillInfoMap,
        List<Map<String, Object>> queryScPoInfo) {
        // 记录要查询的采购单key键集合：组织_采购单id_收款供应商
        Set<String> poDemKeySet = new HashSet<>(10);

        for (Map<String, Object> poInfo : queryScPoInfo) {
            // isallowoverpay, settlecurrency, entryinfo
            Boolean isallowoverpay = (Boolean)poInfo.get("isallowoverpay");
            Long corePoId = (Long)poInfo.get("billid");// 采购单ID

            Long settleCurrency = (Long)poInfo.get("settlecurrency");
            Long corePoReceivesupplier = poInfo.get("receivesupplier") == null ? 0L : (Long)poInfo.get("receivesupplier");
            Long poInvoiceSupplier = poInfo.get("invoicesupplier") == null ? 0L : (Long)poInfo.get("invoicesupplier");
            List<Map<String, Object>> entryinfoList = (List<Map<String, Object>>)poInfo.get("entryinfo");
            if (entryinfoList == null || entryinfoList.isEmpty()) {
                continue;
            }
            Date createtime = (Date)poInfo.get("createtime");
            String coreBillNo = (String)poInfo.get("billno");

            for (Map<String, Object> entry : entryinfoList) {
                // settleorg amountandtax
                Long settleOrg = entry.get("settleorg") == null ? 0L : (Long)entry.get("settleorg");
                BigDecimal amountandtax = entry.get("amountandtax") == null ? BigDecimal.ZERO
                    : (BigDecimal)entry.get("amountandtax");
                // Every key seen is recorded, including those of orders that allow overpay, so
                // retainCoreBillInfo keeps only groups that matched some queried order row.
                String validDemKey = getValidDemKey(settleOrg, corePoId, corePoReceivesupplier);
                poDemKeySet.add(validDemKey);
                // 允许超额付款的订单不校验
                if (isallowoverpay) {
                    coreBillInfoMap.remove(validDemKey);
                    continue;
                }

                CoreBillInfo coreBillInfo = coreBillInfoMap.get(validDemKey);
                if (coreBillInfo != null) {
                    BigDecimal coreTotalAllAmount =
                        coreBillInfo.getCoreTotalAllAmount() == null ? BigDecimal.ZERO : coreBillInfo.getCoreTotalAllAmount();
                    // Entry rows sharing a key are summed; two rows of one order in the same
                    // settle org with 600 and 400 give a total of 1000. The other attributes come
                    // from the first matching row only.
                    coreBillInfo.setCoreTotalAllAmount(coreTotalAllAmount.add(amountandtax));

                    if (coreBillInfo.getCoreBillNo() == null) {
                        coreBillInfo.setCoreBillNo(coreBillNo);
                    }
                    if (coreBillInfo.getCoreBillCreateTime() == null) {
                        coreBillInfo.setCoreBillCreateTime(createtime);
                    }
                    if (coreBillInfo.getCoreBillSettleCurrency() == null) {
                        coreBillInfo.setCoreBillSettleCurrency(settleCurrency);
                    }
                    if (coreBillInfo.getCoreBillReceiveSupplierId() == null) {
                        coreBillInfo.setCoreBillReceiveSupplierId(corePoReceivesupplier);
                    }
                    if (coreBillInfo.getCoreInvoiceSupplierId() == null) {
                        coreBillInfo.setCoreInvoiceSupplierId(poInvoiceSupplier);
                    }
                    if (coreBillInfo.getCoreBillSettleOrgId() == null) {
                        coreBillInfo.setCoreBillSettleOrgId(settleOrg);
                    }
                }

            }
        }
        if (poDemKeySet.isEmpty() || coreBillInfoMap.isEmpty()) {
            return coreBillInfoMap;
        }
        // 删除不属于委外采购订单的付款单
        coreBillInfoMap = retainCoreBillInfo(poDemKeySet, coreBillInfoMap);
        return coreBillInfoMap;
    }

    /**
     * 删除非委外采购订单的付款单
     */
    private Map<String, CoreBillInfo> retainCoreBillInfo(Set<String> poDemKeySet,
        Map<String, CoreBillInfo> coreBillInfoMap) {
        // Removes in place every group whose key is not in poDemKeySet, and returns the same map.
        Iterator<Map.Entry<String, CoreBillInfo>> iterator = coreBillInfoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            String coreDemKey = iterator.next().getKey();
            if (!poDemKeySet.contains(coreDemKey)) {
                iterator.remove();
            }
        }
        return coreBillInfoMap;
    }

    /**
     * Example: settle org 100, order 200 and supplier 300 give 100_200_300; a null in any part
     * returns null instead.
     */
    private String getValidDemKey(Long settleOrgId, Long billId, Long receivesupplierId) {
        if (settleOrgId == null || billId == null || receivesupplierId == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(settleOrgId).append('_').append(billId).append('_').append(receivesupplierId);
        return sb.toString();
    }

    // 获取委外订单超额付款控制参数
    private Boolean getEnablePaymentCoreBillAmtCtrl() {
        // Defaults to true, so control stays on unless the parameter value is a Boolean false.
        Boolean isCheckOverPay = Boolean.TRUE;
        Object billParameter =
            SystemParamServiceHelper.getBillParameter("sctm_scpo", "paymentcorebillamtctrl");
        if (billParameter instanceof Boolean) {
            isCheckOverPay = (Boolean)billParameter;
        }
        return isCheckOverPay;
    }

    /**
     * 采购单信息
     */
    static class CoreBillInfo {
        /**
         * Holds one group's state across the steps of payBillOverPayValService. isSuccess starts
         * true and is rewritten by filterOverPayCoreInfo and processTolerance.
         */
        private Boolean isSuccess = Boolean.TRUE;
        // 付款单ID与单据编号
        private Map<Long, String> payBillIdAndBillNoMap = new HashMap<>(10);
        // 当前付款金额，从付款单中获取
        private BigDecimal currentAmount = BigDecimal.ZERO;
        // 当前预付金额，从付款单中获取
        private BigDecimal currentPrePayAmount = BigDecimal.ZERO;
        // 已付款金额，从数据库中查询当前采购订单所有付款单分组获取
        private BigDecimal paidAmount = BigDecimal.ZERO;
        // 已付预付金额，从数据库中查询当前采购订单所有付款单分组获取
        private BigDecimal paidPrePayAmount = BigDecimal.ZERO;
        /**
         * Order id, set from the first row of the group while it is still null.
         */
        private Long coreBillId;
        private Long coreBillSettleOrgId;
        // 收款供应商
        private Long coreBillReceiveSupplierId;
        // 财务供应商
        private Long coreInvoiceSupplierId;
        private String coreBillNo;
        private Long coreBillSettleCurrency;
        /**
         * Sum of amountandtax over the order's entry rows that share this group's key, filled by
         * filterCoreBillInfo.
         */
        private BigDecimal coreTotalAllAmount = BigDecimal.ZERO;
        // 委外采购订单创建日期
        private Date coreBillCreateTime;
        // 应付累计预付款
        private BigDecimal apLockedAmt = BigDecimal.ZERO;

        /**
         * Every group starts with the pay bill whose row created it.
         */
        public CoreBillInfo(Long payBillId, String payBillNo) {
            this.payBillIdAndBillNoMap.put(payBillId, payBillNo);
        }

        public Map<Long, String> getPayBillIdAndBillNoMap() {
            return payBillIdAndBillNoMap;
        }

        public void setPayBillIdAndBillNoMap(Map<Long, String> payBillIdAndBillNoMap) {
            this.payBillIdAndBillNoMap = payBillIdAndBillNoMap;
        }

        /**
         * Returns the map's live key set, so removals made through the map show here as well.
         */
        public Set<Long> getPayBillIds() {
            return this.payBillIdAndBillNoMap.keySet();
        }

        public Long getCoreBillSettleCurrency() {
            return coreBillSettleCurrency;
        }

        public void setCoreBillSettleCurrency(Long coreBillSettleCurrency) {
            this.coreBillSettleCurrency = coreBillSettleCurrency;
        }

        public BigDecimal getApLockedAmt() {
            return apLockedAmt;
        }

        public void setApLockedAmt(BigDecimal apLockedAmt) {
            this.apLockedAmt = apLockedAmt;
        }

        public Boolean getSuccess() {
            return isSuccess;
        }

        public void setSuccess(Boolean success) {
            isSuccess = success;
        }

        public Date getCoreBillCreateTime() {
            return coreBillCreateTime;
        }

        public void setCoreBillCreateTime(Date coreBillCreateTime) {
            this.coreBillCreateTime = coreBillCreateTime;
        }

        public Long getCoreBillReceiveSupplierId() {
            return coreBillReceiveSupplierId;
        }

        public void setCoreBillReceiveSupplierId(Long coreBillReceiveSupplierId) {
            this.coreBillReceiveSupplierId = coreBillReceiveSupplierId;
        }

        public BigDecimal getCurrentPrePayAmount() {
            return currentPrePayAmount;
        }

        public void setCurrentPrePayAmount(BigDecimal currentPrePayAmount) {
            this.currentPrePayAmount = currentPrePayAmount;
        }

        public BigDecimal getPaidPrePayAmount() {
            return paidPrePayAmount;
        }

        public void setPaidPrePayAmount(BigDecimal paidPrePayAmount) {
            this.paidPrePayAmount = paidPrePayAmount;
        }

        public Long getCoreInvoiceSupplierId() {
            return coreInvoiceSupplierId;
        }

        public void setCoreInvoiceSupplierId(Long coreInvoiceSupplierId) {
            this.coreInvoiceSupplierId = coreInvoiceSupplierId;
        }

        public BigDecimal getCurrentAmount() {
            return currentAmount;
        }

        public void setCurrentAmount(BigDecimal currentAmount) {
            this.currentAmount = currentAmount;
        }

        public BigDecimal getPaidAmount() {
            return paidAmount;
        }

        public void setPaidAmount(BigDecimal paidAmount) {
            this.paidAmount = paidAmount;
        }

        public Long getCoreBillId() {
            return coreBillId;
        }

        public void setCoreBillId(Long coreBillId) {
            this.coreBillId = coreBillId;
        }

        public String getCoreBillNo() {
            return coreBillNo;
        }

        public void setCoreBillNo(String coreBillNo) {
            this.coreBillNo = coreBillNo;
        }

        public BigDecimal getCoreTotalAllAmount() {
            return coreTotalAllAmount;
        }

        public void setCoreTotalAllAmount(BigDecimal coreTotalAllAmount) {
            this.coreTotalAllAmount = coreTotalAllAmount;
        }

        public Long getCoreBillSettleOrgId() {
            return coreBillSettleOrgId;
        }

        public void setCoreBillSettleOrgId(Long coreBillSettleOrgId) {
            this.coreBillSettleOrgId = coreBillSettleOrgId;
        }
    }

}
