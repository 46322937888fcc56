/*
 * Base of the units that archive the FPY way. archive() fills the fields the units read from the
 * archive context and the archive scheme (server address, login token, print settings), then runs
 * execute(). The members below upload and notice through the archive server and keep the archive
 * records (aef_acelre), batch settings (aef_archieveconfig) and invoice-pool entries.
 */
package kd.fi.aef.logicunit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.BusinessTypeUtils;
import kd.fi.aef.common.util.ContextUtil;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.FpyOperateUtil;
import kd.fi.aef.constant.AefAcelreFiledName;
import kd.fi.aef.constant.AefArchieveconfig;
import kd.fi.aef.constant.AefEntityName;
import kd.fi.aef.entity.FpyUploadItem;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.logic.common.ReversalUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;

public abstract class AbstractArchiveLogicUnit {

    private static final Log logger = LogFactory.getLog(AbstractArchiveLogicUnit.class);
    private static final String INVOICE_POOL = "aef_invoicepool";

    protected ArchiveContext context;
    protected Set<Long> ids;
    protected String billType;
    protected String billName;
    protected String archivesCode;
    protected String batchCode;
    protected String uploadUrl;
    protected String uploadNoticeUrl;
    protected String pageId;
    protected String printSample;
    protected String printId;
    protected int printType;
    protected Map<Long, PrintIdandType> billIdAndPrintIdMap;
    protected String isReverse;
    protected String isNeedAttachFile;
    protected String isNeedProcessAttachFile;
    protected String flag;
    protected String application;
    protected String schemeId;
    protected Long userId;
    protected String uploadway;
    protected Long orgId;
    protected Long periodId;
    protected Long booktypeId;
    protected boolean isSplitbook;

    /**
     * The host's entry: fills the fields from the context and its archive scheme (logging in to
     * the archive server), then runs the unit.
     */
    public void archive(ArchiveContext context) {
        this.context = context;
        billType = context.getBillType();
        ids = context.getIds();
        billName = EntityMetadataCache.getDataEntityType(billType).getDisplayName();
        archivesCode = context.getArchivesCode();
        batchCode = context.getBatchcode();
        pageId = context.getPageId();
        isReverse = context.getIsReverse();
        flag = context.getIsReverse();
        application = context.getApplicationId();
        schemeId = String.valueOf(context.getSchemeId());
        uploadway = context.getUploadWay();
        orgId = context.getOrgId();
        periodId = context.getPeriodId();
        booktypeId = context.getBooktypeId();
        userId = Long.valueOf(RequestContext.get().getCurrUserId());
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(context.getSchemeId(), AefEntityName.AEF_ARCHIVESCHEME);
        isSplitbook = scheme.getBoolean(AefEntityName.ISSPLITBOOK);
        isNeedAttachFile = scheme.getString("isneedattachfile");
        isNeedProcessAttachFile = scheme.getString("isneedprocessattachfile");
        printType = context.getPrintType();
        printSample = scheme.getString("printsample");
        printId = StringUtils.isNotBlank(printSample) ? ArchiveSchemeHelper.queryPrintId(printSample, printType) : null;
        billIdAndPrintIdMap = ids == null || ids.isEmpty() ? Collections.emptyMap()
            : ArchiveSchemeHelper.getBillIdAndPrintIdMap(billType, ids, context.getPrintTemplatetag());
        String baseUrl = FpyOperateUtil.getBaseUrl(scheme);
        String token = FpyOperateUtil.login(baseUrl, scheme.getString(AefEntityName.USERNAME),
            scheme.getString(AefEntityName.PASSWORD));
        uploadUrl = baseUrl + AefEntityName.FPY_UPLOAD_SUFFIX + token;
        uploadNoticeUrl = baseUrl + AefEntityName.FPY_NOTICE_SUFFIX + token;
        execute();
    }

    protected abstract void execute();

    /**
     * Uploads the item's file. A descriptor's filebase64 holds the XML text when it arrives; it
     * is sent as base64 with its MD5. A refused descriptor is a KDBizException (with the refused
     * keys as args); a refused file is an IOException (undeclared), which the units catch as one.
     */
    protected void uploadFile(String url, FpyUploadItem item, String billName, String className, Boolean isDescriptor) {
        if (Boolean.TRUE.equals(isDescriptor)) {
            item.setFileBytes(item.getFilebase64().getBytes(StandardCharsets.UTF_8));
        }
        try {
            FpyOperateUtil.upload(url, item, Boolean.TRUE.equals(isDescriptor), isReverse);
        } catch (KDBizException e) {
            if (Boolean.TRUE.equals(isDescriptor)) {
                throw e;
            }
            AbstractArchiveLogicUnit.<RuntimeException>sneakyThrow(new IOException(e.getMessage(), e));
        }
        logger.info("{} {}: uploaded {}", className, billName, item.getFileName());
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void sneakyThrow(Throwable t) throws E {
        throw (E) t;
    }

    /**
     * Tells the archive server that the batch is complete (the item's fields without the file).
     */
    protected void noticeArchive(String url, FpyUploadItem item, String billName, String className) {
        FpyOperateUtil.notice(url, item, isReverse);
        logger.info("{} {}: notice {}", className, billName, item.getFileName());
    }

    /**
     * A new item holding the file at url.
     */
    protected FpyUploadItem buildPrintFileUploadItem(String archivesCode, String accountBookNo, String accountBookName,
            String period, String batchCode, int businessType, String fileName, String url, String institutionIssuesNo,
            String institutionIssuesName) throws IOException {
        FpyUploadItem item = new FpyUploadItem(archivesCode, accountBookNo, accountBookName, period, batchCode,
            businessType, fileName, url, institutionIssuesNo, institutionIssuesName);
        item.setFileBytes(FileUtils.getFileBytes(url));
        return item;
    }

    /**
     * Loads the file at url into the item.
     */
    protected void setAttachmentsRelatedInfo(FpyUploadItem item, String url) throws IOException {
        item.setUrl(url);
        item.setFileBytes(FileUtils.getFileBytes(url));
    }

    /**
     * Loads the printed file into the item, as the bill's main file.
     */
    protected void setPrintFileRelatedInfo(FpyUploadItem item, String pdfUrl) throws IOException {
        item.setBusinessType(BusinessTypeUtils.getBusinessType(billType, false));
        setAttachmentsRelatedInfo(item, pdfUrl);
    }

    /**
     * Saves the records of the given bills, replacing earlier records of the same bills.
     */
    protected void saveDynamicObjects(String className, List<DynamicObject> records, String billName, Set<Long> ids,
            String billType) {
        SaveArchiveUtils.saveDynamicObjects(className, records, billName, ids, billType, AefEntityName.AEF_ACELRE);
    }

    /**
     * Saves the report record under uniqueKey, replacing an earlier one.
     */
    protected void saveReportObjects(String className, List<DynamicObject> records, String billType, String billName,
            String uniqueKey) {
        SaveArchiveUtils.batchSaveReportObjects(className, records, billType, billName, Collections.singletonList(uniqueKey));
    }

    /**
     * Marks the records of the bills reversed (status "2") with the reason and batch.
     */
    protected void updateRecordToReserve(String className, Set<Long> ids, String billType, String reverseReason,
            String batchCode) {
        ReversalUtils.reverse(AefEntityName.AEF_ACELRE, billType, reverseReason, batchCode,
            new QFilter(AefAcelreFiledName.BILL_ID, "in", ids));
    }

    /**
     * Marks the report record of uniqueKey reversed (status "2") with the reason and batch.
     */
    protected void updateRptRecordToReserve(String className, String uniqueKey, String billType, String reverseReason,
            String batchCode) {
        ReversalUtils.reverse(AefEntityName.AEF_ACELRE, billType, reverseReason, batchCode,
            new QFilter(AefAcelreFiledName.UNIQUEKEY, "=", uniqueKey));
    }

    /**
     * Stores the batch setting of an archive run (one row per bill type and batch).
     */
    protected void saveArchieveconfig(String billType, String batchCode, String isNeedAttachFile,
            String isNeedProcessAttachFile, String archiverange) {
        deleteArchieveconfig(billType, batchCode);
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject(AefArchieveconfig.ENTITYNAME);
        config.set(AefArchieveconfig.BILLTYPE, billType);
        config.set(AefArchieveconfig.BATCHCODE, batchCode);
        config.set(AefArchieveconfig.ARCHIVERANGE_TAG, archiverange);
        config.set(AefArchieveconfig.ISNEEDATTACHFILE, isNeedAttachFile);
        config.set(AefArchieveconfig.ISNEEDPROCESSATTACHFILE, isNeedProcessAttachFile);
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    protected void deleteArchieveconfig(String billType, String batchCode) {
        DeleteServiceHelper.delete(AefArchieveconfig.ENTITYNAME, new QFilter[]{
            new QFilter(AefArchieveconfig.BILLTYPE, "=", billType), new QFilter(AefArchieveconfig.BATCHCODE, "=", batchCode)});
    }

    protected String toBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Adds an invoice-pool entry for the JSON's org, source bill number, ticket type and bill id
     * to the pool under ticketType. fileName names the entry's file (default: the XBRL file name);
     * the other parameters are not used by these units.
     */
    protected void insertInvoicePool(Map<String, Set<DynamicObject>> pool, JSONObject json, String ticketType,
            String fileName, String fileUrl, String invoiceCode, String invoiceNo) {
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject(INVOICE_POOL);
        entry.set("org", json.getLong("org"));
        entry.set("sourcebillno", json.getString("sourcebillno"));
        entry.set("tickettype", json.getString("tickettype"));
        entry.set("billid", json.getLong("billid"));
        entry.set("filename", fileName != null ? fileName : ContextUtil.createXBRLFilename(ticketType, json));
        entry.set("createtime", new Date());
        pool.computeIfAbsent(ticketType, type -> new HashSet<>()).add(entry);
    }

    /**
     * Saves the pool's entries, replacing earlier entries of the same ticket type and bill.
     */
    protected void saveInvoice(Map<String, Set<DynamicObject>> pool) {
        List<DynamicObject> entries = new ArrayList<>();
        pool.forEach((type, set) -> {
            deletePool(type, set.stream().map(entry -> entry.getLong("billid")).collect(Collectors.toSet()));
            entries.addAll(set);
        });
        if (!entries.isEmpty()) {
            SaveServiceHelper.save(entries.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Deletes the bank-statement ("bkrs") pool entries of the bills.
     */
    protected void deleteBkrs(Set<Long> ids) {
        deletePool("bkrs", ids);
    }

    private void deletePool(String ticketType, Set<Long> billIds) {
        DeleteServiceHelper.delete(INVOICE_POOL, new QFilter[]{
            new QFilter("tickettype", "=", ticketType), new QFilter("billid", "in", billIds)});
    }
}
