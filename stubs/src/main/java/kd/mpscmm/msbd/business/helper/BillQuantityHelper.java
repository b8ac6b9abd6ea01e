// Stand-in for the shared business module, written from its callers in this project.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

/**
 * 描述：单位换算：同一单位 1:1，其他按物料设置的换算率
 */
public class BillQuantityHelper {

    private static final Map<String, BigDecimal> RATES = new ConcurrentHashMap<>();

    /**
     * 设置物料从源单位到目标单位的换算率（示例与测试用）
     */
    public static void setConvRate(Long materialId, Long srcUnitId, Long desUnitId, BigDecimal rate) {
        RATES.put(materialId + "_" + srcUnitId + "_" + desUnitId, rate);
    }

    public static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit) {
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return qty;
        }
        BigDecimal rate = RATES.get(materialId + "_" + srcUnit.getPkValue() + "_" + desUnit.getPkValue());
        if (rate == null) {
            throw new KDException("no unit conversion rate for material " + materialId);
        }
        return qty.multiply(rate);
    }
}
