/*
 * Sorts bill types into kinds.
 */
package kd.fi.aef.common.util;

import kd.bos.dataentity.utils.StringUtils;

public class JudgeBillType {

    /**
     * Finance bills are the bills booked to an accounting period, that is those with a period
     * field.
     */
    public static boolean isFinaceBill(String billType) {
        return StringUtils.isNotBlank(FieldMappingUtil.getPeriodFiledByBill(billType));
    }
}
