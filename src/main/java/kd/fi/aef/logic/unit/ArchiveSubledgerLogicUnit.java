/*
 * Archives subsidiary ledger reports for one organization, book type and period, one account at a
 * time. prepareListData resolves the account ids, writes the shared header values and the
 * id-to-name and id-to-number maps into SubledgerOutputData, and sets which ids count as needing
 * archiving. The base class then passes each returned id to handleEachRowForList, which reads
 * those maps, so prepareListData must run first. For each account, handleEachRowForList either
 * only records xml info and an archive record, or also runs the report, prints it to PDF and
 * uploads it. saveArchiveRecords runs last: it builds and uploads the description file, drops
 * failed ids, then saves or reverses the collected records.
 */
package kd.fi.aef.logic.unit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.constant.ComonConstant;
import kd.fi.aef.constant.FpyBusinessType;
import kd.fi.aef.constant.OptCacheField;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.helper.ReportPrintUtil;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.RowResult;
import kd.fi.aef.logic.common.ArchiveRecordUtils;
import kd.fi.aef.logic.common.ReversalUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.model.SubledgerOutputData;

/**
 * 明细账归档单位
 */
public class ArchiveSubledgerLogicUnit extends AbstractArchiveLogicUnit {

    private static final String CLASS_NAME = "ArchiveSubledgerLogicUnit";

    /**
     * The logger is created for AbstractArchiveLogicUnit, so this class's log lines appear under
     * the base class's logger name.
     */
    private static final Log logger = LogFactory.getLog(AbstractArchiveLogicUnit.class);


    /**
     * Returns the account ids to archive, one per row. It also fills the output data's header
     * fields and account maps as a side effect.
     */
    @Override
    protected List<?> prepareListData() {
        SubledgerOutputData outputData = this.contextData.getSubledgerOutputData();
        Long orgId = this.context.getOrgId();
        Long periodId = this.context.getPeriodId();
        Long booktypeId = this.context.getBooktypeId();
        // These are report query parameters: start and end period are the same id, so the query
        // covers exactly one period across all currencies.
        Map<String, Object> map = new HashMap<>(5);
        map.put("org", orgId);
        map.put("startperiod", periodId);
        map.put("endperiod", periodId);
        map.put("bookType", booktypeId);
        map.put("currency", "allcurrency");
        Set<Long> accountIdList;
        if (StringUtils.isNotEmpty(this.context.getArchiverange())) {
            // The archive range is a Base64-serialized list of id strings, and each one is parsed
            // with Long.parseLong. A non-numeric entry throws NumberFormatException, and an empty
            // list leaves nothing to archive.
            List<String> list = (List) SerializationUtils.deSerializeFromBase64(this.context.getArchiverange());
            accountIdList = list.stream().map(Long::parseLong).collect(Collectors.toSet());
        } else {
            accountIdList = SingleArchiveUtil.getAllDetailAccountId(map);
        }
// 	  	获取最详细级次ID
        DynamicObjectCollection dyns = QueryServiceHelper.query("bd_accountview", "id,name,number", new QFilter("id", "in", accountIdList).toArray(), "number");
        // The set is emptied here and refilled below only from ids found in bd_accountview, so a
        // requested id with no matching account drops out.
        accountIdList.clear();
// 	  	获取业务单元、账簿类型的编号、名称
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number,name");
// 业务单元名称
        String orgName = org.getString("name");
        String orgNumber = org.getString("number");
        DynamicObject booktype = BusinessDataServiceHelper.loadSingleFromCache(booktypeId, "bd_accountbookstype", "number,name");
        String booktypeName = booktype.getString("name");
        String booktypeNumber = booktype.getString("number");
// 	  	获取会计期间的编号、名称
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "number,name");
        String periodName = period.getString("name");
        String periodNumber;
        // The period number is normalized by a different CreateXmlUtil method depending on isAws,
        // and the same choice is repeated in handleEachRowForList, so the two stay consistent.
        if (this.context.isAws()) {
            periodNumber = CreateXmlUtil.dealPeriodNumber(period.getString("number"));
        } else {
            periodNumber = CreateXmlUtil.dealAdjustmentPeriodNumber(period.getString("number"));
        }

// 	  	处理xml需要的参数
        String accountBookNo = orgNumber;
        String accountBookName = orgName;
        // The book type is appended only when both split book and isAws are true. For example, org
        // number "A01" and book type "B1" give account book number "A01B1"; otherwise it stays
        // "A01".
        if (this.context.isSplitBook() && this.context.isAws()) {
            accountBookNo = accountBookNo + booktypeNumber;
            accountBookName = accountBookName + booktypeName;
        }

        // For example, book type number "B1" gives "gl_B1".
        String institutionIssuesNo = "gl_" + booktypeNumber;
        outputData.setInstitutionIssuesNo(institutionIssuesNo);
        outputData.setInstitutionIssuesName(booktypeName);
        outputData.setPeriodName(periodName);
        outputData.setPeriodNumber(periodNumber);
        outputData.setAccountBookNo(accountBookNo);
        outputData.setAccountBookName(accountBookName);

        // These maps are the only source of account names and numbers for the per-row file names
        // and xml entries. An account missing here would appear as "null" in those names.
        for (DynamicObject dyn : dyns) {
            accountIdList.add(dyn.getLong("id"));
            outputData.getAccountIdAndName().put(dyn.getLong("id"), dyn.getString("name"));
            outputData.getAccountIdAndNumber().put(dyn.getLong("id"), dyn.getString("number"));
        }
        logger.info("accountIdList :{}", accountIdList);
        // In reverse mode "2" every account id is tracked. Otherwise only the period id is
        // tracked. saveArchiveRecords later turns these ids into org-booktype-period-id keys.
        if (ComonConstant.REVERSE.equals(this.context.getIsReverse())) {
            this.context.setNeedArchiveIds(new HashSet<>(accountIdList));
        } else {
            this.context.setNeedArchiveIds(Collections.singleton(periodId));
        }

        // Each element of this copy is later passed to handleEachRowForList as a Long.
        return new ArrayList<>(accountIdList);
    }

    /**
     * Handles one account: it reloads org, book type and period details, then either only records
     * archive data (reverse mode "2") or runs the report, prints and uploads the PDF before
     * recording. The RowResult it returns is always empty.
     */
    @Override
    protected RowResult handleEachRowForList(Object obj) {
        RowResult result = new RowResult();
        // The cast relies on prepareListData returning Long ids.
        Long accountId = (Long) obj;
        SubledgerOutputData outputData = this.contextData.getSubledgerOutputData();
        Long orgId = this.context.getOrgId();
        Long periodId = this.context.getPeriodId();
        Long booktypeId = this.context.getBooktypeId();
        // For example, org 1, book type 2 and period 3 give "1-2-3"; the account id is appended to
        // this later to form the record key.
        String uniqueKey = orgId + "-" + booktypeId + "-" + periodId;
        String billType = this.context.getBillType();
        String batchCode = this.context.getBatchcode();
// 	  	获取业务单元、账簿类型的编号、名称
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number,name");
// 业务单元名称
        String orgName = org.getString("name");
        String orgNumber = org.getString("number");
        DynamicObject booktype = BusinessDataServiceHelper.loadSingleFromCache(booktypeId, "bd_accountbookstype", "number,name");
        String booktypeName = booktype.getString("name");
        String booktypeNumber = booktype.getString("number");
// 	  	获取会计期间的编号、名称
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "number,name");
        String periodName = period.getString("name");
        String periodNumber;
        if (this.context.isAws()) {
            periodNumber = CreateXmlUtil.dealPeriodNumber(period.getString("number"));
        } else {
            periodNumber = CreateXmlUtil.dealAdjustmentPeriodNumber(period.getString("number"));
        }

        String xmlFileDesc = "";
        String xmlDesc = "";
        // For example, bill type "gl_rpt_subledger", org "A01", book type "B1", period "P01" and
        // batch "7" give "gl_rpt_subledger_A01_B1_P01_7".
        xmlFileDesc = billType + "_" + orgNumber + "_" + booktypeNumber + "_" + periodNumber + "_" + batchCode;
        // The localized pattern receives a single argument: org name, book type name and period
        // name joined with no separator.
        xmlDesc = String.format(ResManager.loadKDString("%s明细账", "ArchiveSubledgerByFpyLogicUnit_0", "fi-aef-common"), orgName + booktypeName + periodName);
        Map<String, Object> map = new HashMap<>(10);

// 打印并上传
        try (ReportPrintUtil reportUtil = new ReportPrintUtil()) {
            map.put("isAsynQuery", Boolean.FALSE);
            map.put("org", orgId);
            map.put("startperiod", periodId);
            map.put("endperiod", periodId);
            map.put("bookType", booktypeId);
            map.put("currency", "allcurrency");
            // The report is limited to this one account, and the flag below keeps only leaf
            // accounts.
            map.put("account", new Long[]{accountId});
// 			只显示末级科目
            map.put("showleafaccount", Boolean.TRUE);
            // This is an arithmetic sum, not a concatenation: ids 1, 2, 3 and 4 give 10.
            Long uniqueId = orgId + booktypeId + periodId + accountId;
            // For example, with account number "1001" this gives
            // "gl_rpt_subledger_A01_B1_P01_1001.pdf".
            String fileName = billType + "_" + orgNumber + "_" + booktypeNumber + "_" + periodNumber + "_" + outputData.getAccountIdAndNumber().get(accountId) + ".pdf";
            String fileSrcName = periodNumber + "_" + this.billName + "_" + orgNumber + "_" + outputData.getAccountIdAndNumber().get(accountId) + "_" + booktypeName + ".pdf";

            // 冲销时不打印上传，只记录归档信息
            if (ComonConstant.REVERSE.equals(this.context.getIsReverse())) {
                // In reverse mode the file item has no URL and no report is run or uploaded. Only
                // the xml entry and archive record are collected before returning.
                this.fileUploadItem = new FileUploadItem(this.context.getArchivesCode(), outputData.getAccountBookNo(),
                        outputData.getAccountBookName(), periodNumber, batchCode, FpyBusinessType.SUBSIDIARYLEDGER, fileName, null,
                        outputData.getInstitutionIssuesNo(), outputData.getInstitutionIssuesName());
                Map<String, String> xmlInfo = new HashMap<>();
                xmlInfo.put("billid", accountId + "");
                xmlInfo.put("period", periodNumber);
                xmlInfo.put("periodname", periodName);
                xmlInfo.put("voucherorgnumber", outputData.getAccountBookNo());
                xmlInfo.put("voucherorgname", outputData.getAccountBookName());
                xmlInfo.put("subjno", outputData.getAccountIdAndNumber().get(accountId));
                xmlInfo.put("subj", outputData.getAccountIdAndName().get(accountId));
                xmlInfo.put("file", fileName);
                xmlInfo.put("filesrc", fileSrcName);
                outputData.getXmlInfos().add(xmlInfo);

                // This key matches getBillidOrUniquekey and the keys built in saveArchiveRecords,
                // which keep only records whose uniquekey is in the tracked set.
                String uniqueKey2 = uniqueKey + "-" + accountId;
                DynamicObject temp = ArchiveRecordUtils.getGlRptDynamicObject(billType, outputData.getAccountIdAndNumber().get(accountId), this.context.getApplicationId(), this.context.getSchemeId() + "",
                        map, new Date(), this.context.getUploadWay(), uniqueId, this.userId, "1", null, null, uniqueKey2, batchCode, this.context.getBooktypeId());
                temp.set("booktypedim", "bd_accountbookstype");
                temp.set("bookstype", this.context.getBooktypeId());
                this.contextData.getArchiveObjects().add(temp);
                map.remove("account");

                outputData.setBillName(this.billName);
                outputData.setXmlDesc(xmlDesc);
                outputData.setXmlFileDesc(xmlFileDesc);
                // Returning early here still closes reportUtil.
                return result;
            }
            // If pageId is null, nothing is uploaded or recorded for this account. If that happens
            // for every account, saveArchiveRecords takes its empty-output branch.
            String pageId = reportUtil.simulateReportSearch(billType, map);
            logger.info("pageId :{} , account :{}", pageId, accountId);
            // 	生成pdf格式的url地址
            if (pageId != null) {
                String pdfUrl = null;
                // An explicit printId is used with the context's print type. Otherwise the first
                // template in the serialized template tag is used, and an empty template list
                // throws IndexOutOfBoundsException.
                if (StringUtils.isNotBlank(this.printId)) {
                    pdfUrl = FileUtils.getPrintUrl(pageId, billType, this.printId, null, "report", this.context.getPrintType());
                } else {
                    List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(this.context.getPrintTemplatetag(), PrintTemplate.class);
                    String print = ArchiveSchemeHelper.queryPrintId(templateList.get(0).getTemplateNumber(), templateList.get(0).getPrintType());
                    pdfUrl = FileUtils.getPrintUrl(pageId, billType, print, null, "report", templateList.get(0).getPrintType());
                }

                try {
                    this.fileUploadItem = buildPrintFileUploadItem(this.context.getArchivesCode(), outputData.getAccountBookNo(),
                            outputData.getAccountBookName(), periodNumber, batchCode, FpyBusinessType.SUBSIDIARYLEDGER, fileName, pdfUrl, null,
                            outputData.getInstitutionIssuesNo(), outputData.getInstitutionIssuesName());
                    // The bill id is the summed uniqueId, not the account id.
                    this.fileUploadItem.setBillId(uniqueId);
                    this.fileUploadItem.setBillType(this.context.getBillType());
                    // 上传文件到文件服务器
                    this.uploadFile(this.fileUploadItem, this.billName, CLASS_NAME, false);
                } catch (IOException ioException) {
                    logger.error(String.format("IOException%1$s上传至文件服务器失败{%2$s}。", this.billName,
                            ExceptionUtils.getExceptionStackTraceMessage(ioException)));
                    // The IOException is logged and rethrown as a localized KDBizException, and
                    // reportUtil is still closed.
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("IOException%1$s上传至文件服务器失败，原因为“%2$s”。",
                                    "ArchiveSubledgerLogicUnit_0", "fi-aef-common"),
                            this.billName, ExceptionUtils.getExceptionStackTraceMessage(ioException)));
                }
// 填充xml数据
                Map<String, String> xmlInfo = new HashMap<>();
                xmlInfo.put("billid", accountId + "");
                xmlInfo.put("period", periodNumber);
                xmlInfo.put("periodname", periodName);
                xmlInfo.put("voucherorgnumber", outputData.getAccountBookNo());
                xmlInfo.put("voucherorgname", outputData.getAccountBookName());
                xmlInfo.put("subjno", outputData.getAccountIdAndNumber().get(accountId));
                xmlInfo.put("subj", outputData.getAccountIdAndName().get(accountId));
                xmlInfo.put("file", fileName);
                xmlInfo.put("filesrc", fileSrcName);
                outputData.getXmlInfos().add(xmlInfo);

                String uniqueKey2 = uniqueKey + "-" + accountId;
                DynamicObject temp = ArchiveRecordUtils.getGlRptDynamicObject(billType, outputData.getAccountIdAndNumber().get(accountId), this.context.getApplicationId(), this.context.getSchemeId() + "",
                        map, new Date(), this.context.getUploadWay(), uniqueId, this.userId, "1", null, null,
                        uniqueKey2, batchCode, this.context.getBooktypeId());
                temp.set("booktypedim", "bd_accountbookstype");
                temp.set("bookstype", this.context.getBooktypeId());
                this.contextData.getArchiveObjects().add(temp);
                map.remove("account");
            }
        }

        // Reached both after a successful upload and when pageId was null. In both cases the
        // description fields are set from this row's values.
        outputData.setBillName(this.billName);
        outputData.setXmlDesc(xmlDesc);
        outputData.setXmlFileDesc(xmlFileDesc);
        return result;
    }

    /**
     * Runs after all rows are handled. It generates and uploads the description file, drops ids
     * reported as failed, and saves or reverses the collected records. It then deletes aef_acelre
     * rows for this org-booktype-period and finally rethrows any partial-failure error.
     */
    @Override
    protected void saveArchiveRecords(ArchiveContext context) {
        SubledgerOutputData outputData = this.contextData.getSubledgerOutputData();
        // With no xml entries, no PDF was produced. The progress counter stored under pageId +
        // "hasarchievecount" is decremented (a missing value counts as 0, so it becomes -1), the
        // tracked ids are cleared, and the method returns before any save or delete.
        if (outputData.getXmlInfos().isEmpty()) {
// 			如果没有生成pdf，报表的处理进度需要进行减一操作
            String hasarchieveCountKey = context.getPageId() + OptCacheField.HASARCHIEVE_COUNT;
            String countString = this.cache.get(hasarchieveCountKey);
            int count = countString == null ? 0 : Integer.parseInt(countString);
            this.cache.put(hasarchieveCountKey, count - 1 + "");
            context.setNeedArchiveIds(new HashSet<>());
            return;
        }

        KDBizException kdBizException = null;
        try {
            // The last row's file item and the flag are handed to the output data before
            // fileUploadItem is replaced by the description file item.
            outputData.setFileUploadItem(this.fileUploadItem);
            outputData.setFlag(this.flag);
            this.fileUploadItem = this.getDocumentServerHandler().generateDescriptFile(context, this.contextData, DescriptType.SUBSIDIARY_LEDGER);
            if (null != this.fileUploadItem) {
                this.uploadFile(this.fileUploadItem, this.billName, this.getClass().getName(), true);
            }
        } catch (KDBizException e) {
            // A KDBizException without args is rethrown at once. With args, each arg is a map
            // holding errorId and errorBillidOrUniquekey, and processing continues for the ids
            // that did not fail.
            if (e.getArgs().length <= 0) {
                throw e;
            }
            kdBizException = e;
            Object[] errorMaps = e.getArgs();
            // 计算出失败的记录id
            Set<Long> errorIds = Arrays.stream(errorMaps).map(errorMap -> Long.valueOf(((Map<?, ?>) errorMap).get("errorId").toString())).collect(Collectors.toSet());
            // Removing failed ids here keeps their records out of the save or reversal below.
            context.getNeedArchiveIds().removeAll(errorIds);

            Set<String> errorBillidOrUniquekeys = Arrays.stream(errorMaps).map(errorMap -> ((Map<?, ?>) errorMap).get("errorBillidOrUniquekey").toString()).collect(Collectors.toSet());
            // The reverse key map keeps only entries whose key was not reported as failed.
            Map<String, Long> billidOrUniquekeys = context.getReverseBillidOrUniquekeys().entrySet().stream().filter(entry -> !errorBillidOrUniquekeys.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            context.setReverseBillidOrUniquekeys(billidOrUniquekeys);
        }

        // For example, org 1, book type 2, period 3 and id 4 give "1-2-3-4", the same format as
        // each record's uniquekey.
        Set<String> keys = context.getNeedArchiveIds().stream().map(id -> this.context.getOrgId() + "-" + this.context.getBooktypeId() + "-" + this.context.getPeriodId() + "-" + id).collect(Collectors.toSet());
        List<DynamicObject> objects = this.contextData.getArchiveObjects();
        // This receives the description file item, which may be null if none was generated.
        this.noticeArchive(this.fileUploadItem);
        if (!objects.isEmpty()) {
            List<String> uniquekeys = objects.stream().map(t -> t.getString("uniquekey")).filter(keys::contains).collect(Collectors.toList());
            // Only isReverse "1" saves new records. Any other value marks the matching existing
            // report records as reversed, with the context's reason and batch code.
            if (ComonConstant.ARCHIEVE.equals(context.getIsReverse())) {
                SaveArchiveUtils.batchSaveSubObjects(CLASS_NAME, objects, context.getBillType(), this.billName, uniquekeys);
            } else {
                ReversalUtils.updateRptRecordToReserve(CLASS_NAME, uniquekeys, context.getBillType(), this.context.getReverseReason(), context.getBatchcode());
            }
        }

        String uniqueKey = context.getOrgId() + "-" + context.getBooktypeId() + "-" + context.getPeriodId();
        QFilter idFilter = new QFilter("billtype.id", "=", "gl_rpt_subledger");
        QFilter keyFilter = new QFilter("uniquekey", "=", uniqueKey);
        // This delete runs even after a partial failure, and it runs before the saved exception is
        // rethrown.
        DeleteServiceHelper.delete("aef_acelre", new QFilter[]{idFilter, keyFilter});
        if (kdBizException != null) {
            throw kdBizException;
        }
    }

    /**
     * Returns an empty map, so processing goes through the list path; handleEachRowForMap below
     * returns null.
     */
    @Override
    protected Map<String, Object> prePareMapData() {
        return new HashMap<>();
    }

    @Override
    protected RowResult handleEachRowForMap(Object key, Object value) {
        return null;
    }

    /**
     * No attachments are supplied for subsidiary ledger rows.
     */
    @Override
    protected List<Attach> getAttachments(RowResult result, ArchiveContext context) {
        return null;
    }

    @Override
    protected List<Attach> getProcessAttachments(RowResult result, ArchiveContext context) {
        return null;
    }

    /**
     * Builds the same org-booktype-period-account key used as each archive record's uniquekey.
     */
    @Override
    protected String getBillidOrUniquekey(Object accountId) {
        return this.context.getOrgId() + "-" + this.context.getBooktypeId() + "-" + this.context.getPeriodId() + "-" + accountId;
    }
}
