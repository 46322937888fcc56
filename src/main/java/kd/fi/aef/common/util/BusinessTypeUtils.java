/*
 * The business type code (FpyBusinessType) an archived file of a bill type is sent with.
 */
package kd.fi.aef.common.util;

import kd.fi.aef.constant.BillType;
import kd.fi.aef.constant.FpyBusinessType;

public class BusinessTypeUtils {

    /**
     * attachment is false for the bill's own (printed) file and true for its attachments.
     */
    public static int getBusinessType(String billType, boolean attachment) {
        switch (billType) {
            case BillType.GL_VOUCHER:
                return attachment ? FpyBusinessType.VOUCHER_ATTACH : FpyBusinessType.VOUCHER_MAIN;
            case BillType.FA_CARD_FIN:
                return FpyBusinessType.FA;
            case BillType.FA_RPT_CARD:
                return FpyBusinessType.FA_RPT_CARD;
            case BillType.GL_RPT_GENERALLEDGER:
                return FpyBusinessType.GENERALLEDGER;
            case BillType.GL_RPT_SUBLEDGER:
                return FpyBusinessType.SUBSIDIARYLEDGER;
            case BillType.BEI_ELECSTATEMENT:
                return FpyBusinessType.ELEC_TYPE;
            case BillType.CAS_BANKJOURNAL:
                return FpyBusinessType.CAS_BANKJOURNAL;
            case BillType.CAS_CASHJOURNAL:
                return FpyBusinessType.CAS_CASHJOURNAL;
            case BillType.CAS_BALANCEADJUST:
                return FpyBusinessType.CAS_BALANCEADJUST;
            default:
                return attachment ? FpyBusinessType.BILL_ATTACH : FpyBusinessType.BILL_MAIN;
        }
    }
}
