/*
 * Queries and record builders shared by the archive units: the account lists of the ledger
 * reports, the archive records (aef_acelre) of a bill or a report, the bills already archived,
 * image numbers, and a bill's transaction and approval-flow attachments.
 */
package kd.fi.aef.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.fi.aef.constant.AefAcelreFiledName;
import kd.fi.aef.constant.AefEntityName;
import kd.fi.aef.entity.Attach;
import kd.fi.aef.helper.QueryFinanceBillHelper;

/**
 * Stateless static helpers; each query builds and returns a new collection, which is empty when
 * nothing matches.
 */
public class SingleArchiveUtil {

    /**
     * Ids of the leaf accounts of the params' org.
     */
    public static Set<Long> getAllDetailAccountId(Map<String, Object> params) {
        return queryAccountIds(params, new QFilter("isleaf", "=", Boolean.TRUE));
    }

    /**
     * Ids of the first-level accounts of the params' org.
     */
    public static Set<Long> getAllFirstLevelAccountId(Map<String, Object> params) {
        return queryAccountIds(params, new QFilter("level", "=", 1));
    }

    /**
     * The org filter taken from params and the given filter must both hold; the set drops
     * duplicate ids.
     */
    private static Set<Long> queryAccountIds(Map<String, Object> params, QFilter filter) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id",
                new QFilter[]{new QFilter("org", "=", params.get("org")), filter})) {
            ids.add(account.getLong("id"));
        }
        return ids;
    }

    /**
     * The archive record of one bill row (aliases id, bill number and org of the row).
     */
    public static DynamicObject getArhieveRecordDynamicObject(String billType, String application, String schemeId,
            Row row, Long userId, Date date, String uploadway, String status, String archieveId, Date billDate,
            String filePath, String batchCode) {
        // The fields every record shares are set first; the lines below add only the ones that
        // come from the row.
        DynamicObject record = newRecord(billType, application, schemeId, userId, date, uploadway, status,
            archieveId, filePath, batchCode);
        // ArchiveUtil.getFieldName gives the name under which the row carries a field of this bill
        // type; id and bill number are read that way, while org is read under the plain name
        // "org", so the row's query must select an org column.
        record.set(AefAcelreFiledName.BILL_ID, row.getLong(ArchiveUtil.getFieldName(billType, "id")));
        record.set(AefAcelreFiledName.BILL_NO, row.getString(ArchiveUtil.getFieldName(billType, QueryFinanceBillHelper.getBillNo(billType))));
        record.set(AefAcelreFiledName.ORG, row.getLong("org"));
        // The business date comes from the caller, not from the row.
        record.set(AefAcelreFiledName.BILLBIZDATE, billDate);
        return record;
    }

    /**
     * The archive record of one report run: billId is the period id, uniqueKey starts with the org.
     */
    public static DynamicObject getArhieveRecordRptDynamicObject(String billType, String application, String schemeId,
            Map<String, Object> params, Date date, String uploadway, Long billId, Long userId, String status,
            String archieveId, String filePath, String uniqueKey, String batchCode, Long booktypeId) {
        DynamicObject record = newRecord(billType, application, schemeId, userId, date, uploadway, status,
            archieveId, filePath, batchCode);
        // With null params, org and end period are both set to null.
        Object org = params == null ? null : params.get("org");
        record.set(AefAcelreFiledName.BILL_ID, billId);
        // When org is a list only its first element is stored, e.g. [101, 102] stores 101; a
        // single value is stored as it is.
        record.set(AefAcelreFiledName.ORG, org instanceof List ? ((List<?>) org).get(0) : org);
        record.set(AefAcelreFiledName.ENDPERIOD, params == null ? null : params.get("endperiod"));
        record.set(AefAcelreFiledName.UNIQUEKEY, uniqueKey);
        // Both book-type fields are set only when a book type id is given, and the dimension field
        // then always names the accounting-book-type entity.
        if (booktypeId != null) {
            record.set(AefAcelreFiledName.BOOKTYPEDIM, AefEntityName.BD_ACCOUNTBOOKSTYPE);
            record.set(AefAcelreFiledName.BOOKSTYPE, booktypeId);
        }
        return record;
    }

    /**
     * A new archive record with the fields that every kind of record carries.
     */
    public static DynamicObject newRecord(String billType, String application, String schemeId, Long userId,
            Date date, String uploadway, String status, String archieveId, String filePath, String batchCode) {
        // The record is only built here; nothing is saved.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(AefEntityName.AEF_ACELRE);
        record.set(AefAcelreFiledName.BILL_TYPE, billType);
        record.set(AefAcelreFiledName.APP_ID, application);
        // schemeId arrives as text; Long.valueOf throws NumberFormatException for null or
        // non-numeric input.
        record.set(AefAcelreFiledName.SCHEME_ID, Long.valueOf(schemeId));
        record.set(AefAcelreFiledName.UPLOADWAY, uploadway);
        record.set(AefAcelreFiledName.CREATOR, userId);
        // Creation time and archive time both take the same date.
        record.set(AefAcelreFiledName.CREATETIME, date);
        record.set(AefAcelreFiledName.ARCHIEVETIME, date);
        record.set(AefAcelreFiledName.STATUS, status);
        record.set(AefAcelreFiledName.ARCHIEVEID, archieveId);
        record.set(AefAcelreFiledName.IMAGEPATH, filePath);
        record.set(AefAcelreFiledName.BATCHCODE, batchCode);
        return record;
    }

    /**
     * The ids that already have an archived (status "1") record of this bill type.
     */
    public static Set<Long> getFilingIds(String billType, Set<Long> ids) {
        Set<Long> filingIds = new HashSet<>();
        // All three filters must hold, so ids whose records carry only other statuses are left
        // out; the result is always a subset of ids.
        for (DynamicObject record : QueryServiceHelper.query(AefEntityName.AEF_ACELRE, AefAcelreFiledName.BILL_ID,
                new QFilter[]{new QFilter(AefAcelreFiledName.BILL_TYPE, "=", billType),
                    new QFilter(AefAcelreFiledName.BILL_ID, "in", ids), new QFilter(AefAcelreFiledName.STATUS, "=", "1")})) {
            filingIds.add(record.getLong(AefAcelreFiledName.BILL_ID));
        }
        return filingIds;
    }

    /**
     * Image numbers per image type and bill, from the bills' image paths (aef_archieve_imagepath).
     */
    public static Map<String, Map<Long, List<String>>> getImageNumberMap(String billType, Set<Long> ids) {
        Map<String, Map<Long, List<String>>> map = new HashMap<>();
        for (DynamicObject image : QueryServiceHelper.query(AefEntityName.ARCHIEVE_IMAGEPATH, "billid,imagetype,imagenumber",
                new QFilter[]{new QFilter("billtype", "=", billType), new QFilter("billid", "in", ids)})) {
            // Outer key is the image type and inner key the bill id; each row appends its number,
            // so a bill with two images of one type gets a two-element list under that type.
            map.computeIfAbsent(image.getString("imagetype"), k -> new HashMap<>())
                .computeIfAbsent(image.getLong("billid"), k -> new ArrayList<>()).add(image.getString("imagenumber"));
        }
        return map;
    }

    /**
     * The transaction attachments of the bills (all panels when attachtabJson is blank).
     */
    public static Map<Long, List<Attach>> getIdAndAttacheFiles(String billType, Set<Long> ids) {
        // A null attachtabJson skips the panel filter, and plain Attach objects are built.
        return getIdAndAttacheFiles(billType, ids, null, Attach::new);
    }

    /**
     * The transaction attachments of the bills in bos_attachment, limited to the panels named by
     * the keys of attachtabJson when it is not blank.
     */
    public static <A extends Attach> Map<Long, List<A>> getIdAndAttacheFiles(String billType, Set<Long> ids,
            String attachtabJson, Supplier<A> factory) {
        Map<Long, List<A>> map = new HashMap<>();
        List<QFilter> qfilters = new ArrayList<>();
        if (StringUtils.isNotBlank(attachtabJson)) {
            // Only the JSON's keys are used as panel names; e.g. {"p1":1,"p2":1} keeps attachments
            // of panels p1 and p2.
            Map<?, ?> attachtabmap = SerializationUtils.fromJsonString(attachtabJson, Map.class);
            qfilters.add(new QFilter("fattachmentpanel", "in", attachtabmap.keySet()));
        }
        qfilters.add(new QFilter("fbilltype", "=", billType));
        // The ids are compared as strings against finterid.
        qfilters.add(new QFilter("finterid", "in", ids.stream().map(String::valueOf).collect(Collectors.toSet())));
        String algoKey = "kd.fi.aef.common.util.SingleArchiveUtil.getIdAndAttaches";
        // Rows come ordered by finterid, and try-with-resources closes the DataSet even when
        // building an attach throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_attachment",
                "fextname,fbilltype,ffileid,finterid,fattachmentname", qfilters.toArray(new QFilter[0]), "finterid")) {
            for (Row row : dataSet) {
                A attach = newAttach(factory, row.getString("finterid"), billType, row.getString("fextname"),
                    row.getString("fattachmentname"), row.getString("ffileid"));
                // Grouped under the numeric value of the same finterid column; bills without
                // attachments get no key.
                map.computeIfAbsent(row.getLong("finterid"), id -> new ArrayList<>()).add(attach);
            }
        }
        return map;
    }

    /**
     * The approval-flow attachments of one bill.
     */
    public static List<Attach> getIdAndProcessAttacheFiles(String billType, Long id) {
        return getIdAndProcessAttacheFiles(billType, id, Attach::new);
    }

    /**
     * The approval-flow attachments of one bill: the workflow's attachment ids read from
     * bd_attachment (an id listed under several entries is read once).
     */
    public static <A extends Attach> List<A> getIdAndProcessAttacheFiles(String billType, Long id, Supplier<A> factory) {
        Set<Long> fids = new HashSet<>();
        for (List<ApprovalAttachmentInfo> infos : WorkflowServiceHelper.getProcessAttachmentsInfo(billType, id.toString()).values()) {
            for (ApprovalAttachmentInfo info : infos) {
                // Workflow attachment ids are text; Long.valueOf throws on a non-numeric id.
                fids.add(Long.valueOf(info.getId()));
            }
        }
        List<A> list = new ArrayList<>();
        String algoKey = "kd.fi.aef.common.util.SingleArchiveUtil.getIdAndProcessAttacheFiles";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "bd_attachment", "number,name,type,url,size",
                new QFilter[]{new QFilter("id", "in", fids)}, null)) {
            for (Row row : dataSet) {
                // The attachment's type, name and url fill the extension, file name and url; the
                // id passed in becomes the bill id of every entry.
                list.add(newAttach(factory, id.toString(), billType, row.getString("type"), row.getString("name"),
                    row.getString("url")));
            }
        }
        return list;
    }

    /**
     * Shared builder for both attachment sources; the factory lets callers obtain a subclass of
     * Attach with these common fields filled.
     */
    private static <A extends Attach> A newAttach(Supplier<A> factory, String billId, String billType, String extName,
            String fileName, String url) {
        A attach = factory.get();
        attach.setBillId(billId);
        attach.setBillType(billType);
        attach.setExtName(extName);
        attach.setFileName(fileName);
        attach.setUrl(url);
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // Size is asked for only when the url is non-null and the file service reports it exists;
        // otherwise fileSize stays at its default of 0.
        if (url != null && fileService.exists(url)) {
            attach.setFileSize(fileService.getSize(url));
        }
        return attach;
    }
}
