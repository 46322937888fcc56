/*
 * Saves the archive records of a logic unit's run. A record replaces the earlier record of the same
 * bill (bill type + bill id) or of the same unique key (bill type + unique key), so archiving again
 * never duplicates a record.
 */
package kd.fi.aef.logic.common;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.aef.constant.AefAcelreFiledName;

public class SaveArchiveUtils {

    private static final String ENTITY = "aef_acelre";

    /**
     * Saves the records of the bills still to archive (needArchiveIds).
     */
    public static void saveDynamicObjects(String className, List<DynamicObject> records, String billName,
            Set<Long> needArchiveIds, String billType, String entity) {
        List<DynamicObject> toSave = records.stream()
                .filter(r -> needArchiveIds.contains(r.getLong(AefAcelreFiledName.BILL_ID))).collect(Collectors.toList());
        if (toSave.isEmpty()) {
            return;
        }
        Set<Long> billIds = toSave.stream().map(r -> r.getLong(AefAcelreFiledName.BILL_ID)).collect(Collectors.toSet());
        DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter(AefAcelreFiledName.BILL_TYPE, "=", billType),
                new QFilter(AefAcelreFiledName.BILL_ID, "in", billIds)});
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
    }

    /**
     * Saves all ledger records of the run; earlier records under the given keys or under the keys
     * of these records are removed first.
     */
    public static void batchSaveSubObjects(String className, List<DynamicObject> records, String billType,
            String billName, List<String> uniquekeys) {
        saveByUniqueKeys(records, billType, uniquekeys);
    }

    /**
     * Saves the report records of the run, in the same way as batchSaveSubObjects.
     */
    public static void batchSaveReportObjects(String className, List<DynamicObject> records, String billType,
            String billName, List<String> uniqueKeys) {
        saveByUniqueKeys(records, billType, uniqueKeys);
    }

    private static void saveByUniqueKeys(List<DynamicObject> records, String billType, List<String> uniqueKeys) {
        if (records.isEmpty()) {
            return;
        }
        Set<String> keys = new HashSet<>(uniqueKeys);
        records.forEach(r -> keys.add(r.getString(AefAcelreFiledName.UNIQUEKEY)));
        keys.removeIf(Objects::isNull);
        if (!keys.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter(AefAcelreFiledName.BILL_TYPE, "=", billType),
                    new QFilter(AefAcelreFiledName.UNIQUEKEY, "in", keys)});
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
