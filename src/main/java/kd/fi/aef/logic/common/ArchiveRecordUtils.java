/*
 * Builds the archive records (aef_acelre) of the logic units, not yet saved: one per bill, or one
 * per report file keyed by a unique key.
 */
package kd.fi.aef.logic.common;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.constant.AefAcelreFiledName;
import kd.fi.aef.logic.model.Bill;

public class ArchiveRecordUtils {

    /**
     * The record of one bill. The filing period is the bill's period number, else its date.
     */
    public static DynamicObject getArhieveRecordDynamicObject(String billType, String applicationId, Long schemeId,
            Bill bill, Long userId, Date currentDate, String uploadWay, String status, String archieveId, Date billDate,
            String filePath, String batchCode) {
        DynamicObject record = SingleArchiveUtil.newRecord(billType, applicationId, String.valueOf(schemeId), userId,
                currentDate, uploadWay, status, archieveId, filePath, batchCode);
        record.set(AefAcelreFiledName.BILL_ID, bill.getBillId());
        record.set(AefAcelreFiledName.BILL_NO, bill.getBillNo());
        record.set(AefAcelreFiledName.ORG, bill.getOrgId());
        record.set(AefAcelreFiledName.FILINGPERIOD,
                StringUtils.isNotEmpty(bill.getPeriodNumber()) ? bill.getPeriodNumber() : DateUtil.getShortStr(billDate));
        record.set(AefAcelreFiledName.BILLBIZDATE, billDate);
        return record;
    }

    /**
     * The record of one report file: billno holds the account number (or the report's name), org
     * and end period come from the report parameters, uniqueKey identifies the record.
     */
    public static DynamicObject getGlRptDynamicObject(String billType, String accountNumberOrDesc, String applicationId,
            String schemeId, Map<String, Object> params, Date sendTime, String uploadWay, Long billId, Long userId,
            String status, String archieveId, String filePath, String uniqueKey, String batchCode, Long booktypeId) {
        DynamicObject record = SingleArchiveUtil.newRecord(billType, applicationId, schemeId, userId, sendTime, uploadWay,
                status, archieveId, filePath, batchCode);
        Object org = params.get("org");
        if (org instanceof Collection) {
            org = ((Collection<?>) org).isEmpty() ? null : ((Collection<?>) org).iterator().next();
        }
        record.set(AefAcelreFiledName.BILL_ID, billId);
        record.set(AefAcelreFiledName.BILL_NO, accountNumberOrDesc);
        record.set(AefAcelreFiledName.ORG, org);
        record.set(AefAcelreFiledName.ENDPERIOD, params.get("endperiod"));
        record.set(AefAcelreFiledName.UNIQUEKEY, uniqueKey);
        record.set(AefAcelreFiledName.BOOKSTYPE, booktypeId);
        return record;
    }
}
