/*
 * Archives the fixed-asset card list report for one period of one organisation and depreciation
 * use. prepareListData yields only the context period id, so handleEachRowForList runs once. That
 * pass loads the period, org and depreciation use, builds account-book names and file names, asks
 * the fa AssetListPrintService for the printed report files, uploads each one, and records
 * descriptor XML info and an archive record. saveArchiveRecords then generates and uploads the
 * descriptor, sends the notice and saves or reverses the record under uniqueKey. The fields filled
 * in the row pass (fileName, desc, uniqueKey, fileUploadItem) carry that state into
 * saveArchiveRecords.
 */
package kd.fi.aef.logic.unit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.api.PrintContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.constant.BillType;
import kd.fi.aef.constant.ComonConstant;
import kd.fi.aef.constant.FpyBusinessType;
import kd.fi.aef.constant.OptCacheField;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.RowResult;
import kd.fi.aef.logic.common.ArchiveRecordUtils;
import kd.fi.aef.logic.common.ReversalUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.FileUploadItem;

/**
 * 固定资产卡片清单报表数据处理单元
 */
public class ArchiveFaRptCardReportLogicUnit extends AbstractArchiveLogicUnit {
    private static final Log logger = LogFactory.getLog(ArchiveFaRptCardReportLogicUnit.class);
    /**
     * Distributed cache in the archive module, used here only for the per-page archived-count
     * counter.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);

    private static final String CLASS_NAME = "ArchiveFaRptCardReportLogicUnit";

    /**
     * Filled in handleEachRowForList; desc is read again by saveArchiveRecords.
     */
    private String periodNumber, accountBookNo, accountBookName, fileName, fileSrcName, desc;

    /**
     * Has the form "orgId-depreuseId-periodId", the same as getBillidOrUniquekey; for example org
     * 10, use 3, period 202 gives "10-3-202".
     */
    private String uniqueKey;

    @Override
    protected List<?> prepareListData() {
        Long periodId = context.getPeriodId();
        List<Long> periodList = new ArrayList<>();
        periodList.add(periodId);
        // One row per run: the single period from the context.
        return periodList;
    }

    @Override
    protected RowResult handleEachRowForList(Object obj) {
        RowResult result = new RowResult();
        // Goes through String.valueOf, so any numeric object form of the id parses.
        Long periodId = Long.parseLong(String.valueOf(obj));
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "number,name");
        // An unknown period produces no upload and no record.
        if (period == null) {
            result.setNeedHandle(false);
            return result;
        }
        long orgId = context.getOrgId();
        String billType = context.getBillType();
        String institutionIssuesNo = "", institutionIssuesName = "";
        DynamicObject depreuseObject = BusinessDataServiceHelper.loadSingleFromCache(context.getFadepreuse(), "fa_depreuse");
        // Without a depreciation use, the institution-issue number and name stay empty strings,
        // and so does the depreuse XML entry.
        if (depreuseObject != null) {
            institutionIssuesNo = "fa_"+depreuseObject.getString("number");
            institutionIssuesName = depreuseObject.getString("name");
        }
        // The org is not null-checked.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number,name");
        String orgName = org.getString("name");
        String orgNumber = org.getString("number");
        periodNumber = CreateXmlUtil.dealPeriodNumber(period.getString("number"));
        accountBookNo = orgNumber;
        accountBookName = orgName;
        // 分账且为统管时，账簿编码和名称需拼接折旧用途
        if (context.isSplitBook() && context.isAws()) {
            accountBookNo = orgNumber + institutionIssuesNo;
            accountBookName = orgName + institutionIssuesName;
        }
        Long depreuseId = context.getFadepreuse();
        // Here obj is the period id from prepareListData.
        uniqueKey = orgId + "-" + depreuseId + "-" + obj;
        // 文件命名：单据类型_主体编码_期间.pdf
        Long uniqueId = (Long) obj;
        // For example, bill type fa_rpt_card, org O1 and period P3 give desc "fa_rpt_card_O1_P3"
        // and fileName "fa_rpt_card_O1_P3.pdf".
        desc = context.getBillType() + "_" + orgNumber + "_" + periodNumber;
        fileName = desc + ".pdf";
        String farptcardreportbillName = ResManager.loadKDString("固定资产清单","ArchiveFaRptCardReportLogicUnit_0","fi-aef-common");
        fileSrcName = periodNumber + "_" + farptcardreportbillName + "_" + orgNumber + "_" + institutionIssuesName + ".pdf";
        String batchCode = context.getBatchcode();
        // Matches what getBusinessType returns for fa_rpt_card.
        int businessType = FpyBusinessType.FA_RPT_CARD;
        Set<String> rptDataFileUrlSet = null;
        Map<String, Object> requestCasRptParamMap = new HashMap<>();
        if (ComonConstant.REVERSE.equals(context.getIsReverse())) {
            // Reversal builds the item without a URL and calls no print service, so
            // rptDataFileUrlSet stays null.
            fileUploadItem = new FileUploadItem(context.getArchivesCode(), accountBookNo, accountBookName, periodNumber, batchCode, businessType, fileName, null,
                    institutionIssuesNo, institutionIssuesName);
        } else {
            // 固定资产卡片清单报表查询
            requestCasRptParamMap = getRequestFaRptCardParamMap(obj);
            rptDataFileUrlSet = (Set<String>) DispatchServiceHelper.invokeBizService("fi", "fa", "AssetListPrintService", "printCardListRpt", requestCasRptParamMap);
            logger.info("billName: {}, printCardListRptFileUrl: {}", billName, rptDataFileUrlSet);
            // Every returned URL is downloaded and uploaded under the same fileName, so
            // fileUploadItem ends up holding the last one.
            for (String rptDataFileUrl : rptDataFileUrlSet) {
                try {
                    fileUploadItem = buildPrintFileUploadItem(context.getArchivesCode(), accountBookNo, accountBookName, periodNumber, batchCode, businessType, fileName,
                            rptDataFileUrl, null, institutionIssuesNo, institutionIssuesName);
                } catch (IOException e) {
                    logger.error(String.format("根据 rptDataFileUrl %1$s 下载文件失败 {%2$s}。",
                            rptDataFileUrl, ExceptionUtils.getExceptionStackTraceMessage(e)));
                    // A download failure stops the remaining URLs and propagates out of the row
                    // pass.
                    throw new KDBizException(String.format(ResManager.loadKDString("根据 rptDataFileUrl %1$s 下载文件失败，原因为 “%2$s”。"
                            ,"ArchiveCasReportByFpyLogicUnit_0","fi-aef-common"),rptDataFileUrl, ExceptionUtils.getExceptionStackTraceMessage(e)));
                }
                uploadFile(fileUploadItem, billName, CLASS_NAME, Boolean.FALSE);
            }
        }

        // A record and XML info are produced only when files came back or when reversing.
        // Otherwise xmlInfos stays unset, and saveArchiveRecords checks for that.
        if (CollectionUtils.isNotEmpty(rptDataFileUrlSet) || ComonConstant.REVERSE.equals(context.getIsReverse())) {
            List<Map<String, String>> xmlList = new ArrayList<>();
            // Concatenated without separators: org 10, use 3, period 202 give "103202", unlike the
            // dashed uniqueKey.
            String billId = orgId + "";
            billId += context.getFadepreuse();
            billId += "" + context.getPeriodId();
            Map<String, String> xmlMap = new HashMap<>();
            xmlMap.put("billid", billId);
            xmlMap.put("period", periodNumber);
            xmlMap.put("voucherorgname", accountBookName);
            xmlMap.put("voucherorgnumber", accountBookNo);
            xmlMap.put("file", fileName);
            xmlMap.put("filesrc", fileSrcName);
            xmlMap.put("subjno", "0");
            xmlMap.put("subj", "0");
            if (depreuseObject != null) {
                xmlMap.put("depreuse", depreuseObject.getString("number"));
            }
            xmlList.add(xmlMap);
            contextData.getFaRptCartOutputData().setXmlInfos(xmlList);
            DynamicObject temp = ArchiveRecordUtils.getGlRptDynamicObject(billType, BillType.getBillTypeDesc(billType), context.getApplicationId(), context.getSchemeId() + "",
                    requestCasRptParamMap, new Date(), context.getUploadWay(), uniqueId, userId, "1", null, null, uniqueKey, batchCode, context.getBooktypeId());
            // 补充账簿类型字段
            temp.set("booktypedim", "fa_depreuse");
            // Sets booktypedim and bookstype on the record, marking it as a fa_depreuse-dimension
            // book with the context book type id.
            temp.set("bookstype", context.getBooktypeId());
            result.setArchiveObject(temp);
        }
        // Set to the period id whatever the outcome, as an immutable singleton.
        context.setNeedArchiveIds(Collections.singleton(periodId));
        return result;
    }

    private Map<String, Object> getRequestFaRptCardParamMap(Object obj) {
        List<Long> orgIdList = new ArrayList<>(1);
        orgIdList.add(context.getOrgId());
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("printlang", PrintContext.get().getLang());
        paramMap.put("org", orgIdList);
        // 获取固定资产清单打印模板
        List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(context.getPrintTemplatetag(), PrintTemplate.class);
        String print = ArchiveSchemeHelper.queryPrintId(templateList.get(0).getTemplateNumber(), templateList.get(0).getPrintType());
        paramMap.put("templateId", print);
        paramMap.put("depreuseId", context.getFadepreuse());
        // Loaded directly rather than from cache, to read periodtype_id.
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(obj, "bd_period");
        Object periodtypeid = currPeriod.get("periodtype_id");
        paramMap.put("periodTypeId", periodtypeid);
        paramMap.put("periodId", obj);
        // periodId and endperiod are the same, so the report covers exactly one period.
        paramMap.put("endperiod", obj);
        // Both switches default to false when the system parameter is not set.
        boolean isIncludeClearCard = SysParamConfig.getBoolean(SysParamConfig.KEY_ISINCLUDECLEARCARD, false);
        paramMap.put("includeClearCard", isIncludeClearCard);
        boolean isIncludeUnAudit = SysParamConfig.getBoolean(SysParamConfig.KEY_ISINCLUDEUNAUDIT, false);
        paramMap.put("includeUnAudit", isIncludeUnAudit);
        return paramMap;
    }

    @Override
    protected void saveArchiveRecords(ArchiveContext context) {
        // In archive mode with no XML info, the page's archived counter is decremented; a missing
        // counter counts as 0, so it becomes "-1". Pending ids are cleared and nothing is
        // uploaded.
        if (ComonConstant.ARCHIEVE.equals(context.getIsReverse()) && contextData.getFaRptCartOutputData().getXmlInfos().isEmpty()) {
            String hasarchieveCountKey = context.getPageId() + OptCacheField.HASARCHIEVE_COUNT;
            String countString = cache.get(hasarchieveCountKey);
            int count = countString == null ? 0 : Integer.parseInt(countString);
            cache.put(hasarchieveCountKey, count - 1 + "");
            context.setNeedArchiveIds(new HashSet<>());
            return;
        }
        // These values, with the XML infos set in the row pass, feed descriptor generation.
        contextData.getFaRptCartOutputData().setFileUploadItem(fileUploadItem);
        contextData.getFaRptCartOutputData().setFlag(flag);
        contextData.getFaRptCartOutputData().setDesc(desc);
        fileUploadItem = getDocumentServerHandler().generateDescriptFile(context, contextData, DescriptType.FA_RPT_CARD);
        if (fileUploadItem != null) {
            this.uploadFile(fileUploadItem, billName, getClass().getName(), Boolean.TRUE);
        }
        List<String> uniqueKeys = new ArrayList<>(2);
        uniqueKeys.add(uniqueKey);
        // 发送归档通知
        noticeArchive(fileUploadItem);

        if (ComonConstant.ARCHIEVE.equals(context.getIsReverse())) {
            // isReverse "1" batch-saves the report record by uniqueKey; other values mark the
            // existing record reversed.
            SaveArchiveUtils.batchSaveReportObjects(CLASS_NAME, contextData.getArchiveObjects(), context.getBillType(), billName, uniqueKeys);
        } else {
            ReversalUtils.updateRptRecordToReserve(CLASS_NAME, uniqueKeys, context.getBillType(), this.context.getReverseReason(), context.getBatchcode());
        }
    }

    /**
     * Only fa_rpt_card maps to a descriptor type; any other type gives null.
     */
    private DescriptType getDescriptType(String billType) {
        DescriptType descriptType;
        switch (billType) {
            case "fa_rpt_card":
                descriptType = DescriptType.FA_RPT_CARD;
                break;
            default:
                descriptType = null;
        }
        return descriptType;
    }

    /**
     * Only fa_rpt_card maps to 25; any other type gives 0.
     */
    private int getBusinessType(String billType) {
        int businessType;
        switch (billType) {
            case "fa_rpt_card":
                businessType = FpyBusinessType.FA_RPT_CARD;
                break;
            default:
                businessType = 0;
        }
        return businessType;
    }

    @Override
    protected Map<String, ?> prePareMapData() {
        // Returns null rather than an empty map; this unit is list-driven.
        return null;
    }

    @Override
    protected List<Attach> getAttachments(RowResult result, ArchiveContext context) {
        // This report has no bill attachments, so null is returned rather than an empty list.
        return null;
    }

    @Override
    protected List<Attach> getProcessAttachments(RowResult result, ArchiveContext context) {
        return null;
    }

    @Override
    protected RowResult handleEachRowForMap(Object key, Object value) {
        return null;
    }

    @Override
    protected String getBillidOrUniquekey(Object obj) {
        // Same format as the uniqueKey built in the row pass, so the keys line up with the saved
        // record.
        return context.getOrgId() + "-" + context.getFadepreuse() + "-" + obj;
    }
}
