/*
 * Adds amounts and quantities sent by callers onto subcontract purchase orders (entity sctm_scpo)
 * and saves them. Each public entry point keeps the rows that name sctm_scpo and a main bill id,
 * and groups them by that id. A batch method then locks every order once and processes the ids in
 * chunks of at most 100. For each chunk an update method loads the orders, checks each row's
 * settlement org against the order, adds the row's value onto header, material-row or pay-plan-row
 * fields, and saves the changed orders together. Values that end below zero or above 1.2 times a
 * reference field only produce warnings. Four batch methods then pass rows marked
 * allocateWrittenBack, a key written into the caller's own row maps during the update, to
 * RecPayWriteBackHelper.
 */
package kd.scmc.sctm.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;
import kd.mpscmm.msbd.business.helper.RecPayWriteBackHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.scmc.sctm.mservice.api.SctmFiService;
import kd.scmc.sctm.mservice.helper.DealServiceParamHelper;
import kd.scmc.sctm.mservice.helper.LockHelper;

/**
 * 反写委外采购订单服务实现
 */
public class SctmFiServiceImpl implements SctmFiService {
    /**
     * Platform log for entry and exit traces, rows skipped by validation or by the org check, and
     * save errors. The warnings about written values do not go here; they go to trackLog.
     */
    private static final Log log = LogFactory.getLog(SctmFiServiceImpl.class);
    /**
     * Track log for the "sctm" area. It receives the per-chunk load/update summaries, the
     * lock-timeout and save errors, the allocation errors, and every range warning built by
     * trackLogWarnByBigDecimal.
     */
    private static final TrackLogService trackLog = new TrackLogService(SctmFiServiceImpl.class, "sctm");
    /**
     * Shared zero for the compareTo checks below. compareTo is used rather than equals so that
     * values such as 0 and 0.00 both count as zero and skip a row.
     */
    private static final BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * 反写值比对倍数
     */
    private static final BigDecimal MULTIPLE = BigDecimal.valueOf(1.2D);
    /**
     * 逗号分隔符
     */
    private static final char COMMA = ',';
    /**
     * 点分隔符
     */
    private static final char POINT = '.';
    /**
     * 查询单据的数量
     */
    private static final int MAX_BILL_COUNT = 100;
    /**
     * 接口参数Key（main bill entity）
     */
    private static final String KEY_MAINBILLENTITY = "mainbillentity";
    /**
     * 接口参数Key（main bill id）
     */
    private static final String KEY_MAINBILLID = "mainbillid";
    /**
     * 接口参数Key（main bill entry id）
     */
    private static final String KEY_MAINBILLENTRYID = "mainbillentryid";
    /**
     * 接口参数Key（结算组织 id）
     */
    private static final String KEY_SETTLEORGID = "settleorgid";
    /**
     * 接口参数Key（金额）
     */
    private static final String KEY_AMOUNT = "amount";
    /**
     * 接口参数Key（基本数量）
     */
    private static final String KEY_BASEQTY = "baseqty";
    /**
     * 回写后资源分摊标记字段key
     */
    private static final String KEY_ALLOCATE_WRITTEN_BACK = "allocateWrittenBack";
    /**
     * 成功
     */
    private static final String SUCCESS = "success";
    /**
     * 消息
     */
    private static final String MESSAGE = "message";
    /**
     * 接口参数为空
     */
    private final String ERROR_PARAM_ISNULL = ResManager.loadKDString("接口参数为空。", "SctmFiServiceImpl_0", "scmc-sctm-mservice", new Object[0]);
    /**
     * 接口参数核心单据ID（委外采购订单）为空
     */
    private final String ERROR_PARAM_MAINBILLID_ISNULL = ResManager.loadKDString("接口参数异常，核心单据ID（委外采购订单）为空。", "SctmFiServiceImpl_1", "scmc-sctm-mservice", new Object[0]);
    /**
     * 加锁超时
     */
    private final String ERROR_LOCK_TIMEOUT = ResManager.loadKDString("等待反写委外采购订单锁超时，请稍后重试。", "SctmFiServiceImpl_29", "scmc-sctm-mservice", new Object[0]);
    /**
     * 数据库不存在
     */
    private final String ERROR_MAINBILLID_DATABASE_NOT_EXIST = ResManager.loadKDString("接口参数中核心单据ID(委外采购订单)在数据库中不存在。", "SctmFiServiceImpl_2",
            "scmc-sctm-mservice", new Object[0]);

    /**
     * 反写委外采购订单-应付数量和金额
     *
     * @param param param的key包括：KEY_MAINBILLENTITY、KEY_MAINBILLID、KEY_MAINBILLENTRYID、KEY_SETTLEORGID、KEY_AMOUNT、KEY_BASEQTY
     * @return Map<String, Object>
     */
    @Override
    public Map<String, Object> WbApQtyAndAmount(List<Map<String, Object>> param) {
        // The whole parameter list is logged as given, before any filtering, so rows that are
        // later dropped still appear in this trace.
        log.info("scmc-sctm-SctmFiServiceImpl.WbApQtyAndAmount begin-> param: {}", param);
        // 校验param是否为空
        if (DealServiceParamHelper.isNullValue(param)) {
            log.info("param exception is null");
            // An input that isNullValue rejects ends here with a failure result carrying the
            // localized message. Nothing is locked, loaded or saved on this path.
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_ISNULL);
        }
        // 根据核心单据ID(委外采购订单)过滤、分组、组装
        Map<Long, List<Map<String, Object>>> billIDMap = buildParamBillMap(param);
        // Only the grouped map is passed on. This path sets no allocateWrittenBack flag and runs
        // no RecPay allocation afterwards, unlike four of the other five entry points.
        Map<String, Object> billResultMap = batchUpdateApQtyAndAmount(billIDMap);
        log.info("scmc-sctm-SctmFiServiceImpl.WbApQtyAndAmount end.");
        return billResultMap;
    }

    /**
     * 反写委外采购订单-已付金额。用于非付款计划
     *
     * @param param param的key包括：KEY_MAINBILLENTITY、KEY_MAINBILLID、KEY_SETTLEORGID、KEY_AMOUNT
     * @return Map<String, Object>
     */
    @Override
    public Map<String, Object> WbPayAmountOnly(List<Map<String, Object>> param) {
        // Same validate, group and dispatch sequence as the quantity-and-amount entry point. This
        // path writes only the header paid total, so rows do not need an entry id to be applied.
        log.info("scmc-sctm-SctmFiServiceImpl.WbPayAmountOnly begin-> param: {}", param);
        // 校验param是否为空
        if (DealServiceParamHelper.isNullValue(param)) {
            log.info("param exception is null");
            // An empty input fails at once. No lock is taken, so a caller can retry without
            // waiting.
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_ISNULL);
        }
        // 根据核心单据ID(委外采购订单)过滤、分组、组装
        Map<Long, List<Map<String, Object>>> billIDMap = buildParamBillMap(param);
        // param and billIDMap hold the same row map objects. A flag that the update writes into a
        // grouped row is therefore visible in the raw list that the batch method later filters for
        // allocation.
        Map<String, Object> billResultMap = batchUpdatePayAmountOnly(param, billIDMap);
        log.info("scmc-sctm-SctmFiServiceImpl.WbPayAmountOnly end.");
        return billResultMap;
    }

    /**
     * 反写委外采购订单-已关联付款金额。用于付款计划
     *
     * @param param param的key包括：KEY_MAINBILLENTITY、KEY_MAINBILLID、KEY_MAINBILLENTRYID、KEY_SETTLEORGID、KEY_AMOUNT
     * @return Map<String, Object>
     */
    @Override
    public Map<String, Object> WbPayPlanJoinAmountOnly(List<Map<String, Object>> param) {
        // Write-back of the linked payment amount on pay-plan rows only. The header paid totals
        // are left untouched here.
        log.info("scmc-sctm-SctmFiServiceImpl.WbPayPlanJoinAmountOnly begin-> param: {}", param);
        // 校验param是否为空
        if (DealServiceParamHelper.isNullValue(param)) {
            log.info("param exception is null");
            // An empty input fails before grouping, with the same message as the other entry
            // points.
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_ISNULL);
        }
        // 根据核心单据ID(委外采购订单)过滤、分组、组装
        Map<Long, List<Map<String, Object>>> billIDMap = buildParamBillMap(param);
        // The raw list is not passed on. Rows are not flagged on this path, and no allocation
        // follows it.
        Map<String, Object> billResultMap = batchUpdatePayPlanJoinAmountOnly(billIDMap);
        log.info("scmc-sctm-SctmFiServiceImpl.WbPayPlanJoinAmountOnly end.");
        return billResultMap;
    }

    /**
     * 反写委外采购订单-已预付金额。用于常规预付
     *
     * @param param param的key包括：KEY_MAINBILLENTITY、KEY_MAINBILLID、KEY_MAINBILLENTRYID、KEY_SETTLEORGID、KEY_AMOUNT
     * @return Map<String, Object>
     */
    @Override
    public Map<String, Object> WbPreAmount(List<Map<String, Object>> param) {
        // Prepayment path. Each accepted row raises both the header paid total and the header
        // prepaid total by its amount.
        log.info("scmc-sctm-SctmFiServiceImpl.WbPreAmount begin-> param: {}", param);
        // 校验param是否为空
        if (DealServiceParamHelper.isNullValue(param)) {
            log.info("param exception is null");
            // An empty input fails at once. No lock is taken.
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_ISNULL);
        }
        // 根据核心单据ID(委外采购订单)过滤、分组、组装
        Map<Long, List<Map<String, Object>>> billIDMap = buildParamBillMap(param);
        // The raw list is passed on so that the rows flagged during the update can be handed to
        // allocation with the prepay switch on.
        Map<String, Object> billResultMap = batchUpdatePreAmount(param, billIDMap);
        log.info("scmc-sctm-SctmFiServiceImpl.WbPreAmount end.");
        return billResultMap;
    }

    /**
     * 反写委外采购订单-已付款计划金额
     *
     * @param param param的key包括：KEY_MAINBILLENTITY、KEY_MAINBILLID、KEY_MAINBILLENTRYID、KEY_SETTLEORGID、KEY_AMOUNT
     * @return Map<String, Object>
     */
    @Override
    public Map<String, Object> WbPayPlanPayAmount(List<Map<String, Object>> param) {
        // Pay-plan payment path. Each accepted row raises the header paid and prepaid totals and
        // the matching pay-plan row's paid amount.
        log.info("scmc-sctm-SctmFiServiceImpl.WbPayPlanPayAmount begin-> param: {}", param);
        // 校验param是否为空
        if (DealServiceParamHelper.isNullValue(param)) {
            log.info("param exception is null");
            // An empty input fails before any lock is taken.
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_ISNULL);
        }
        // 根据核心单据ID(委外采购订单)过滤、分组、组装
        Map<Long, List<Map<String, Object>>> billIDMap = buildParamBillMap(param);
        // The raw list is passed on. Allocation then runs against the pay-plan entry with the
        // prepay switch on.
        Map<String, Object> billResultMap = batchUpdatePayPlanPayAmount(param, billIDMap);
        log.info("scmc-sctm-SctmFiServiceImpl.WbPayPlanPayAmount end.");
        return billResultMap;
    }

    /**
     * 反写委外采购订单-已付关联款计划金额
     *
     * @param param param的key包括：KEY_MAINBILLENTITY、KEY_MAINBILLID、KEY_MAINBILLENTRYID、KEY_SETTLEORGID、KEY_AMOUNT
     * @return Map<String, Object>
     */
    @Override
    public Map<String, Object> WbPayPlanJoinAmount(List<Map<String, Object>> param) {
        // The widest path. It adds the same amount to four fields: the header paid and prepaid
        // totals, and the pay-plan row's paid amount and linked payment amount.
        log.info("scmc-sctm-SctmFiServiceImpl.WbPayPlanJoinAmount begin-> param: {}", param);
        // 校验param是否为空
        if (DealServiceParamHelper.isNullValue(param)) {
            log.info("param exception is null");
            // An empty input fails at once, with the same message as the other entry points.
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_ISNULL);
        }
        // 根据核心单据ID(委外采购订单)过滤、分组、组装
        Map<Long, List<Map<String, Object>>> billIDMap = buildParamBillMap(param);
        // The raw list is kept for the allocation step, which follows a successful write-back just
        // as in the pay-plan payment path.
        Map<String, Object> billResultMap = batchUpdatePayPlanJoinAmount(param, billIDMap);
        log.info("scmc-sctm-SctmFiServiceImpl.WbPayPlanJoinAmount end.");
        return billResultMap;
    }

    /**
     * 核心单据ID(委外采购订单)过滤、分组、组装
     *
     * @param param 接口参数
     * @return Map<Long, List < Map < String, Object>>>  过滤、分组、组装
     */
    private Map<Long, List<Map<String, Object>>> buildParamBillMap(List<Map<String, Object>> param) {
        // Keeps rows whose mainbillentity equals "sctm_scpo" and whose mainbillid is present, then
        // groups them by that id; the order of rows inside each group follows the input. The row
        // maps are collected as they are, not copied, which is what lets later flags reach the
        // caller's list. mainbillid must hold a Long, otherwise the cast throws
        // ClassCastException. Example: rows for ids 7, 7 and 9, plus one row for another entity,
        // give {7: [row1, row2], 9: [row3]}.
        return param.stream().filter(map -> (map.get(KEY_MAINBILLID) != null) && "sctm_scpo".equals(map.get(KEY_MAINBILLENTITY)))
                .collect(Collectors.groupingBy(map -> (Long) map.get(KEY_MAINBILLID)));
    }

    /**
     * 批量反写应付数量和金额
     *
     * @param billIDMap 接口参数，按核心单据ID(委外采购订单)过滤分组
     * @return Map<String, Object>
     */
    private Map<String, Object> batchUpdateApQtyAndAmount(Map<Long, List<Map<String, Object>>> billIDMap) {
        // Every input row may have been dropped by the grouping, for example because it names
        // another entity. If isNullValue rejects the grouped map, the call ends here before any
        // lock is taken.
        if (DealServiceParamHelper.isNullValue(billIDMap)) {
            // 核心单据(委外采购订单)为空
            log.info("param exception mainbillid(sctm_scpo) is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_MAINBILLID_ISNULL);
        }
        // Property list for the load. The update reads and writes these properties: amounts and
        // quantities, the material and both units for the quantity conversion, seq for the warning
        // text, and entrysettleorg for the org check. A field the update starts to use belongs in
        // this list.
        StringBuilder selectField = new StringBuilder();
        selectField.append("id").append(COMMA)
                .append("billno").append(COMMA)
                .append("supplier").append(COMMA)
                .append("billentry").append(POINT).append("seq").append(COMMA)
                .append("billentry").append(POINT).append("material").append(COMMA)
                .append("billentry").append(POINT).append("materialmasterid").append(COMMA)
                .append("billentry").append(POINT).append("unit").append(COMMA)
                .append("billentry").append(POINT).append("baseunit").append(COMMA)
                .append("billentry").append(POINT).append("qty").append(COMMA)
                .append("billentry").append(POINT).append("baseqty").append(COMMA)
                .append("billentry").append(POINT).append("amountandtax").append(COMMA)
                .append("billentry").append(POINT).append("payablepriceqty").append(COMMA)
                .append("billentry").append(POINT).append("payablebaseqty").append(COMMA)
                .append("billentry").append(POINT).append("payableamount").append(COMMA)
                .append("billentry").append(POINT).append("entrysettleorg");
        // Key set of the grouping. It drives both the lock keys and the load filter, so each order
        // is locked and loaded once, however many rows name it.
        Set<Long> ids = billIDMap.keySet();
        int size = ids.size();
        List<String> keys = new ArrayList<>(size);
        for (Long id : ids) {
            // One lock key per order id. Every write-back path in this class uses the same
            // "wbscpo#" prefix, so two calls touching the same order wait for each other, whatever
            // figures they update.
            keys.add("wbscpo#" + String.valueOf(id));
        }
        // All locks are tried together, with a null second argument. If they cannot be obtained,
        // the else branch throws a lock-timeout KDException instead of returning a failure map.
        List<DLock> dLocks = LockHelper.createDLocks(keys);
        if (LockHelper.tryDLocks(dLocks, null)) {
            try {
                Map<String, Object> resultMap;
                // Up to 100 orders go through one load and one save. Above that, the ids are cut
                // into chunks of 100. Example: 250 ids give chunks of 100, 100 and 50, taken in
                // the key set's iteration order. All locks stay held until the last chunk is done.
                if (size <= MAX_BILL_COUNT) {
                    resultMap = updateApQtyAndAmount(billIDMap, selectField, ids);
                } else {
                    resultMap = new HashMap<>(4);
                    resultMap.put(SUCCESS, Boolean.TRUE);
                    StringBuilder msg = new StringBuilder();
                    List<Long> idList = new ArrayList<>(ids);
                    // The outer loop runs until every id has been placed in some chunk.
                    while (!idList.isEmpty()) {
                        Set<Long> subIds = new HashSet<>(MAX_BILL_COUNT);
                        // Fills one chunk by taking the head of the list until it holds 100 ids or
                        // the list is empty. remove(Object) drops that first occurrence; the ids
                        // do not repeat because they come from a key set.
                        while (!idList.isEmpty() && subIds.size() < MAX_BILL_COUNT) {
                            Long next = idList.get(0);
                            subIds.add(next);
                            idList.remove(next);
                        }
                        // Each chunk is loaded, updated and saved by its own call. A save
                        // exception is rethrown out of this loop at once, so later chunks are not
                        // processed and only the finally block runs.
                        Map<String, Object> subResultMap = updateApQtyAndAmount(billIDMap, selectField, subIds);
                        if (subResultMap != null) {
                            if (!(Boolean) subResultMap.get(SUCCESS)) {
                                // Messages of failed chunks are appended one after another with no
                                // separator between them. A chunk fails here when none of its
                                // orders exists.
                                msg.append(subResultMap.get(MESSAGE));
                            } else {
                                // resultMap starts as success. A failing chunk's result is not
                                // merged in. A successful chunk's keys overwrite earlier ones. If
                                // any chunk failed, the result turns to failure with the failed
                                // chunks' messages after the loop.
                                resultMap.putAll(subResultMap);
                            }
                        }
                    }
                    // Any failed chunk turns the whole result to failure, even when other chunks
                    // were saved.
                    if (msg.length() > 0) {
                        resultMap.put(SUCCESS, Boolean.FALSE);
                        resultMap.put(MESSAGE, msg.toString());
                    }
                }
                // The result is returned from inside the try, so the locks are released only after
                // the result map is complete.
                return resultMap;
            } finally {
                // Release happens in finally, so an exception from the load, the quantity
                // conversion or the save still frees every order lock taken above.
                LockHelper.unDLocks(dLocks);
            }
        } else {
            // The lock failure is recorded in the track log before the exception leaves the
            // service. No order has been read or changed at this point.
            trackLog.error(ERROR_LOCK_TIMEOUT);
            throw new KDException(ERROR_LOCK_TIMEOUT);
        }
    }

    /**
     * 更新应付数量和金额
     *
     * @param billIDMap   接口参数，按核心单据ID(委外采购订单)过滤分组
     * @param selectField 查询字段集合
     * @param ids         单据id
     * @return Map<String, Object>
     */
    private Map<String, Object> updateApQtyAndAmount(Map<Long, List<Map<String, Object>>> billIDMap, StringBuilder selectField, Set<Long> ids) {
        // Loads all orders of the chunk in one query. Ids with no stored order are simply absent
        // from the array.
        QFilter q = new QFilter("id", "in", ids);
        QFilter[] qFilters = {q};
        DynamicObject[] bills = BusinessDataServiceHelper.load("sctm_scpo", selectField.toString(), qFilters);
        // A chunk fails only when none of its orders exists. A chunk where some ids exist carries
        // on with those, and the missing ids show only by comparing the load summary with the
        // input.
        if (bills == null || bills.length == 0) {
            log.info("mainbillid(sctm_scpo) no exist in database :" + ids);
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_MAINBILLID_DATABASE_NOT_EXIST);
        } else {
            int length = bills.length;
            List<Map<String, Object>> loadBillDatas = new ArrayList<>(length);
            List<Map<String, Object>> updateBillDatas = new ArrayList<>(length);
            List<DynamicObject> updateList = new ArrayList<>(length);
            for (DynamicObject bill : bills) {
                // The primary key is taken as a Long so that it matches the Long keys of billIDMap
                // when this order's rows are looked up.
                Long id = (Long) bill.getPkValue();
                String billNo = bill.getString("billno");
                // loadBillDatas records every loaded order, changed or not, for the summary line
                // written after the loop.
                Map<String, Object> loadBillData = new HashMap<>(4);
                loadBillData.put("id", id);
                loadBillData.put("billno", billNo);
                loadBillDatas.add(loadBillData);
                List<Map<String, Object>> paramList = billIDMap.get(id);
                // An order with no rows in this chunk's grouping is loaded but left as it is.
                if (DealServiceParamHelper.isNullValue(paramList)) {
                    continue;
                }
                // isUpdate becomes true once any row changes this order. Only then is the order
                // saved and listed in the update summary.
                boolean isUpdate = false;
                for (Map<String, Object> paramMap : paramList) {
                    // Empty row maps are passed over silently. No log line is written for them.
                    if (DealServiceParamHelper.isNullValue(paramMap)) {
                        continue;
                    }
                    // 校验参数（分录ID、基本数量、金额）
                    if (DealServiceParamHelper.isNullValue(paramMap.get(KEY_MAINBILLENTRYID))) {
                        // mainbillentryid is required on this path, because amounts and quantities
                        // go onto one specific material row.
                        log.info("param validation failer, not update: " + KEY_MAINBILLENTRYID + " is null");
                        continue;
                    }
                    // The entry id must be a Long, otherwise the cast throws ClassCastException
                    // before any field of this order changes.
                    Long mainBillEntryID = (Long) paramMap.get(KEY_MAINBILLENTRYID);
                    BigDecimal baseQty = DealServiceParamHelper.getNotNullBigDecimal(paramMap.get(KEY_BASEQTY));
                    BigDecimal amount = DealServiceParamHelper.getNotNullBigDecimal(paramMap.get(KEY_AMOUNT));
                    // A row is dropped only when both the base quantity and the amount compare
                    // equal to zero. A row with just one of them zero still writes the other.
                    // Negative values are added as they are, so they lower the totals.
                    if ((ZERO.compareTo(baseQty) == 0) && (ZERO.compareTo(amount) == 0)) {
                        log.info("param validation failer, not update: " + KEY_BASEQTY + " and " + KEY_AMOUNT + " is 0");
                        continue;
                    }
                    // Searches the material rows for the one whose primary key equals
                    // mainbillentryid. A row id that is not on this order changes nothing and logs
                    // nothing.
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                    for (DynamicObject entry : entrys) {
                        Long entryID = (Long) entry.getPkValue();
                        if ((entryID != null) && entryID.equals(mainBillEntryID)) {
                            // 校验委外采购订单 结算组织是否相等相等反写
                            if (isWriteBack(paramMap, bill, mainBillEntryID)) {
                                // 反写 应付金额
                                if (ZERO.compareTo(amount) != 0) {
                                    BigDecimal oldPayableAmount = DealServiceParamHelper.getNotNullBigDecimal(entry.get("payableamount"));
                                    // Example: payableamount 800 plus an amount of 300 gives 1100.
                                    // With amountandtax at 1000, 1100 is under the 1200 limit, so
                                    // no warning is written. A further 200, giving 1300, would be
                                    // warned.
                                    entry.set("payableamount", oldPayableAmount.add(amount));
                                    // 应付金额: 应付金额 = 应付金额 + 金额(amount)
                                    trackLogWarnByBigDecimal(bill, entry, "payableamount",
                                            ResManager.loadKDString("物料明细.应付金额", "SctmFiServiceImpl_3", "scmc-sctm-mservice", new Object[0]),
                                            "amountandtax", ResManager.loadKDString("物料明细.价税合计", "SctmFiServiceImpl_4", "scmc-sctm-mservice", new Object[0]));
                                    // The amount part alone is enough to save the order, even if
                                    // the quantity part below is skipped.
                                    isUpdate = true;
                                }
                                // 反写 应付计价数量 应付基本数量
                                if (ZERO.compareTo(baseQty) != 0) {
                                    // The base quantity is the running total. The priced quantity
                                    // is derived from it below, never accumulated on its own.
                                    BigDecimal oldPayableBaseQty = DealServiceParamHelper.getNotNullBigDecimal(entry.get("payablebaseqty"));
                                    Long materialID = null;
                                    // The material master id comes from materialmasterid when that
                                    // property holds a loaded reference. Otherwise it comes from
                                    // material.masterid. If neither is a reference, materialID
                                    // stays null.
                                    if (entry.get("materialmasterid") instanceof DynamicObject) {
                                        materialID = (Long) entry.getDynamicObject("materialmasterid").getPkValue();
                                    } else if (entry.get("material") instanceof DynamicObject
                                            && entry.getDynamicObject("material").get("masterid") instanceof DynamicObject) {
                                        materialID = (Long) entry.getDynamicObject("material").getDynamicObject("masterid").getPkValue();
                                    }
                                    DynamicObject unit = entry.getDynamicObject("unit");
                                    DynamicObject baseUnit = entry.getDynamicObject("baseunit");
                                    // Quantities are written only when the material, the unit and
                                    // the base unit are all known. Otherwise neither quantity
                                    // field moves, though the amount above may already have been
                                    // added.
                                    if (!(materialID == null || unit == null || baseUnit == null)) {
                                        BigDecimal newPayableBaseQty = oldPayableBaseQty.add(baseQty);
                                        // The whole new base total is converted from the base unit
                                        // to the order unit, not just the increment.
                                        // payablepriceqty is therefore recomputed from
                                        // payablebaseqty on every call, and each rounding is done
                                        // on the full total.
                                        BigDecimal newPayableQty = BillQuantityHelper.getDesQtyConv(materialID, baseUnit, newPayableBaseQty, unit);
                                        entry.set("payablebaseqty", newPayableBaseQty);
                                        entry.set("payablepriceqty", newPayableQty);
                                        // 应付数量
                                        trackLogWarnByBigDecimal(bill, entry, "payablepriceqty",
                                                ResManager.loadKDString("物料明细.应付数量", "SctmFiServiceImpl_5", "scmc-sctm-mservice", new Object[0]),
                                                "qty", ResManager.loadKDString("物料明细.数量", "SctmFiServiceImpl_6", "scmc-sctm-mservice", new Object[0]));
                                        // 应付基本数量
                                        trackLogWarnByBigDecimal(bill, entry, "payablebaseqty",
                                                ResManager.loadKDString("物料明细.应付基本数量", "SctmFiServiceImpl_7", "scmc-sctm-mservice", new Object[0]),
                                                "baseqty", ResManager.loadKDString("物料明细.基本数量", "SctmFiServiceImpl_8", "scmc-sctm-mservice", new Object[0]));
                                        // Each quantity field is checked against its own
                                        // reference: payablepriceqty against qty, and
                                        // payablebaseqty against baseqty.
                                        isUpdate = true;
                                    }
                                }
                            } else {
                                // A row whose settlement org differs from the material row's org
                                // is logged in full and skipped. The other rows of the same order
                                // are still processed.
                                log.info("isWriteBack validation is failer,not update:" + paramMap);
                            }
                            // Stops at the first matching material row, whether or not the org
                            // check passed. Primary keys do not repeat within an order.
                            break;
                        }
                    }
                }

                if (isUpdate) {
                    // Each changed order is added once, after all of its rows have been applied,
                    // so several rows for one order lead to a single save of that order.
                    updateList.add(bill);
                    Map<String, Object> updateBillData = new HashMap<>(4);
                    updateBillData.put("id", id);
                    updateBillData.put("billno", billNo);
                    updateBillDatas.add(updateBillData);
                }
            }

            // One summary line per chunk lists the id and billno pairs of loaded and updated
            // orders. It is written before the save, so it is logged even when the save then
            // fails.
            trackLog.info("sctm_scpo(load) -> " + DealServiceParamHelper.serialization(loadBillDatas) + ";(update) -> " + DealServiceParamHelper.serialization(updateBillDatas));
            // All changed orders of the chunk are saved in one call. If no order changed, the
            // result is a success with a "conditions not met" message rather than a failure.
            return saveScPo(updateList);
        }
    }

    /**
     * 反写已付金额。用于非付款计划
     *
     * @param param     接口参数（原始参数列表）
     * @param billIDMap 接口参数，按核心单据ID(委外采购订单)过滤分组
     * @return Map<String, Object> 反写委外采购订单执行结果
     */
    private Map<String, Object> batchUpdatePayAmountOnly(List<Map<String, Object>> param, Map<Long, List<Map<String, Object>>> billIDMap) {
        // A grouping rejected by isNullValue ends here with the missing-main-bill-id failure. No
        // lock is taken and no allocation runs.
        if (DealServiceParamHelper.isNullValue(billIDMap)) {
            // 核心单据ID（委外采购订单）为空
            log.info("param exception mainbillid(sctm_scpo) is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_MAINBILLID_ISNULL);
        }
        // Header totals plus entrysettleorg only. No pay-plan rows are needed, because this path
        // writes only paidallamount on the order header.
        StringBuilder selectField = new StringBuilder();
        selectField.append("id").append(COMMA)
                .append("billno").append(COMMA)
                .append("supplier").append(COMMA)
                .append("totalallamount").append(COMMA)
                .append("paidallamount").append(COMMA)
                .append("billentry").append(POINT).append("entrysettleorg");
        Set<Long> ids = billIDMap.keySet();
        int size = ids.size();
        List<String> keys = new ArrayList<>(size);
        for (Long id : ids) {
            // Same "wbscpo#" lock key as the other write-back paths, so this path and the payable
            // path exclude each other on a given order.
            keys.add("wbscpo#" + String.valueOf(id));
        }
        List<DLock> dLocks = LockHelper.createDLocks(keys);
        // The map is created before locking so that the chunked branch can fill it; the
        // single-chunk branch replaces it with the update result.
        Map<String, Object> resultMap = new HashMap<>(4);
        if (LockHelper.tryDLocks(dLocks, null)) {
            try {
                if (size <= MAX_BILL_COUNT) {
                    // With 100 orders or fewer, the result of the single update call becomes the
                    // overall result unchanged.
                    resultMap = updatePayAmountOnly(billIDMap, selectField, ids);
                } else {
                    resultMap.put(SUCCESS, Boolean.TRUE);
                    StringBuilder msg = new StringBuilder();
                    List<Long> idList = new ArrayList<>(ids);
                    while (!idList.isEmpty()) {
                        Set<Long> subIds = new HashSet<>(MAX_BILL_COUNT);
                        while (!idList.isEmpty() && subIds.size() < MAX_BILL_COUNT) {
                            Long next = idList.get(0);
                            subIds.add(next);
                            idList.remove(next);
                        }
                        // Each chunk saves its own orders. A rethrown save exception leaves the
                        // loop and skips allocation altogether.
                        Map<String, Object> subResultMap = updatePayAmountOnly(billIDMap, selectField, subIds);
                        if (subResultMap != null) {
                            if (!(Boolean) subResultMap.get(SUCCESS)) {
                                // Failed chunk messages are concatenated. A success from a later
                                // chunk overwrites the success and message keys, but the check
                                // after the loop still marks the overall result as failed.
                                msg.append(subResultMap.get(MESSAGE));
                            } else {
                                resultMap.putAll(subResultMap);
                            }
                        }
                    }
                    if (msg.length() > 0) {
                        resultMap.put(SUCCESS, Boolean.FALSE);
                        resultMap.put(MESSAGE, msg.toString());
                    }
                }
                // 反写成功，调用公共资源分摊
                if (Boolean.TRUE.equals(resultMap.get(SUCCESS))) {
                    // Allocation runs only when the overall result is success; in the chunked case
                    // that means no chunk failed. The arguments are isPrePay false, entry key
                    // billentry and alreadyWrittenBack false. The call runs inside the lock and
                    // swallows its own errors, so it cannot change resultMap.
                    invokeRecPayAllocate(param, false, "billentry", false);
                }
                return resultMap;
            } finally {
                // Unlocking waits until allocation has finished, so no other write-back on these
                // orders starts in between.
                LockHelper.unDLocks(dLocks);
            }
        } else {
            trackLog.error(ERROR_LOCK_TIMEOUT);
            // A lock timeout reaches the caller as an exception, and no rows are flagged for
            // allocation.
            throw new KDException(ERROR_LOCK_TIMEOUT);
        }
    }

    /**
     * 更新已付金额
     *
     * @param billIDMap   核心单据ID过滤分组（sctm）
     * @param selectField 查询字段集合
     * @param ids         单据id
     * @return Map<String, Object>
     */
    private Map<String, Object> updatePayAmountOnly(Map<Long, List<Map<String, Object>>> billIDMap, StringBuilder selectField, Set<Long> ids) {
        QFilter q = new QFilter("id", "in", ids);
        QFilter[] qFilters = {q};
        // Loads only the header totals and settlement orgs of the chunk's orders.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sctm_scpo", selectField.toString(), qFilters);
        if (bills == null || bills.length == 0) {
            log.info("mainbillid(sctm_scpo) no exist in database :" + ids);
            // Fails only when none of the chunk's ids exists in the database.
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_MAINBILLID_DATABASE_NOT_EXIST);
        } else {
            int length = bills.length;
            List<Map<String, Object>> loadBillDatas = new ArrayList<>(length);
            List<Map<String, Object>> updateBillDatas = new ArrayList<>(length);
            List<DynamicObject> updateList = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                Long id = (Long) bill.getPkValue();
                String billNo = bill.getString("billno");
                Map<String, Object> loadBillData = new HashMap<>(4);
                loadBillData.put("id", id);
                loadBillData.put("billno", billNo);
                loadBillDatas.add(loadBillData);
                List<Map<String, Object>> paramList = billIDMap.get(id);
                // Orders without rows in this chunk are loaded but not changed.
                if (DealServiceParamHelper.isNullValue(paramList)) {
                    continue;
                }
                boolean isUpdate = false;
                for (Map<String, Object> paramMap : paramList) {
                    // 校验金额
                    BigDecimal amount = DealServiceParamHelper.getNotNullBigDecimal(paramMap.get(KEY_AMOUNT));
                    // Only a zero amount skips the row. Negative amounts are added and lower
                    // paidallamount.
                    if (ZERO.compareTo(amount) == 0) {
                        log.info("param validation failer, not update: " + KEY_AMOUNT + " is null or 0");
                        continue;
                    }
                    // The entry id may be absent on this path. It is used only to choose which
                    // material row's settlement org is compared, and when it is null the first
                    // non-null material row is used.
                    Long mainBillEntryID = (Long) paramMap.get(KEY_MAINBILLENTRYID);
                    // 校验委外采购订单 结算组织是否相等相等反写
                    if (isWriteBack(paramMap, bill, mainBillEntryID)) {
                        // Marks the caller's row as written back before the amount is added.
                        // invokeRecPayAllocate later selects exactly these marked rows from the
                        // original list, so an unmarked row never reaches allocation.
                        paramMap.put(KEY_ALLOCATE_WRITTEN_BACK, Boolean.TRUE);
                        BigDecimal oldPaidAllAmount = DealServiceParamHelper.getNotNullBigDecimal(bill.get("paidallamount"));
                        // Several rows for the same order add up on one header field. Example:
                        // paidallamount 500 with rows of 200 and 300 ends at 1000. The warning
                        // against totalallamount is checked after each addition.
                        bill.set("paidallamount", oldPaidAllAmount.add(amount));
                        // 已付金额: 已付金额 = 已付金额 + 付款金额(amount)
                        trackLogWarnByBigDecimal(bill, null, "paidallamount",
                                ResManager.loadKDString("已付金额", "SctmFiServiceImpl_9", "scmc-sctm-mservice", new Object[0]),
                                "totalallamount", ResManager.loadKDString("价税合计", "SctmFiServiceImpl_10", "scmc-sctm-mservice", new Object[0]));
                        isUpdate = true;
                    } else {
                        // A rejected row keeps no flag and adds nothing. The other rows of the
                        // order are still processed.
                        log.info("isWriteBack validation is failer,not update:" + paramMap);
                    }
                }

                if (isUpdate) {
                    // An order is saved only if at least one row passed both the amount check and
                    // the org check.
                    updateList.add(bill);
                    Map<String, Object> updateBillData = new HashMap<>(4);
                    updateBillData.put("id", id);
                    updateBillData.put("billno", billNo);
                    updateBillDatas.add(updateBillData);
                }
            }
            trackLog.info("sctm_scpo(load) -> " + DealServiceParamHelper.serialization(loadBillDatas) + ";(update) -> " + DealServiceParamHelper.serialization(updateBillDatas));
            // An exception from the save is rethrown to the batch method, where the finally block
            // releases the locks.
            return saveScPo(updateList);
        }
    }

    /**
     * 反写已关联付款金额。用于付款计划
     *
     * @param billIDMap 核心单据ID过滤分组（sctm）
     * @return Map<String, Object> 反写委外采购订单执行结果
     */
    private Map<String, Object> batchUpdatePayPlanJoinAmountOnly(Map<Long, List<Map<String, Object>>> billIDMap) {
        // A grouping rejected by isNullValue fails with the missing-main-bill-id message before
        // any lock is taken.
        if (DealServiceParamHelper.isNullValue(billIDMap)) {
            // 核心单据ID（委外采购订单）为空
            log.info("param exception mainbillid(sctm_scpo) is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_MAINBILLID_ISNULL);
        }
        // Loads the pay-plan rows with their payamount and joinpayamount, plus the material-row
        // settlement org that the org check reads.
        StringBuilder selectField = new StringBuilder();
        selectField.append("id").append(COMMA)
                .append("billno").append(COMMA)
                .append("supplier").append(COMMA)
                .append("billentry_pay").append(POINT).append("seq").append(COMMA)
                .append("billentry_pay").append(POINT).append("payamount").append(COMMA)
                .append("billentry_pay").append(POINT).append("joinpayamount").append(COMMA)
                .append("billentry").append(POINT).append("entrysettleorg");
        Set<Long> ids = billIDMap.keySet();
        int size = ids.size();
        List<String> keys = new ArrayList<>(size);
        for (Long id : ids) {
            // The lock key is per order, not per pay-plan row, so concurrent calls for different
            // pay-plan rows of one order still run one after the other.
            keys.add("wbscpo#" + String.valueOf(id));
        }
        List<DLock> dLocks = LockHelper.createDLocks(keys);
        if (LockHelper.tryDLocks(dLocks, null)) {
            try {
                Map<String, Object> resultMap;
                if (size <= MAX_BILL_COUNT) {
                    // With 100 orders or fewer, a single call covers all of them, and its result
                    // is returned as is.
                    resultMap = updatePayPlanJoinAmountOnly(billIDMap, selectField, ids);
                } else {
                    resultMap = new HashMap<>(4);
                    resultMap.put(SUCCESS, Boolean.TRUE);
                    StringBuilder msg = new StringBuilder();
                    List<Long> idList = new ArrayList<>(ids);
                    while (!idList.isEmpty()) {
                        Set<Long> subIds = new HashSet<>(MAX_BILL_COUNT);
                        while (!idList.isEmpty() && subIds.size() < MAX_BILL_COUNT) {
                            Long next = idList.get(0);
                            subIds.add(next);
                            idList.remove(next);
                        }
                        // Each chunk is saved separately, and a save exception ends the loop
                        // through the finally block.
                        Map<String, Object> subResultMap = updatePayPlanJoinAmountOnly(billIDMap, selectField, subIds);
                        if (subResultMap != null) {
                            if (!(Boolean) subResultMap.get(SUCCESS)) {
                                // Messages of failed chunks are collected in order of processing,
                                // with no separator.
                                msg.append(subResultMap.get(MESSAGE));
                            } else {
                                resultMap.putAll(subResultMap);
                            }
                        }
                    }
                    if (msg.length() > 0) {
                        resultMap.put(SUCCESS, Boolean.FALSE);
                        resultMap.put(MESSAGE, msg.toString());
                    }
                }
                // No allocation step follows on this path, because the update below never flags
                // rows.
                return resultMap;
            } finally {
                // Locks are released in finally, whether the chunks succeeded, failed or threw.
                LockHelper.unDLocks(dLocks);
            }
        } else {
            trackLog.error(ERROR_LOCK_TIMEOUT);
            throw new KDException(ERROR_LOCK_TIMEOUT);
        }
    }

    /**
     * 更新已关联付款金额
     *
     * @param billIDMap   核心单据ID过滤分组（sctm）
     * @param selectField 查询字段集合
     * @param ids         单据id
     * @return Map<String, Object>
     */
    private Map<String, Object> updatePayPlanJoinAmountOnly(Map<Long, List<Map<String, Object>>> billIDMap, StringBuilder selectField, Set<Long> ids) {
        QFilter q = new QFilter("id", "in", ids);
        QFilter[] qFilters = {q};
        // Loads the orders of one chunk with their pay-plan rows.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sctm_scpo", selectField.toString(), qFilters);
        if (bills == null || bills.length == 0) {
            log.info("mainbillid(sctm_scpo) no exist in database :" + ids);
            // Failure only when no order of the chunk was found. Partly missing chunks continue
            // with the orders that exist.
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_MAINBILLID_DATABASE_NOT_EXIST);
        } else {
            int length = bills.length;
            List<Map<String, Object>> loadBillDatas = new ArrayList<>(length);
            List<Map<String, Object>> updateBillDatas = new ArrayList<>(length);
            List<DynamicObject> updateList = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                Long id = (Long) bill.getPkValue();
                String billNo = bill.getString("billno");
                Map<String, Object> loadBillData = new HashMap<>(4);
                loadBillData.put("id", id);
                loadBillData.put("billno", billNo);
                loadBillDatas.add(loadBillData);
                List<Map<String, Object>> paramList = billIDMap.get(id);
                if (DealServiceParamHelper.isNullValue(paramList)) {
                    // Orders not named by any row in this chunk are left unchanged.
                    continue;
                }
                boolean isUpdate = false;
                for (Map<String, Object> paramMap : paramList) {
                    // 校验参数（分录ID、金额）
                    if (DealServiceParamHelper.isNullValue(paramMap.get(KEY_MAINBILLENTRYID))) {
                        // mainbillentryid here names a pay-plan row, so it is required.
                        log.info("param validation failer, not update: " + KEY_MAINBILLENTRYID + " is null");
                        continue;
                    }
                    Long mainBillEntryID = (Long) paramMap.get(KEY_MAINBILLENTRYID);
                    // The amount is checked only through isNullValue on this path, not by a
                    // compareTo against zero.
                    if (DealServiceParamHelper.isNullValue(paramMap.get(KEY_AMOUNT))) {
                        log.info("param validation failer, not update: " + KEY_AMOUNT + " is null or 0");
                        continue;
                    }
                    // The amount must already be a BigDecimal. It is cast directly, not converted
                    // by getNotNullBigDecimal as on the other paths, so any other numeric type
                    // throws ClassCastException.
                    BigDecimal amount = (BigDecimal) paramMap.get(KEY_AMOUNT);
                    // 校验委外采购订单 结算组织是否相等相等反写
                    if (isWriteBack(paramMap, bill, null)) {
                        DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("billentry_pay");
                        for (DynamicObject payEntry : payEntrys) {
                            // getPkValue returns an Object. equals is true only when it holds a
                            // Long of the same value, so an id of another type never matches.
                            if (mainBillEntryID.equals(payEntry.getPkValue())) {
                                // 行->付款计划> 已关联付款金额
                                BigDecimal oldJoinPaidAmount = DealServiceParamHelper.getNotNullBigDecimal(payEntry.get("joinpayamount"));
                                // Example: joinpayamount 400 plus 150 gives 550. With payamount
                                // 500, the 600 limit is not crossed, so no warning is written.
                                payEntry.set("joinpayamount", oldJoinPaidAmount.add(amount));
                                // 已关联付款金额: 已关联付款金额 = 已关联付款金额 + 付款金额(amount)
                                trackLogWarnByBigDecimal(bill, payEntry, "joinpayamount",
                                        ResManager.loadKDString("付款计划.关联付款金额", "SctmFiServiceImpl_11", "scmc-sctm-mservice", new Object[0]),
                                        "payamount", ResManager.loadKDString("付款计划.付款金额", "SctmFiServiceImpl_12", "scmc-sctm-mservice", new Object[0]));
                                // No allocateWrittenBack flag is written here, which matches the
                                // batch method that runs no allocation on this path.
                                isUpdate = true;
                                break;
                            }
                        }
                    } else {
                        // The org check runs before the pay-plan row search, so with a wrong org
                        // nothing is searched or written.
                        log.info("isWriteBack validation is failer,not update:" + paramMap);
                    }
                }

                if (isUpdate) {
                    // The order goes into the save list once, after all of its rows have been
                    // handled.
                    updateList.add(bill);
                    Map<String, Object> updateBillData = new HashMap<>(4);
                    updateBillData.put("id", id);
                    updateBillData.put("billno", billNo);
                    updateBillDatas.add(updateBillData);
                }
            }
            trackLog.info("sctm_scpo(load) -> " + DealServiceParamHelper.serialization(loadBillDatas) + ";(update) -> " + DealServiceParamHelper.serialization(updateBillDatas));
            // Saves the chunk's changed orders, or returns a success with a "conditions not met"
            // message when none changed.
            return saveScPo(updateList);
        }
    }

    /**
     * 反写已预付金额。用于常规预付
     *
     * @param param     接口参数（原始参数列表）
     * @param billIDMap 接口参数，按核心单据ID过滤分组（sctm）
     * @return Map<String, Object> 反写委外采购订单执行结果
     */
    private Map<String, Object> batchUpdatePreAmount(List<Map<String, Object>> param, Map<Long, List<Map<String, Object>>> billIDMap) {
        // A grouping rejected by isNullValue fails before locking, and no allocation runs.
        if (DealServiceParamHelper.isNullValue(billIDMap)) {
            // 核心单据ID（委外采购订单）为空
            log.info("param exception mainbillid(sctm_scpo) is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_MAINBILLID_ISNULL);
        }
        // Loads paidpreallamount beside paidallamount, because this path raises both header
        // totals.
        StringBuilder selectField = new StringBuilder();
        selectField.append("id").append(COMMA)
                .append("billno").append(COMMA)
                .append("supplier").append(COMMA)
                .append("totalallamount").append(COMMA)
                .append("paidallamount").append(COMMA)
                .append("paidpreallamount").append(COMMA)
                .append("billentry").append(POINT).append("entrysettleorg");
        Set<Long> ids = billIDMap.keySet();
        int size = ids.size();
        List<String> keys = new ArrayList<>(size);
        for (Long id : ids) {
            // Same lock key scheme as the other paths, so a prepayment waits for any other
            // write-back that touches the same order.
            keys.add("wbscpo#" + String.valueOf(id));
        }
        List<DLock> dLocks = LockHelper.createDLocks(keys);
        // Filled directly in the chunked branch; replaced by the update result in the single-call
        // branch.
        Map<String, Object> resultMap = new HashMap<>(4);
        if (LockHelper.tryDLocks(dLocks, null)) {
            try {
                if (size <= MAX_BILL_COUNT) {
                    // The single-chunk result is returned as is, success or failure.
                    resultMap = updatePreAmount(billIDMap, selectField, ids);
                } else {
                    resultMap.put(SUCCESS, Boolean.TRUE);
                    StringBuilder msg = new StringBuilder();
                    List<Long> idList = new ArrayList<>(ids);
                    while (!idList.isEmpty()) {
                        Set<Long> subIds = new HashSet<>(MAX_BILL_COUNT);
                        while (!idList.isEmpty() && subIds.size() < MAX_BILL_COUNT) {
                            Long next = idList.get(0);
                            subIds.add(next);
                            idList.remove(next);
                        }
                        // Each chunk is saved on its own. An exception stops the loop and skips
                        // allocation.
                        Map<String, Object> subResultMap = updatePreAmount(billIDMap, selectField, subIds);
                        if (subResultMap != null) {
                            if (!(Boolean) subResultMap.get(SUCCESS)) {
                                // A failed chunk contributes only its message. The overall failure
                                // is set after the loop.
                                msg.append(subResultMap.get(MESSAGE));
                            } else {
                                resultMap.putAll(subResultMap);
                            }
                        }
                    }
                    if (msg.length() > 0) {
                        resultMap.put(SUCCESS, Boolean.FALSE);
                        resultMap.put(MESSAGE, msg.toString());
                    }
                }
                // 反写成功，调用公共资源分摊
                if (Boolean.TRUE.equals(resultMap.get(SUCCESS))) {
                    // Allocation runs only on overall success, with isPrePay true, entry key
                    // billentry and alreadyWrittenBack false. Errors inside it are logged and do
                    // not change the result.
                    invokeRecPayAllocate(param, true, "billentry", false);
                }
                return resultMap;
            } finally {
                // Held until allocation has finished, then released even if an exception was
                // thrown.
                LockHelper.unDLocks(dLocks);
            }
        } else {
            trackLog.error(ERROR_LOCK_TIMEOUT);
            throw new KDException(ERROR_LOCK_TIMEOUT);
        }
    }

    /**
     * Same pattern as updatePayAmountOnly, but each accepted row raises both paidallamount and
     * paidpreallamount on the header by its amount. Rows need no entry id, and an amount that
     * compares equal to zero skips the row. Rows failing the org check are logged and skipped.
     * Returns the saveScPo result, or a not-found failure when no order of the chunk exists.
     */
    private Map<String, Object> updatePreAmount(Map<Long, List<Map<String, Object>>> billIDMap, StringBuilder selectField, Set<Long> ids) {
        QFilter q = new QFilter("id", "in", ids);
        QFilter[] qFilters = {q};
        DynamicObject[] bills = BusinessDataServiceHelper.load("sctm_scpo", selectField.toString(), qFilters);
        // Fails only when none of the chunk's orders is in the database.
        if (bills == null || bills.length == 0) {
            log.info("mainbillid(sctm_scpo) no exist in database :" + ids);
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_MAINBILLID_DATABASE_NOT_EXIST);
        } else {
            int length = bills.length;
            List<Map<String, Object>> loadBillDatas = new ArrayList<>(length);
            List<Map<String, Object>> updateBillDatas = new ArrayList<>(length);
            List<DynamicObject> updateList = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                Long id = (Long) bill.getPkValue();
                String billNo = bill.getString("billno");
                Map<String, Object> loadBillData = new HashMap<>(4);
                loadBillData.put("id", id);
                loadBillData.put("billno", billNo);
                loadBillDatas.add(loadBillData);
                List<Map<String, Object>> paramList = billIDMap.get(id);
                // Orders without rows in this chunk stay unchanged.
                if (DealServiceParamHelper.isNullValue(paramList)) {
                    continue;
                }
                boolean isUpdate = false;
                for (Map<String, Object> paramMap : paramList) {
                    // 校验金额
                    BigDecimal amount = DealServiceParamHelper.getNotNullBigDecimal(paramMap.get(KEY_AMOUNT));
                    // Only a zero amount is dropped. A negative amount lowers both header totals.
                    if (ZERO.compareTo(amount) == 0) {
                        log.info("param validation failer, not update: " + KEY_AMOUNT + " is null or 0");
                        continue;
                    }
                    // The entry id is optional here. It only selects the material row whose
                    // settlement org is compared, and when it is null the first non-null material
                    // row is used.
                    Long mainBillEntryID = (Long) paramMap.get(KEY_MAINBILLENTRYID);
                    // 校验委外采购订单 结算组织是否相等相等反写
                    if (isWriteBack(paramMap, bill, mainBillEntryID)) {
                        // The row is flagged before the totals change, so that allocation later
                        // receives every row accepted here.
                        paramMap.put(KEY_ALLOCATE_WRITTEN_BACK, Boolean.TRUE);
                        BigDecimal oldPaidAllAmount = DealServiceParamHelper.getNotNullBigDecimal(bill.get("paidallamount"));
                        BigDecimal oldPaidPreAllAmount = DealServiceParamHelper.getNotNullBigDecimal(bill.get("paidpreallamount"));
                        bill.set("paidallamount", oldPaidAllAmount.add(amount));
                        // Example: paidallamount 1000 and paidpreallamount 200 with a row of 300
                        // become 1300 and 500. Both totals are then checked against totalallamount
                        // times 1.2.
                        bill.set("paidpreallamount", oldPaidPreAllAmount.add(amount));
                        // 已付金额：已付金额 = 已付金额 + 付款金额(amount)
                        trackLogWarnByBigDecimal(bill, null, "paidallamount",
                                ResManager.loadKDString("已付金额", "SctmFiServiceImpl_9", "scmc-sctm-mservice", new Object[0]),
                                "totalallamount", ResManager.loadKDString("价税合计", "SctmFiServiceImpl_10", "scmc-sctm-mservice", new Object[0]));
                        // 已预付金额：已预付金额= 已预付金额 + 付款金额(amount)
                        trackLogWarnByBigDecimal(bill, null, "paidpreallamount",
                                ResManager.loadKDString("已预付金额", "SctmFiServiceImpl_13", "scmc-sctm-mservice", new Object[0]),
                                "totalallamount", ResManager.loadKDString("价税合计", "SctmFiServiceImpl_10", "scmc-sctm-mservice", new Object[0]));
                        isUpdate = true;
                    } else {
                        // A row rejected by the org check is logged in full, left unflagged, and
                        // does not change the order.
                        log.info("isWriteBack validation is failer,not update:" + paramMap);
                    }
                }

                if (isUpdate) {
                    // The order is queued for saving once, no matter how many of its rows were
                    // applied.
                    updateList.add(bill);
                    Map<String, Object> updateBillData = new HashMap<>(4);
                    updateBillData.put("id", id);
                    updateBillData.put("billno", billNo);
                    updateBillDatas.add(updateBillData);
                }
            }
            trackLog.info("sctm_scpo(load) -> " + DealServiceParamHelper.serialization(loadBillDatas) + ";(update) -> " + DealServiceParamHelper.serialization(updateBillDatas));
            // Saves the changed orders of this chunk in one call, and rethrows if the save fails.
            return saveScPo(updateList);
        }
    }

    /**
     * 反写已付款计划金额
     *
     * @param param     接口参数（原始参数列表）
     * @param billIDMap 接口参数，按核心单据ID过滤分组（sctm）
     * @return Map<String, Object> 反写委外采购订单执行结果
     */
    private Map<String, Object> batchUpdatePayPlanPayAmount(List<Map<String, Object>> param, Map<Long, List<Map<String, Object>>> billIDMap) {
        // A grouping rejected by isNullValue fails before any lock is taken.
        if (DealServiceParamHelper.isNullValue(billIDMap)) {
            // 核心单据ID（委外采购订单）为空
            log.info("param exception mainbillid(sctm_scpo) is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_MAINBILLID_ISNULL);
        }
        StringBuilder selectField = new StringBuilder();
        // Loads the header totals, the pay-plan rows with their seq, payamount and paidamount, and
        // the material-row settlement org for the org check.
        selectField.append("id").append(COMMA)
                .append("billno").append(COMMA)
                .append("supplier").append(COMMA)
                .append("totalallamount").append(COMMA)
                .append("paidallamount").append(COMMA)
                .append("paidpreallamount").append(COMMA)
                .append("billentry_pay").append(POINT).append("seq").append(COMMA)
                .append("billentry_pay").append(POINT).append("payamount").append(COMMA)
                .append("billentry_pay").append(POINT).append("paidamount").append(COMMA)
                .append("billentry").append(POINT).append("entrysettleorg");
        Set<Long> ids = billIDMap.keySet();
        int size = ids.size();
        List<String> keys = new ArrayList<>(size);
        for (Long id : ids) {
            // Per-order lock key shared with every other write-back path in this class.
            keys.add("wbscpo#" + String.valueOf(id));
        }
        List<DLock> dLocks = LockHelper.createDLocks(keys);
        // Filled directly in the chunked branch; replaced by the single update result otherwise.
        Map<String, Object> resultMap = new HashMap<>(4);
        if (LockHelper.tryDLocks(dLocks, null)) {
            try {
                if (size <= MAX_BILL_COUNT) {
                    // With 100 orders or fewer, the update result is returned as it comes.
                    resultMap = updatePayPlanPayAmount(billIDMap, selectField, ids);
                } else {
                    resultMap.put(SUCCESS, Boolean.TRUE);
                    StringBuilder msg = new StringBuilder();
                    List<Long> idList = new ArrayList<>(ids);
                    while (!idList.isEmpty()) {
                        Set<Long> subIds = new HashSet<>(MAX_BILL_COUNT);
                        while (!idList.isEmpty() && subIds.size() < MAX_BILL_COUNT) {
                            Long next = idList.get(0);
                            subIds.add(next);
                            idList.remove(next);
                        }
                        // Chunks are updated and saved one after the other while all locks stay
                        // held.
                        Map<String, Object> subResultMap = updatePayPlanPayAmount(billIDMap, selectField, subIds);
                        if (subResultMap != null) {
                            if (!(Boolean) subResultMap.get(SUCCESS)) {
                                // Each failed chunk appends its message, and the overall failure
                                // is set after the loop.
                                msg.append(subResultMap.get(MESSAGE));
                            } else {
                                resultMap.putAll(subResultMap);
                            }
                        }
                    }
                    if (msg.length() > 0) {
                        resultMap.put(SUCCESS, Boolean.FALSE);
                        resultMap.put(MESSAGE, msg.toString());
                    }
                }
                // 反写成功，调用公共资源分摊
                if (Boolean.TRUE.equals(resultMap.get(SUCCESS))) {
                    // Allocation runs against the pay-plan entry, with isPrePay true and
                    // alreadyWrittenBack true. It only happens on overall success, and its errors
                    // are swallowed.
                    invokeRecPayAllocate(param, true, "billentry_pay", true);
                }
                return resultMap;
            } finally {
                // Released after allocation, or after an exception from any step.
                LockHelper.unDLocks(dLocks);
            }
        } else {
            trackLog.error(ERROR_LOCK_TIMEOUT);
            throw new KDException(ERROR_LOCK_TIMEOUT);
        }
    }

    /**
     * Each row must name a pay-plan row id and carry an amount that does not compare equal to
     * zero. After the org check against the first material row, the matching pay-plan row's
     * paidamount and the header's paidallamount and paidpreallamount all rise by that amount. The
     * flag is set only when a pay-plan row matched, so a row whose id is not on the order is
     * neither written nor passed to allocation.
     */
    private Map<String, Object> updatePayPlanPayAmount(Map<Long, List<Map<String, Object>>> billIDMap, StringBuilder selectField, Set<Long> ids) {
        QFilter q = new QFilter("id", "in", ids);
        QFilter[] qFilters = {q};
        DynamicObject[] bills = BusinessDataServiceHelper.load("sctm_scpo", selectField.toString(), qFilters);
        // Fails only when no order of the chunk exists.
        if (bills == null || bills.length == 0) {
            log.info("mainbillid(sctm_scpo) no exist in database :" + ids);
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_MAINBILLID_DATABASE_NOT_EXIST);
        } else {
            int length = bills.length;
            List<Map<String, Object>> loadBillDatas = new ArrayList<>(length);
            List<Map<String, Object>> updateBillDatas = new ArrayList<>(length);
            List<DynamicObject> updateList = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                Long id = (Long) bill.getPkValue();
                String billNo = bill.getString("billno");
                Map<String, Object> loadBillData = new HashMap<>(4);
                loadBillData.put("id", id);
                loadBillData.put("billno", billNo);
                loadBillDatas.add(loadBillData);
                List<Map<String, Object>> paramList = billIDMap.get(id);
                // Orders without rows in this chunk are not touched.
                if (DealServiceParamHelper.isNullValue(paramList)) {
                    continue;
                }
                boolean isUpdate = false;
                for (Map<String, Object> paramMap : paramList) {
                    // 校验分录ID
                    if (DealServiceParamHelper.isNullValue(paramMap.get(KEY_MAINBILLENTRYID))) {
                        // A row without an entry id cannot be placed on a pay-plan row and is
                        // skipped.
                        log.info("param validation failer, not update: " + KEY_MAINBILLENTRYID + " is null");
                        continue;
                    }
                    Long mainBillEntryID = (Long) paramMap.get(KEY_MAINBILLENTRYID);
                    // 校验付款金额
                    BigDecimal amount = DealServiceParamHelper.getNotNullBigDecimal(paramMap.get(KEY_AMOUNT));
                    // A zero amount is skipped. Negative amounts are added to all three fields.
                    if (ZERO.compareTo(amount) == 0) {
                        log.info("param validation failer, not update: " + KEY_AMOUNT + " is null or 0");
                        continue;
                    }
                    // 校验委外采购订单 结算组织是否相等相等反写
                    if (isWriteBack(paramMap, bill, null)) {
                        DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("billentry_pay");
                        for (DynamicObject payEntry : payEntrys) {
                            // Pay-plan rows are matched by primary key; the row id must be a Long
                            // of the same value.
                            if (mainBillEntryID.equals(payEntry.getPkValue())) {
                                paramMap.put(KEY_ALLOCATE_WRITTEN_BACK, Boolean.TRUE);
                                BigDecimal oldPaidAllAmount = DealServiceParamHelper.getNotNullBigDecimal(bill.get("paidallamount"));
                                BigDecimal oldPaidPreAllAmount = DealServiceParamHelper.getNotNullBigDecimal(bill.get("paidpreallamount"));
                                BigDecimal oldPaidAmount = DealServiceParamHelper.getNotNullBigDecimal(payEntry.get("paidamount"));
                                bill.set("paidallamount", oldPaidAllAmount.add(amount));
                                bill.set("paidpreallamount", oldPaidPreAllAmount.add(amount));
                                // Example: header paid 1000, prepaid 400 and row paidamount 100,
                                // with an amount of 250, become 1250, 650 and 350. With payamount
                                // 300 the row limit is 360, so no warning is written.
                                payEntry.set("paidamount", oldPaidAmount.add(amount));
                                // 已付金额：已付金额 = 已付金额 + 付款金额(amount)
                                trackLogWarnByBigDecimal(bill, null, "paidallamount",
                                        ResManager.loadKDString("已付金额", "SctmFiServiceImpl_9", "scmc-sctm-mservice", new Object[0]),
                                        "totalallamount", ResManager.loadKDString("价税合计", "SctmFiServiceImpl_10", "scmc-sctm-mservice", new Object[0]));
                                // 已预付金额：已预付金额= 已预付金额 + 付款金额(amount)
                                trackLogWarnByBigDecimal(bill, null, "paidpreallamount",
                                        ResManager.loadKDString("已预付金额", "SctmFiServiceImpl_13", "scmc-sctm-mservice", new Object[0]),
                                        "totalallamount", ResManager.loadKDString("价税合计", "SctmFiServiceImpl_10", "scmc-sctm-mservice", new Object[0]));
                                // 付款计划.已付金额：已付金额 = 已付金额 + 付款金额(amount)
                                trackLogWarnByBigDecimal(bill, payEntry, "paidamount",
                                        ResManager.loadKDString("付款计划.已付金额", "SctmFiServiceImpl_14", "scmc-sctm-mservice", new Object[0]),
                                        "payamount", ResManager.loadKDString("付款计划.付款金额", "SctmFiServiceImpl_12", "scmc-sctm-mservice", new Object[0]));
                                // Stops after the first matching pay-plan row, because primary
                                // keys do not repeat within an order.
                                isUpdate = true;
                                break;
                            }
                        }
                    } else {
                        // Rows rejected by the org check stay unflagged and change nothing.
                        log.info("isWriteBack validation is failer,not update:" + paramMap);
                    }
                }

                if (isUpdate) {
                    // Queued once per order for the single save at the end of the chunk.
                    updateList.add(bill);
                    Map<String, Object> updateBillData = new HashMap<>(4);
                    updateBillData.put("id", id);
                    updateBillData.put("billno", billNo);
                    updateBillDatas.add(updateBillData);
                }
            }
            trackLog.info("sctm_scpo(load) -> " + DealServiceParamHelper.serialization(loadBillDatas) + ";(update) -> " + DealServiceParamHelper.serialization(updateBillDatas));
            // Saves all changed orders of the chunk, or reports success with a "conditions not
            // met" message when none changed.
            return saveScPo(updateList);
        }
    }

    /**
     * 反写已付关联款计划金额
     *
     * @param param     接口参数（原始参数列表）
     * @param billIDMap 接口参数，按核心单据ID过滤分组（sctm）
     * @return Map<String, Object> 反写委外采购订单执行结果
     */
    private Map<String, Object> batchUpdatePayPlanJoinAmount(List<Map<String, Object>> param, Map<Long, List<Map<String, Object>>> billIDMap) {
        // A grouping rejected by isNullValue fails before locking, and no allocation runs.
        if (DealServiceParamHelper.isNullValue(billIDMap)) {
            // 核心单据ID（委外采购订单）为空
            log.info("param exception mainbillid(sctm_scpo) is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_MAINBILLID_ISNULL);
        }
        StringBuilder selectField = new StringBuilder();
        // Loads every field that the update adds to: the header paid and prepaid totals, and the
        // pay-plan paidamount and joinpayamount, plus their seq, payamount and the material-row
        // settlement org.
        selectField.append("id").append(COMMA)
                .append("billno").append(COMMA)
                .append("supplier").append(COMMA)
                .append("totalallamount").append(COMMA)
                .append("paidallamount").append(COMMA)
                .append("paidpreallamount").append(COMMA)
                .append("billentry_pay").append(POINT).append("seq").append(COMMA)
                .append("billentry_pay").append(POINT).append("payamount").append(COMMA)
                .append("billentry_pay").append(POINT).append("paidamount").append(COMMA)
                .append("billentry_pay").append(POINT).append("joinpayamount").append(COMMA)
                .append("billentry").append(POINT).append("entrysettleorg");
        Set<Long> ids = billIDMap.keySet();
        int size = ids.size();
        List<String> keys = new ArrayList<>(size);
        for (Long id : ids) {
            // Same per-order lock key as the other paths, so this path serializes with the payable
            // and paid paths on each order.
            keys.add("wbscpo#" + String.valueOf(id));
        }
        List<DLock> dLocks = LockHelper.createDLocks(keys);
        // Filled by the chunked branch, or replaced by the single update result.
        Map<String, Object> resultMap = new HashMap<>(4);
        if (LockHelper.tryDLocks(dLocks, null)) {
            try {
                if (size <= MAX_BILL_COUNT) {
                    // The single-chunk result passes through unchanged.
                    resultMap = updatePayPlanJoinAmount(billIDMap, selectField, ids);
                } else {
                    resultMap.put(SUCCESS, Boolean.TRUE);
                    StringBuilder msg = new StringBuilder();
                    List<Long> idList = new ArrayList<>(ids);
                    while (!idList.isEmpty()) {
                        Set<Long> subIds = new HashSet<>(MAX_BILL_COUNT);
                        while (!idList.isEmpty() && subIds.size() < MAX_BILL_COUNT) {
                            Long next = idList.get(0);
                            subIds.add(next);
                            idList.remove(next);
                        }
                        // Each chunk saves its own orders while all locks stay held.
                        Map<String, Object> subResultMap = updatePayPlanJoinAmount(billIDMap, selectField, subIds);
                        if (subResultMap != null) {
                            if (!(Boolean) subResultMap.get(SUCCESS)) {
                                // Failure messages are joined, and the overall failure is set
                                // after the loop.
                                msg.append(subResultMap.get(MESSAGE));
                            } else {
                                resultMap.putAll(subResultMap);
                            }
                        }
                    }
                    if (msg.length() > 0) {
                        resultMap.put(SUCCESS, Boolean.FALSE);
                        resultMap.put(MESSAGE, msg.toString());
                    }
                }
                // 反写成功，调用公共资源及分摊
                if (Boolean.TRUE.equals(resultMap.get(SUCCESS))) {
                    // Allocation uses the same arguments as the pay-plan payment path: isPrePay
                    // true, entry key billentry_pay and alreadyWrittenBack true. It runs only on
                    // overall success, and its errors are swallowed.
                    invokeRecPayAllocate(param, true, "billentry_pay", true);
                }
                return resultMap;
            } finally {
                // Released after allocation, or after any exception.
                LockHelper.unDLocks(dLocks);
            }
        } else {
            trackLog.error(ERROR_LOCK_TIMEOUT);
            throw new KDException(ERROR_LOCK_TIMEOUT);
        }
    }

    /**
     * Same as updatePayPlanPayAmount, but the matching pay-plan row's joinpayamount also rises by
     * the amount. So four fields move together for each accepted row: the two header totals, the
     * row's paidamount and the row's joinpayamount. The row needs a pay-plan row id and an amount
     * that does not compare equal to zero; a row is flagged for allocation only when a pay-plan
     * row matched.
     */
    private Map<String, Object> updatePayPlanJoinAmount(Map<Long, List<Map<String, Object>>> billIDMap, StringBuilder selectField, Set<Long> ids) {
        QFilter q = new QFilter("id", "in", ids);
        QFilter[] qFilters = {q};
        DynamicObject[] bills = BusinessDataServiceHelper.load("sctm_scpo", selectField.toString(), qFilters);
        // Fails only when none of the chunk's orders exists.
        if (bills == null || bills.length == 0) {
            log.info("mainbillid(sctm_scpo) no exist in database :" + ids);
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_MAINBILLID_DATABASE_NOT_EXIST);
        } else {
            int length = bills.length;
            List<Map<String, Object>> loadBillDatas = new ArrayList<>(length);
            List<Map<String, Object>> updateBillDatas = new ArrayList<>(length);
            List<DynamicObject> updateList = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                Long id = (Long) bill.getPkValue();
                String billNo = bill.getString("billno");
                Map<String, Object> loadBillData = new HashMap<>(4);
                loadBillData.put("id", id);
                loadBillData.put("billno", billNo);
                loadBillDatas.add(loadBillData);
                List<Map<String, Object>> paramList = billIDMap.get(id);
                // Orders without rows in this chunk are skipped.
                if (DealServiceParamHelper.isNullValue(paramList)) {
                    continue;
                }
                boolean isUpdate = false;
                for (Map<String, Object> paramMap : paramList) {
                    // 校验分录ID
                    if (DealServiceParamHelper.isNullValue(paramMap.get(KEY_MAINBILLENTRYID))) {
                        // A pay-plan row id is required to place the amount.
                        log.info("param validation failer, not update: " + KEY_MAINBILLENTRYID + " is null");
                        continue;
                    }
                    Long mainBillEntryID = (Long) paramMap.get(KEY_MAINBILLENTRYID);
                    // 校验付款金额
                    BigDecimal amount = DealServiceParamHelper.getNotNullBigDecimal(paramMap.get(KEY_AMOUNT));
                    // A zero amount skips the row; negative amounts lower all four fields.
                    if (ZERO.compareTo(amount) == 0) {
                        log.info("param validation failer, not update: " + KEY_AMOUNT + " is null or 0");
                        continue;
                    }
                    // 校验委外采购订单 结算组织是否相等相等反写
                    if (isWriteBack(paramMap, bill, null)) {
                        DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("billentry_pay");
                        for (DynamicObject payEntry : payEntrys) {
                            // Primary-key match on the pay-plan row. The row is flagged before any
                            // field changes.
                            if (mainBillEntryID.equals(payEntry.getPkValue())) {
                                paramMap.put(KEY_ALLOCATE_WRITTEN_BACK, Boolean.TRUE);
                                BigDecimal oldPaidAllAmount = DealServiceParamHelper.getNotNullBigDecimal(bill.get("paidallamount"));
                                BigDecimal oldPaidPreAllAmount = DealServiceParamHelper.getNotNullBigDecimal(bill.get("paidpreallamount"));
                                BigDecimal oldPaidAmount = DealServiceParamHelper.getNotNullBigDecimal(payEntry.get("paidamount"));
                                BigDecimal oldJoinPaidAmount = DealServiceParamHelper.getNotNullBigDecimal(payEntry.get("joinpayamount"));
                                bill.set("paidallamount", oldPaidAllAmount.add(amount));
                                bill.set("paidpreallamount", oldPaidPreAllAmount.add(amount));
                                payEntry.set("paidamount", oldPaidAmount.add(amount));
                                // Example: an amount of 100 on header paid 900 and prepaid 300,
                                // with row paid 200 and joined 50, gives 1000, 400, 300 and 150.
                                // Each of the four fields is then checked separately by the
                                // warnings below.
                                payEntry.set("joinpayamount", oldJoinPaidAmount.add(amount));
                                // 已付金额：已付金额 = 已付金额 + 付款金额(amount)
                                trackLogWarnByBigDecimal(bill, null, "paidallamount",
                                        ResManager.loadKDString("已付金额", "SctmFiServiceImpl_9", "scmc-sctm-mservice", new Object[0]),
                                        "totalallamount", ResManager.loadKDString("价税合计", "SctmFiServiceImpl_10", "scmc-sctm-mservice", new Object[0]));
                                // 已预付金额：已预付金额= 已预付金额 + 付款金额(amount)
                                trackLogWarnByBigDecimal(bill, null, "paidpreallamount",
                                        ResManager.loadKDString("已预付金额", "SctmFiServiceImpl_13", "scmc-sctm-mservice", new Object[0]),
                                        "totalallamount", ResManager.loadKDString("价税合计", "SctmFiServiceImpl_10", "scmc-sctm-mservice", new Object[0]));
                                // 付款计划.已付金额：已付金额 = 已付金额 + 付款金额(amount)
                                trackLogWarnByBigDecimal(bill, payEntry, "paidamount",
                                        ResManager.loadKDString("付款计划.已付金额", "SctmFiServiceImpl_14", "scmc-sctm-mservice", new Object[0]),
                                        "payamount", ResManager.loadKDString("付款计划.付款金额", "SctmFiServiceImpl_12", "scmc-sctm-mservice", new Object[0]));
                                // 已关联付款金额：已关联付款金额 = 已关联付款金额 + 付款金额(amount)
                                trackLogWarnByBigDecimal(bill, payEntry, "joinpayamount",
                                        ResManager.loadKDString("付款计划.关联付款金额", "SctmFiServiceImpl_11", "scmc-sctm-mservice", new Object[0]),
                                        "payamount", ResManager.loadKDString("付款计划.付款金额", "SctmFiServiceImpl_12", "scmc-sctm-mservice", new Object[0]));
                                // Only the first matching pay-plan row is changed.
                                isUpdate = true;
                                break;
                            }
                        }
                    } else {
                        // Rows rejected by the org check are logged, left unflagged and skipped.
                        log.info("isWriteBack validation is failer,not update:" + paramMap);
                    }
                }

                if (isUpdate) {
                    // The order is queued once for the save at the end of the chunk.
                    updateList.add(bill);
                    Map<String, Object> updateBillData = new HashMap<>(4);
                    updateBillData.put("id", id);
                    updateBillData.put("billno", billNo);
                    updateBillDatas.add(updateBillData);
                }
            }
            trackLog.info("sctm_scpo(load) -> " + DealServiceParamHelper.serialization(loadBillDatas) + ";(update) -> " + DealServiceParamHelper.serialization(updateBillDatas));
            // Saves the chunk's changed orders, and rethrows any save exception.
            return saveScPo(updateList);
        }
    }


    /**
     * 保存委外采购订单
     *
     * @param updateList 更新的委外采购订单列表
     * @return Map<String, Object>
     */
    private Map<String, Object> saveScPo(List<DynamicObject> updateList) {
        // No changed order means nothing to save. The result is still a success, with a
        // "conditions not met" message, so callers cannot tell from the success flag alone whether
        // any value was written.
        if (DealServiceParamHelper.isNullValue(updateList)) {
            return DealServiceParamHelper.buildResult(Boolean.TRUE,
                    ResManager.loadKDString("不满足反写委外采购订单条件。", "SctmFiServiceImpl_15", "scmc-sctm-mservice", new Object[0]));
        }

        try {
            // All changed orders of the chunk are written in one call.
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            log.info("sctm_scpo update success");
        } catch (Exception e) {
            String msg = "update sctm_scpo failer: " + e.getMessage();
            log.error(msg);
            log.error(e);
            trackLog.error(msg);
            // The exception is logged to both logs and rethrown. The batch method's finally block
            // then releases the locks, and the caller receives the exception instead of a result
            // map.
            throw e;
        }
        // The success message is the same whether one order or many were saved.
        return DealServiceParamHelper.buildResult(Boolean.TRUE,
                ResManager.loadKDString("反写委外采购订单成功。", "SctmFiServiceImpl_16", "scmc-sctm-mservice", new Object[0]));
    }

    /**
     * 校验委外采购订单 结算组织是否相等相等反写
     *
     * @param paramMap         接口参数
     * @param bill             委外采购订单
     * @param mainBillEntryID 委外采购订单分录ID（主键，非分录序号）
     * @return true: 反写；false:不反写
     */
    private boolean isWriteBack(Map<String, Object> paramMap, DynamicObject bill, Long mainBillEntryID) {
        // settleorgid must be a Long, otherwise the cast throws ClassCastException.
        Long settleOrgID = (Long) paramMap.get(KEY_SETTLEORGID);
        Long entrySettleOrgIDValue = getEntrySettleOrgID(bill, mainBillEntryID);
        // Both ids must be present. A row without settleorgid, or a material row without a loaded
        // settlement org, gives false, so the row is skipped rather than written. Example: a row
        // org of 101 against a material-row org of 101 gives true; against 102 it gives false.
        if ((entrySettleOrgIDValue != null) && (settleOrgID != null)) {
            return settleOrgID.equals(entrySettleOrgIDValue);
        }

        return false;
    }

    /**
     * 从委外采购订单分录中获取 结算组织ID
     *
     * @param bill             委外采购订单
     * @param mainBillEntryID 委外采购订单分录ID（主键，非分录序号）
     * @return 结算组织ID
     */
    private Long getEntrySettleOrgID(DynamicObject bill, Long mainBillEntryID) {
        // Reads the material rows even when the row being written is a pay-plan row; the org
        // always comes from this entry.
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        Long settleOrgID = null;
        for (DynamicObject entry : entrys) {
            if (entry == null) {
                continue;
            }
            // With a null entry id, the first non-null material row decides. With an id, only the
            // row with that primary key decides, and if no row has it the result stays null.
            if (mainBillEntryID == null || mainBillEntryID.equals(entry.getPkValue())) {
                // If entrysettleorg is not a loaded reference, the result is null and the org
                // check fails.
                settleOrgID = entry.get("entrysettleorg") instanceof DynamicObject
                        ? (Long) entry.getDynamicObject("entrysettleorg").getPkValue() : null;
                break;
            }
        }
        return settleOrgID;
    }

    /**
     * 对已反写的参数调用公共应收应付维度回写及分摊
     *
     * @param allParams                 原始入参列表
     * @param isPrePay                  是否预付
     * @param writeBackEntryKey         反写分录key
     * @param alreadyWrittenBack        是否已被委外采购订单回写
     */
    private void invokeRecPayAllocate(List<Map<String, Object>> allParams,
                                      boolean isPrePay,
                                      String writeBackEntryKey,
                                      boolean alreadyWrittenBack) {
        try {
            // Selects, from the full original list, only the rows flagged during the update. Rows
            // skipped by validation, by the org check or by an unmatched pay-plan row carry no
            // flag. The flag keys stay in the caller's maps after the call.
            List<Map<String, Object>> params = allParams.stream().filter(m ->
                    Boolean.TRUE.equals(m.get(KEY_ALLOCATE_WRITTEN_BACK))).collect(Collectors.toList());
            // With no flagged row, the helper is not called at all.
            if (params.isEmpty()) {
                return;
            }
            // Passes the entity name, the three switches from the caller and the flagged rows,
            // with null as the last argument.
            RecPayWriteBackHelper.writeBackAndAllocate("sctm_scpo", isPrePay, writeBackEntryKey, alreadyWrittenBack, params, null);
        } catch (Exception e) {
            // Any allocation failure is logged and swallowed. The order updates are already saved,
            // and the result returned to the caller stays success.
            log.error("invokeRecPayAllocate error", e);
            trackLog.error("RecPay dimension allocate failed, error=" + e.getMessage());
        }
    }

    /**
     * Checks a field after its value was written and sends a warning to trackLog when the value is
     * below zero or more than 1.2 times a reference field; it never changes data or stops the
     * write-back. With an entry, both fields are read from that row and the message names billno,
     * seq, bill id and row id; without one, they are read from the header and the row details are
     * left out. The below-zero check comes first, so a negative value gets only that message.
     * Example: a reference of 1000 and a written value of 1250 warn, since 1250 > 1200.
     */
    private void trackLogWarnByBigDecimal(DynamicObject bill, DynamicObject entry,
                                          String wbBigDecimal, String wbFieldName, String bigDecimal, String fieldName) {
        StringBuilder result = new StringBuilder();
        // Nothing is checked without a bill or when either field name is blank.
        if (bill != null && StringUtils.isNotBlank(wbBigDecimal) && StringUtils.isNotBlank(bigDecimal)) {
            if (entry != null) {
                // Both values are read from the row. A reference of 0 gives a limit of 0, so any
                // positive written value on such a row is warned.
                BigDecimal wbBigDecimalV = DealServiceParamHelper.getNotNullBigDecimal(entry.get(wbBigDecimal));
                BigDecimal bigDecimalV = DealServiceParamHelper.getNotNullBigDecimal(entry.get(bigDecimal));
                // A value below zero is reported first, and the ratio check is then not applied to
                // it.
                if (wbBigDecimalV.compareTo(ZERO) < 0) {
                    // 反写字段小于0，警告
                    result.append(ResManager.loadKDString("警告原因：", "SctmFiServiceImpl_17", "scmc-sctm-mservice", new Object[0])).append('\n');
                    // The localized template takes the field label and the value as positional
                    // arguments.
                    String info1 = String.format(ResManager.loadKDString("“%1$s”反写后的值为“%2$s”，小于零。", "SctmFiServiceImpl_20", "scmc-sctm-mservice", new Object[0]), wbFieldName, wbBigDecimalV);
                    result.append(info1);
                    // seq is read from the row, which is why each select list includes the seq of
                    // the entry type passed here: billentry for material rows and billentry_pay
                    // for pay-plan rows.
                    result.append(' ')
                            .append(ResManager.loadKDString("发生警告的委外采购订单详情（sctm_scpo）-> ", "SctmFiServiceImpl_21", "scmc-sctm-mservice", new Object[0]))
                            .append(ResManager.loadKDString("单据编号 ：", "SctmFiServiceImpl_22", "scmc-sctm-mservice", new Object[0])).append(bill.getString("billno")).append('，')
                            .append(ResManager.loadKDString("分录序号：", "SctmFiServiceImpl_23", "scmc-sctm-mservice", new Object[0])).append(entry.getInt("seq")).append('，')
                            .append(ResManager.loadKDString("单据ID：", "SctmFiServiceImpl_24", "scmc-sctm-mservice", new Object[0])).append(bill.getPkValue()).append('，')
                            .append(ResManager.loadKDString("分录ID：", "SctmFiServiceImpl_25", "scmc-sctm-mservice", new Object[0])).append(entry.getPkValue());
                    // Warnings are written to the track log only; the write-back continues either
                    // way.
                    trackLog.warn(result.toString());
                } else if (wbBigDecimalV.compareTo(bigDecimalV.multiply(MULTIPLE)) > 0) {
                    // 反写字段大于单据字段的1.2倍，警告
                    result.append(ResManager.loadKDString("警告原因：", "SctmFiServiceImpl_17", "scmc-sctm-mservice", new Object[0])).append('\n');
                    // The template takes four positional arguments: the written field's label and
                    // value, then the reference field's label and value.
                    String info1 = String.format(ResManager.loadKDString("字段“%1$s”反写值为“%2$s”，大于单据字段“%3$s”的值“%4$s”。", "SctmFiServiceImpl_18", "scmc-sctm-mservice", new Object[0]),
                            wbFieldName, wbBigDecimalV, fieldName, bigDecimalV);
                    result.append(info1);
                    result.append(ResManager.loadKDString("发生警告的委外采购订单详情（sctm_scpo）-> ", "SctmFiServiceImpl_28", "scmc-sctm-mservice", new Object[0]))
                            .append(ResManager.loadKDString("单据编号 ：", "SctmFiServiceImpl_22", "scmc-sctm-mservice", new Object[0])).append(bill.getString("billno")).append('，')
                            .append(ResManager.loadKDString("分录序号：", "SctmFiServiceImpl_23", "scmc-sctm-mservice", new Object[0])).append(entry.getInt("seq")).append('，')
                            .append(ResManager.loadKDString("单据ID：", "SctmFiServiceImpl_24", "scmc-sctm-mservice", new Object[0])).append(bill.getPkValue()).append('，')
                            .append(ResManager.loadKDString("分录ID：", "SctmFiServiceImpl_25", "scmc-sctm-mservice", new Object[0])).append(entry.getPkValue());
                    trackLog.warn(result.toString());
                }
            } else {
                // Header branch. Both values are read from the order itself, and the message
                // carries only billno and the bill id.
                BigDecimal wbBigDecimalV = DealServiceParamHelper.getNotNullBigDecimal(bill.get(wbBigDecimal));
                BigDecimal bigDecimalV = DealServiceParamHelper.getNotNullBigDecimal(bill.get(bigDecimal));
                // A negative header total, which a negative amount can cause, is reported here.
                if (wbBigDecimalV.compareTo(ZERO) < 0) {
                    // 反写字段小于0，警告
                    result.append(ResManager.loadKDString("警告原因：", "SctmFiServiceImpl_17", "scmc-sctm-mservice", new Object[0])).append('\n');
                    String info1 = String.format(ResManager.loadKDString("“%1$s”反写后的值为“%2$s”，小于零。", "SctmFiServiceImpl_20", "scmc-sctm-mservice", new Object[0]), wbFieldName, wbBigDecimalV);
                    result.append(info1);
                    result.append(ResManager.loadKDString("发生警告的委外采购订单详情（sctm_scpo）-> ", "SctmFiServiceImpl_21", "scmc-sctm-mservice", new Object[0]))
                            .append(ResManager.loadKDString("单据编号 ：", "SctmFiServiceImpl_22", "scmc-sctm-mservice", new Object[0])).append(bill.getString("billno")).append('，')
                            .append(ResManager.loadKDString("单据ID：", "SctmFiServiceImpl_24", "scmc-sctm-mservice", new Object[0])).append(bill.getPkValue());
                    // Warning only; the header value stays as written.
                    trackLog.warn(result.toString());
                } else if (wbBigDecimalV.compareTo(bigDecimalV.multiply(MULTIPLE)) > 0) {
                    // 反写字段大于单据字段的1.2倍，警告
                    result.append(ResManager.loadKDString("警告原因：", "SctmFiServiceImpl_17", "scmc-sctm-mservice", new Object[0])).append('\n');
                    // Fires when the header value exceeds 1.2 times the reference. Example:
                    // totalallamount 1000 and paidallamount 1300 give a limit of 1200, so the
                    // warning is written.
                    String info1 = String.format(ResManager.loadKDString("字段“%1$s”反写值为“%2$s”，大于单据字段“%3$s”的值“%4$s”。", "SctmFiServiceImpl_18", "scmc-sctm-mservice", new Object[0]),
                            wbFieldName, wbBigDecimalV, fieldName, bigDecimalV);
                    result.append(info1);
                    result.append(ResManager.loadKDString("发生警告的委外采购订单详情（sctm_scpo）-> ", "SctmFiServiceImpl_28", "scmc-sctm-mservice", new Object[0]))
                            .append(ResManager.loadKDString("单据编号 ：", "SctmFiServiceImpl_22", "scmc-sctm-mservice", new Object[0])).append(bill.getString("billno")).append('，')
                            .append(ResManager.loadKDString("单据ID：", "SctmFiServiceImpl_24", "scmc-sctm-mservice", new Object[0])).append(bill.getPkValue());
                    // The warning is written to the track log only; saving is unaffected.
                    trackLog.warn(result.toString());
                }
            }
        }
    }
}
