/*
 * Archives a fixed-asset card list report for one org and one period. In archive mode it asks the
 * fixed-asset service to print the report and uploads each returned file. In reversal mode it only
 * builds the upload item. If archiving produced no file, it lowers a shared archived-count in the
 * distributed cache and stops. Otherwise it uploads an XML description keyed by period and
 * depreciation use, then saves or reverses the report archive record and sends the archive notice.
 */
package kd.fi.aef.logicunit.fpy;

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
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.constant.ComonConstant;
import kd.fi.aef.constant.FpyBusinessType;
import kd.fi.aef.constant.OptCacheField;
import kd.fi.aef.entity.FpyUploadItem;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.logic.common.FPYXmlUtils;
import kd.fi.aef.logicunit.AbstractArchiveLogicUnit;

public class ArchiveFaRptCardReportByFpyLogicUnit extends AbstractArchiveLogicUnit {

    private static final Log logger = LogFactory.getLog(ArchiveFaRptCardReportByFpyLogicUnit.class);
    private static final String CLASS_NAME = "ArchiveFaRptCardReportByFpyLogicUnit";

    /**
     * Distributed cache for the archive module, used here only for the per-page archived counter.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);

    @Override
    protected void execute() {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "number,name");
        // With no period found, nothing is uploaded, recorded or added to the archive ids.
        if (period == null) {
            return;
        }
        // This business type is passed to every upload item built in this run.
        int businessType = FpyBusinessType.FA_RPT_CARD;
        List<Map<String, String>> xmlList = new ArrayList<>();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number,name");
        String orgName = org.getString("name");
        String orgNumber = org.getString("number");
        String periodName = period.getString("name");
        String periodNumber = CreateXmlUtil.dealPeriodNumber(period.getString("number"));
        // For example, bill type fa_rpt_card, org number A01 and a processed period number P give
        // desc "fa_rpt_card_A01_P", and the report file becomes that name plus ".pdf".
        String desc = billType + "_" + orgNumber + "_" + periodNumber;
        String fileName = desc + ".pdf";
        FpyUploadItem fpyUploadItem = new FpyUploadItem();

        Map<String, Object> paramMap = null;
        Set<String> rptDataFileUrlSet = new HashSet<>(16);
        // In reversal mode no report is printed: the item only carries the file name, and
        // rptDataFileUrlSet stays empty.
        if (ComonConstant.REVERSE.equals(isReverse)) {
            fpyUploadItem = new FpyUploadItem(archivesCode, orgNumber, orgName, periodNumber, batchCode, businessType, fileName, null);
        } else {
            paramMap = getRequestFaRptCardParamMap();
            // 调用固定资产卡片清单（报表）服务
            rptDataFileUrlSet = (Set<String>) DispatchServiceHelper.invokeBizService("fi", "fa", "AssetListPrintService", "printCardListRpt", paramMap);
            logger.info("billName: {}, printCardListRptFileUrl: {}", billName, rptDataFileUrlSet);
            // Each returned file is downloaded into a fresh item and uploaded under the same
            // fileName, so the XML step below reuses the item from the last URL.
            for (String rptDataFileUrl : rptDataFileUrlSet) {
                try {
                    fpyUploadItem = this.buildPrintFileUploadItem(archivesCode, orgNumber, orgName, periodNumber, batchCode, businessType, fileName, rptDataFileUrl, null, null);
                } catch (IOException e) {
                    logger.error(String.format("根据 rptDataFileUrl %1$s 下载文件失败 {%2$s}。", rptDataFileUrl, ExceptionUtils.getExceptionStackTraceMessage(e)));
                    throw new KDBizException(String.format(ResManager.loadKDString("根据 rptDataFileUrl %1$s 下载文件失败，原因为 “%2$s”。", "ArchiveCasReportByFpyLogicUnit_0", "fi-aef-common"), rptDataFileUrl, ExceptionUtils.getExceptionStackTraceMessage(e)));
                }
                uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, false);
            }
        }
        // 归档时报表未生成文件则不归档，并将缓存中的已归档计数减一
        if (ComonConstant.ARCHIEVE.equals(isReverse) && rptDataFileUrlSet.size() == 0) {
            String hasArchiveCountKey = context.getPageId() + OptCacheField.HASARCHIEVE_COUNT;
            String countString = cache.get(hasArchiveCountKey);
            int count = countString == null ? 0 : Integer.parseInt(countString);
            cache.put(hasArchiveCountKey, count - 1 + "");
            context.setNeedArchiveIds(new HashSet<>());
            return;
        }

        // String concatenation, not addition: period id 101 with depreciation use 7 gives "1017".
        String billId = "" + periodId + context.getFadepreuse();
        Map<String, String> xmlMap = new HashMap<>();
        xmlMap.put("billid", billId);
        xmlMap.put("period", periodNumber);
        xmlMap.put("voucherorgname", orgName);
        xmlMap.put("voucherorgnumber", orgNumber);
        xmlMap.put("file", fileName);
        // Subject number and subject are fixed at "0" because this report has no account subject.
        xmlMap.put("subjno", "0");
        xmlMap.put("subj", "0");
        xmlList.add(xmlMap);

        // 创建xml描述文件
        String xmlStr;
        try {
            String fileDesc = this.getFileDesc(billType, orgName, periodName);
            xmlStr = FPYXmlUtils.createFaRptCardRptXml(fileDesc, xmlList, flag);
        } catch (Exception e) {
            logger.error(String.format("创建%1$s的xml描述失败{%2$s}", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(ResManager.loadKDString("创建%1$s的xml描述失败，原因为%2$s”。", "ArchiveGeneralledByFpyLogicUnit_2", "fi-aef-common"), billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        fpyUploadItem.setFilebase64(xmlStr);
        String xmlFileName = desc + "_" + batchCode + ".xml";
        fpyUploadItem.setFileName(xmlFileName);
        // The bill map has a single entry: period id 101 gives key "101.101", mapped to org name,
        // period name and bill name.
        fpyUploadItem.setBillidsMap(Collections.singletonMap(periodId + "." + periodId + "", orgName + periodName + billName));
        uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, true);

        // The org and period pair identifies the report record, and the same key is used both to
        // save it and to reverse it.
        String uniqueKey = orgId + "-" + periodId;
        context.setNeedArchiveIds(Collections.singleton(periodId));
        if (ComonConstant.ARCHIEVE.equals(isReverse)) {
            Date date = new Date();
            DynamicObject dynamicObject = SingleArchiveUtil.getArhieveRecordRptDynamicObject(billType, application, schemeId, paramMap, date, uploadway, periodId, userId, "1", null, null, uniqueKey, batchCode, booktypeId);
            this.saveReportObjects(CLASS_NAME, Collections.singletonList(dynamicObject), billType, billName, uniqueKey);
        } else {
            this.updateRptRecordToReserve(CLASS_NAME, uniqueKey, billType, context.getReverseReason(), batchCode);
        }
        noticeArchive(uploadNoticeUrl, fpyUploadItem, billName, CLASS_NAME);
    }

    /**
     * 生成报表入参
     *
     * @return paramMap
     */
    private Map<String, Object> getRequestFaRptCardParamMap() {
        // The service expects a list of org ids, so the single context org is wrapped in a list of
        // one.
        List<Long> orgIdList = new ArrayList<>(1);
        orgIdList.add(context.getOrgId());

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("printlang", PrintContext.get().getLang());
        paramMap.put("org", orgIdList);

        // The print template tag is a JSON list, but only its first entry picks the template id.
        List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(context.getPrintTemplatetag(), PrintTemplate.class);
        String print = ArchiveSchemeHelper.queryPrintId(templateList.get(0).getTemplateNumber(), templateList.get(0).getPrintType());
        paramMap.put("templateId", print);
        paramMap.put("depreuseId", context.getFadepreuse());

        // 期间参数
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        Object periodtypeid = currPeriod.get("periodtype_id");
        paramMap.put("periodTypeId", periodtypeid);
        // The start and end are both set to periodId, so the report covers just that one period.
        paramMap.put("periodId", periodId);
        paramMap.put("endperiod", periodId);
        // Both switches default to false when the system parameter is not set, so cleared and
        // unaudited cards are left out unless turned on.
        boolean isIncludeClearCard = SysParamConfig.getBoolean(SysParamConfig.KEY_ISINCLUDECLEARCARD, false);
        paramMap.put("includeClearCard", isIncludeClearCard);
        boolean isIncludeUnAudit = SysParamConfig.getBoolean(SysParamConfig.KEY_ISINCLUDEUNAUDIT, false);
        paramMap.put("includeUnAudit", isIncludeUnAudit);

        return paramMap;
    }

    private String getFileDesc(String billType, String orgName, String periodName) {
        String fileDesc;
        // Only fa_rpt_card gets a localized title of org name and period name; every other bill
        // type gets an empty description.
        switch (billType) {
            case "fa_rpt_card":
                fileDesc = String.format(ResManager.loadKDString("%s 固定资产清单(报表)", "ArchiveCasReportByFpyLogicUnit_3", "fi-aef-common"), orgName + periodName);
                break;
            default:
                fileDesc = "";
        }
        return fileDesc;
    }
}
