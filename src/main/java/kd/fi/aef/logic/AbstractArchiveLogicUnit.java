/*
 * Base of the logic units. archive(context) is the entry the host calls: it loads the archive
 * scheme, fills the fields the units read (bill name, print settings, user, date, operation flag,
 * cache, upload and notice addresses with the login token), then runs the unit: prePareMapData
 * (null or empty means list-driven) or prepareListData, one handleEachRow* call per row, the upload
 * of each handled row's attachments when the scheme asks for them, and finally
 * saveArchiveRecords. The archive record of each row goes to contextData.getArchiveObjects() and
 * the reversal key of each handled row to context.getReverseBillidOrUniquekeys().
 */
package kd.fi.aef.logic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.BusinessTypeUtils;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.FpyOperateUtil;
import kd.fi.aef.constant.AefAcelreFiledName;
import kd.fi.aef.constant.AefEntityName;
import kd.fi.aef.constant.ComonConstant;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.FpyDocumentServerHandler;
import kd.fi.aef.logic.output.IDocumentServerHandler;

public abstract class AbstractArchiveLogicUnit {

    protected ArchiveContext context;
    protected ContextData contextData;
    protected Map<Long, List<Attach>> attachMap;
    /**
     * Generated file name -> source file, and bill id -> generated file.
     */
    protected Map<Object, FileDesc> billFileMap;
    protected String billName;
    protected FileUploadItem fileUploadItem;
    /**
     * The scheme's print template (print sample), null when it names none.
     */
    protected String printId;
    protected Map<Long, PrintIdandType> billIdAndPrintIdMap;
    protected List<DynamicObject> errDyns;
    protected Long userId;
    protected Date currentDate;
    /**
     * The operation of the run: "1" archive, "2" reverse.
     */
    protected String flag;
    protected DistributeCache cache;

    private DynamicObject scheme;
    private String uploadUrl;
    private String uploadNoticeUrl;

    public void archive(ArchiveContext context) {
        this.context = context;
        this.contextData = new ContextData();
        scheme = BusinessDataServiceHelper.loadSingle(context.getSchemeId(), "aef_archivescheme");
        String billType = context.getBillType();
        billName = EntityMetadataCache.getDataEntityType(billType).getDisplayName();
        String printSample = scheme.getString("printsample");
        printId = StringUtils.isNotBlank(printSample) ? ArchiveSchemeHelper.queryPrintId(printSample, context.getPrintType()) : null;
        Set<Long> ids = context.getIds();
        billIdAndPrintIdMap = ids == null || ids.isEmpty() ? new HashMap<>()
                : ArchiveSchemeHelper.getBillIdAndPrintIdMap(billType, ids, context.getPrintTemplatetag());
        userId = Long.valueOf(RequestContext.get().getCurrUserId());
        currentDate = new Date();
        flag = context.getIsReverse();
        cache = CacheHelper.getDistributeCache(CacheModule.archive);
        errDyns = new ArrayList<>();
        billFileMap = new HashMap<>();
        String baseUrl = FpyOperateUtil.getBaseUrl(scheme);
        String token = FpyOperateUtil.login(baseUrl, scheme.getString(AefEntityName.USERNAME), scheme.getString(AefEntityName.PASSWORD));
        uploadUrl = baseUrl + AefEntityName.FPY_UPLOAD_SUFFIX + token;
        uploadNoticeUrl = baseUrl + AefEntityName.FPY_NOTICE_SUFFIX + token;

        Map<String, ?> mapData = prePareMapData();
        if (mapData != null && !mapData.isEmpty()) {
            for (Map.Entry<String, ?> entry : mapData.entrySet()) {
                handleRowResult(entry.getKey(), handleEachRowForMap(entry.getKey(), entry.getValue()));
            }
        } else {
            List<?> rows = prepareListData();
            if (rows != null) {
                for (Object row : rows) {
                    handleRowResult(row, handleEachRowForList(row));
                }
            }
        }
        saveArchiveRecords(context);
    }

    protected abstract Map<String, ?> prePareMapData();

    protected abstract List<?> prepareListData();

    protected abstract RowResult handleEachRowForMap(Object key, Object value);

    protected abstract RowResult handleEachRowForList(Object obj);

    protected abstract List<Attach> getAttachments(RowResult result, ArchiveContext context);

    protected abstract List<Attach> getProcessAttachments(RowResult result, ArchiveContext context);

    protected abstract void saveArchiveRecords(ArchiveContext context);

    /**
     * The reversal key of a row (the row key, or the object of a list row).
     */
    protected String getBillidOrUniquekey(Object obj) {
        return String.valueOf(obj);
    }

    /**
     * Uploads a file (isDescriptor FALSE) or the descriptor (TRUE) to the archive server. A refusal
     * is a KDBizException; a refused descriptor names the refused bill-id keys in its args.
     */
    protected void uploadFile(FileUploadItem item, String billName, String className, Boolean isDescriptor) {
        FpyOperateUtil.upload(uploadUrl, item, Boolean.TRUE.equals(isDescriptor), context.getIsReverse());
    }

    /**
     * Tells the archive server that the run's files are complete (the item without its file).
     */
    protected void noticeArchive(FileUploadItem item) {
        if (item == null) {
            return;
        }
        FpyOperateUtil.notice(uploadNoticeUrl, item, context.getIsReverse());
    }

    /**
     * The item of a printed bill, with the file downloaded from pdfUrl.
     */
    protected FileUploadItem buildPrintFileUploadItem(String archivesCode, String orgNo, String orgName, String dateStr,
            String batchCode, int businessType, String fileName, String pdfUrl, FileDesc fileDesc) throws IOException {
        FileUploadItem item = new FileUploadItem(archivesCode, orgNo, orgName, dateStr, batchCode, businessType, fileName, pdfUrl);
        item.setFileBytes(FileUtils.getFileBytes(pdfUrl));
        return item;
    }

    /**
     * The item of a printed report, with the file downloaded from url.
     */
    protected FileUploadItem buildPrintFileUploadItem(String archivesCode, String accountBookNo, String accountBookName,
            String periodNumber, String batchCode, int businessType, String fileName, String url, FileDesc fileDesc,
            String institutionIssuesNo, String institutionIssuesName) throws IOException {
        FileUploadItem item = new FileUploadItem(archivesCode, accountBookNo, accountBookName, periodNumber, batchCode,
                businessType, fileName, url, institutionIssuesNo, institutionIssuesName);
        item.setFileBytes(FileUtils.getFileBytes(url));
        return item;
    }

    /**
     * Writes the archived file name of each saved bill (billFileMap) into its archive record.
     */
    protected void saveFilePath() {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject record : contextData.getArchiveObjects()) {
            Long billId = record.getLong(AefAcelreFiledName.BILL_ID);
            FileDesc file = billFileMap.get(billId);
            if (file != null && context.getNeedArchiveIds().contains(billId)) {
                record.set(AefAcelreFiledName.FILENAME, file.getFileName());
                records.add(record);
            }
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The handler of the scheme's upload way; only the FPY way ("3") has one.
     */
    protected IDocumentServerHandler getDocumentServerHandler() {
        String uploadWay = scheme.getString(AefEntityName.UPLOADWAY);
        if (!ComonConstant.UPLOADWAY_FPY.equals(uploadWay)) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的上传方式：%s",
                    "AbstractArchiveLogicUnit_0", "fi-aef-common"), uploadWay));
        }
        return new FpyDocumentServerHandler();
    }

    private void handleRowResult(Object row, RowResult result) {
        if (result == null) {
            return;
        }
        if (result.getArchiveObject() != null) {
            contextData.getArchiveObjects().add(result.getArchiveObject());
        }
        if (!result.isNeedHandle()) {
            return;
        }
        Object key = result.getCurrenKey() != null ? result.getCurrenKey() : row;
        String id = String.valueOf(key);
        context.getReverseBillidOrUniquekeys().put(getBillidOrUniquekey(key), id.matches("-?\\d{1,18}") ? Long.valueOf(id) : 0L);
        // Attachments go with the archived files only; a reversal uploads no file.
        if (ComonConstant.ARCHIEVE.equals(context.getIsReverse())) {
            if (ComonConstant.YES.equals(scheme.getString("isneedattachfile"))) {
                uploadAttachments(key, getAttachments(result, context));
            }
            if (ComonConstant.YES.equals(scheme.getString("isneedprocessattachfile"))) {
                uploadAttachments(key, getProcessAttachments(result, context));
            }
        }
    }

    private void uploadAttachments(Object billId, List<Attach> attaches) {
        if (attaches == null || fileUploadItem == null) {
            return;
        }
        for (Attach attach : attaches) {
            FileUploadItem item = LogicUtils.copyUploadItem(fileUploadItem);
            item.setFileName(billId + "_" + attach.getFileName());
            item.setBusinessType(BusinessTypeUtils.getBusinessType(context.getBillType(), true));
            try {
                item.setFileBytes(FileUtils.getFileBytes(attach.getUrl()));
            } catch (IOException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("IOException%1$s上传至文件服务器失败，原因为“%2$s”。",
                        "AbstractArchiveLogicUnit_1", "fi-aef-common"), billName, e.getMessage()));
            }
            uploadFile(item, billName, getClass().getName(), Boolean.FALSE);
        }
    }
}
