/*
 * The accounting-period field of the bill types whose bills carry one.
 */
package kd.fi.aef.common.util;

import java.util.Map;

import kd.fi.aef.constant.BillType;

public class FieldMappingUtil {

    private static final Map<String, String> PERIOD_FIELDS = Map.of(
        BillType.CAS_BANKSTATEMENT, "period",
        BillType.CAS_BALANCEADJUST, "period",
        BillType.BEI_ELECSTATEMENT, "period");

    /**
     * The bill's period field (a reference to bd_period), or null when the bill type has none.
     */
    public static String getPeriodFiledByBill(String billType) {
        return PERIOD_FIELDS.get(billType);
    }
}
