/*
 * Marks the archived records of a reversal as reversed (status "2") with the reason and the
 * batch code of the reversal.
 */
package kd.fi.aef.logic.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.aef.constant.AefAcelreFiledName;

public class ReversalUtils {

    /**
     * Reverses the archived records of the given bills.
     */
    public static void updateRecordToReserve(String className, Set<Long> ids, String billType, String reverseReason,
            String batchCode, String entity) {
        if (ids != null && !ids.isEmpty()) {
            reverse(entity, billType, reverseReason, batchCode, new QFilter(AefAcelreFiledName.BILL_ID, "in", new HashSet<>(ids)),
                    new QFilter(AefAcelreFiledName.STATUS, "=", "1"));
        }
    }

    /**
     * Reverses the archived report records with the given unique keys.
     */
    public static void updateRptRecordToReserve(String className, List<String> uniquekeys, String billType,
            String reverseReason, String batchCode) {
        Set<String> keys = new HashSet<>(uniquekeys);
        keys.removeIf(Objects::isNull);
        if (!keys.isEmpty()) {
            reverse("aef_acelre", billType, reverseReason, batchCode, new QFilter(AefAcelreFiledName.UNIQUEKEY, "in", keys),
                    new QFilter(AefAcelreFiledName.STATUS, "=", "1"));
        }
    }

    /**
     * Marks the records of the bill type that match the filters reversed, with the reason and batch.
     */
    public static void reverse(String entity, String billType, String reason, String batchCode, QFilter... filters) {
        QFilter[] all = Arrays.copyOf(filters, filters.length + 1);
        all[filters.length] = new QFilter(AefAcelreFiledName.BILL_TYPE, "=", billType);
        DynamicObject[] records = BusinessDataServiceHelper.load(entity, "id,status,reason,batchcode", all);
        for (DynamicObject record : records) {
            record.set(AefAcelreFiledName.STATUS, "2");
            record.set(AefAcelreFiledName.REASON, reason);
            record.set(AefAcelreFiledName.BATCHCODE, batchCode);
        }
        if (records.length > 0) {
            SaveServiceHelper.save(records);
        }
    }
}
