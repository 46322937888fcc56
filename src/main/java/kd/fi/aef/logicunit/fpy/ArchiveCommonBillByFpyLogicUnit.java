/*
 * Archives a batch of bills of one bill type through an upload service. Each bill gets either a
 * printed PDF or, for electronic statements, its stored files, plus optional transaction and
 * approval-flow attachments. A single mutable FpyUploadItem carries the organisation, period and
 * file details and is reused for every upload. After the loop, per-bill failures are saved as
 * error logs and the ids that are still archivable go back into the context. A report.xml that
 * describes the batch is then uploaded, and the archive records are either saved or switched to
 * the reverse state, depending on isReverse.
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
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.BizParamUtils;
import kd.fi.aef.common.util.BusinessTypeUtils;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.constant.ComonConstant;
import kd.fi.aef.entity.Attach;
import kd.fi.aef.entity.FpyUploadItem;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.helper.QueryFinanceBillHelper;
import kd.fi.aef.logicunit.AbstractArchiveLogicUnit;

/**
 * 通用单据归档类
 *
 */
public class ArchiveCommonBillByFpyLogicUnit extends AbstractArchiveLogicUnit {

    /**
     * Shared by all instances; the upload and XML steps log full stack traces through it.
     */
    private static final Log logger = LogFactory.getLog(ArchiveCommonBillByFpyLogicUnit.class);

    /**
     * Passed to the inherited upload, save and notice helpers as the caller label, so it must stay
     * in step with the class if the class is renamed.
     */
    private static final String CLASS_NAME = "ArchiveCommonBillByFpyLogicUnit";
    /**
     * Runs the whole batch in a fixed order: per-bill uploads, error-log save, context update, XML
     * report upload, then record bookkeeping and notice. A failure to print or upload one bill's
     * file only drops that bill. An IOException from attachment uploads, or a failure to build the
     * XML, ends the run with KDBizException before any error log is saved.
     */
    @Override
    protected void execute() {
        String dateField = context.getDateField();
        // 存放归档错误记录
        List<DynamicObject> errDyns = new ArrayList<>(16);
        // 保存本次归档成功的记录
        final ArrayList<DynamicObject> dynamicObjects = new ArrayList<>();
        // Reused by the main query and the electronic-statement URL query, so both see exactly the
        // batch ids.
        QFilter idfilter = new QFilter("id", "in", ids);
        //获取账簿
        MainEntityType type = EntityMetadataCache.getDataEntityType(billType);
        // Falls back to the entity's own main-org field when no archive-org mapping is configured
        // for this bill type.
        String mainOrg = type.getMainOrg();
        Map<String, String> billType2ArchiveOrgCfgFieldMap = BizParamUtils.getBillType2ArchiveOrgCfgFieldMap(Collections.singleton(billType));
        mainOrg = billType2ArchiveOrgCfgFieldMap.get(billType) == null ? mainOrg : billType2ArchiveOrgCfgFieldMap.get(billType);
        String periodNumberFiled = "";
        if (billType.equals("cas_bankstatement") || billType.equals("cas_balanceadjust")) {
            periodNumberFiled = ",period.number periodnumber";
        }
        // Organisation and period are read from the first id only and then applied to every bill
        // in the batch. The ids set must not be empty, or iterator().next() throws.
        DynamicObject dyn = QueryServiceHelper.queryOne(billType, "id," + mainOrg + ".id org," + mainOrg + ".number orgnumber," + mainOrg + ".name orgname," + dateField + " period" + periodNumberFiled, new QFilter[]{new QFilter("id", "=", ids.iterator().next())});
        // 单据集合（增加不同的关联单据号码）
        Set<Long> filingIds = SingleArchiveUtil.getFilingIds(billType, ids);
        String selectFields = ArchiveUtil.getSelectFields(billType, dateField);
        DataSet set = QueryServiceHelper.queryDataSet("ArchiveCommonBillByFpyLogicUnit.excute", billType, selectFields, new QFilter[]{idfilter}, null);
        // The copy is taken before the loop consumes set row by row, so the XML builder later
        // gets an unread data set of the same rows.
        DataSet xmlSet = set.copy();
        Map<Long,List<String>> elecUrlMap=new HashMap<>(16);
        // Electronic statements are not printed; their stored file paths are gathered per bill
        // here. Blank paths are dropped, and one bill may have several.
        if("bei_elecstatement".equals(billType)) {
            //查询所配置的文件服务路径
            try(DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.aef.elecUrlMap", "bei_elecstatement", "id ,urlentry.e_fileservicepath url",new QFilter[]{idfilter}, null)){
                for(Row row:dataSet){
                    Long id = row.getLong("id");
                    String url = row.getString("url");
                    if(StringUtils.isNotBlank(url)){
                        elecUrlMap.computeIfAbsent(id,value->new ArrayList<>()).add(url);
                    }
                }
            }
        }
        // JSON whose keys name the attachment panels to include; a blank value means all panels
        // (see getIdAndAttacheFiles).
        String attachtabJson = context.getAttachtabJson();//附件页签字符串
        // 影像关联信息
        Map<String, Map<Long, List<String>>> imageNumberMap = SingleArchiveUtil.getImageNumberMap(billType, ids);
        // 附件
        Map<Long, List<Attach>> attachMap = getIdAndAttacheFiles(billType, ids, attachtabJson);
        // One timestamp for every archive record written in this run.
        Date date = new Date();
        String orgNo = dyn.getString("orgnumber");
        String orgName = dyn.getString("orgname");
        String dateStr;
        //如果归档单据为银行对账单-cas_bankstatement与余额调节表-cas_balanceadjust，则取自增字符串
        if (!billType.equals("cas_bankstatement") && !billType.equals("cas_balanceadjust")) {
            dateStr = DateUtil.getShortStr(dyn.getDate("period"));
        } else {
            dateStr = CreateXmlUtil.dealPeriodNumber(dyn.getString("periodnumber"));
        }
        Map<Long, List<String>> billFileNameMap = new HashMap<>(100);
        // Created once and mutated before each upload, so every upload sends whatever file name,
        // URL and business type were set most recently.
        FpyUploadItem fpyUploadItem = new FpyUploadItem(archivesCode, orgNo, orgName, dateStr, batchCode, BusinessTypeUtils.getBusinessType(billType, false),null,null);
        // 本次归档
        Set<Long> needArchiveIds = new HashSet<>(16);
        needArchiveIds.addAll(ids);
        LogUtil.printLog(logger, ResManager.loadKDString("本次归档：{}数量为:{} 线程：{} ",
                "ArchiveMultGlvoucherByFpyLogicUnit_0", "fi-aef-common"), billType, ids.size(), Thread.currentThread().getName());
        String idField = ArchiveUtil.getFieldName(billType, "id");
        String billnoField = ArchiveUtil.getFieldName(billType, QueryFinanceBillHelper.getBillNo(billType));
        Map<String, String> billidsMap = new HashMap<>();
        while (set.hasNext()) {
            Row row = set.next();
            //1.先生成打印文件
            //2.将打印文件和附件按照文件类型分别存放在不同文件夹
            //3.每个文件夹上传至流式文件服务器。
            Long billId = row.getLong(idField);
            String billNo = row.getString(billnoField);
            // Key for the bill-id map sent with the XML upload. For billId 1001 of type
            // ap_finapbill it is "1001.ap_invoice_1001"; other types keep their own name, such as
            // "1001.cas_bankstatement_1001".
            String keyNo = billId + "." + ("ap_finapbill".equals(billType)?"ap_invoice":billType) + "_" + billId.toString();
            billidsMap.put(keyNo, billName+billNo);
            //这是打印的文件名
            String fileName = billType + "_" + billId + ".pdf";
            fpyUploadItem.setFileName(fileName);
            fpyUploadItem.setAccountBookNo(orgNo);
            fpyUploadItem.setAccountBookName(orgName);
            fpyUploadItem.setPeriod(dateStr);
            //非外网模式生成打印文件，外网模式跳过该单据
            if(!ComonConstant.REVERSE.equals(isReverse)){
                List<Object> pks = new ArrayList<Object>(2);
                pks.add(billId);
                // 生成PDF文件，并返回访问URL与全路径
                try {
                    String pdfUrl = null;
                    if("bei_elecstatement".equals(billType)){
                        List<String> urls = elecUrlMap.get(billId);
                        //先获取实际路径所对应的传来下载的真实路径，供保存fileName用
                        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                        for(String tempurl:urls){
                            tempurl = attachmentFileService.getFileServiceExt().getRealPath(tempurl);
                            billFileNameMap.computeIfAbsent(billId,value->new ArrayList<>()).add(ElecreceiptUtils.getFileName(tempurl));
                            //设置成实际下载路径名
                            fpyUploadItem.setFileName(ElecreceiptUtils.getFileName(tempurl));
                            setAttachmentsRelatedInfo(fpyUploadItem, tempurl);
                            uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.FALSE);
                        }
                    }else {
                        // The PDF name is recorded before printing. A bill later dropped for
                        // lacking a template still has an entry in billFileNameMap, but its id is
                        // gone from needArchiveIds.
                        billFileNameMap.computeIfAbsent(billId,value -> new ArrayList<>()).add(fileName);
                        // A configured print sample applies one print page and template to every
                        // bill. Otherwise each bill needs its own entry in billIdAndPrintIdMap.
                        if (StringUtils.isNotBlank(printSample)) {// 如果指定了单据打印页面或者单据打印模板id,则直接使用单据打印页面或单据模板id打印。
                            pdfUrl = FileUtils.getPrintUrl(pageId, billType, printId, pks, "billForm", printType);
                        }else{
                            if(StringUtils.isNotBlank(billIdAndPrintIdMap.get(billId))){
                                PrintIdandType printIdandType = billIdAndPrintIdMap.get(billId);
                                pdfUrl = FileUtils.getPrintUrl(pageId, billType, printIdandType.getPrintId(), pks, "billForm", printIdandType.getPrintType());
                            }else{
                                // No usable template: the bill is dropped and an error is logged,
                                // and the loop moves on to the next row without touching
                                // attachments or records.
                                needArchiveIds.remove(billId);
                                String errMsg = String.format(ResManager.loadKDString("单据：%1$s，%2$s 找不到适用的打印模板。", "ArchiveCommonBillLogicUnit_1", "fi-aef-common"), billType,row.getString(billnoField));
                                errDyns.add(LogUtil.generateArchiveErrorLog(billType,
                                        billId, Long.parseLong(schemeId), isReverse, TraceIdUtil.getCurrentTraceIdString(),
                                        errMsg)
                                );
                                continue;
                            }
                        }
                        setPrintFileRelatedInfo(fpyUploadItem,pdfUrl);//设置打印文件相关信息
                        uploadFile(uploadUrl, fpyUploadItem, billName,CLASS_NAME,Boolean.FALSE);//上传文件
                    }
                } catch (Exception e) {
                    needArchiveIds.remove(billId);
                    String errMsg = String.format(ResManager.loadKDString("单据：%1$s，%2$s套打文件上传失败，异常原因为“%3$s”。",
                            "ArchiveCommonBillLogicUnit_2", "fi-aef-common"), billType, billId, e.getMessage());
                    errDyns.add(LogUtil.generateArchiveErrorLog(billType,
                            billId, Long.parseLong(schemeId), isReverse, TraceIdUtil.getCurrentTraceIdString(),
                            errMsg)
                    );
                    logger.error(billName, ExceptionUtils.getExceptionStackTraceMessage(e));
                    continue;
                }
            } else {
                continue;
            }
            //3.上传附件--交易附件
            if(ComonConstant.YES.equals(isNeedAttachFile)){
                // Bills without attachments have no map entry, hence the null check below.
                List<Attach> attaches = attachMap.get(billId);
                try {
                    // 上传到流式文件服务器
                    if (attaches != null) {
                        for(Attach attach:attaches){
                            String url = attach.getUrl();
                            // The name is prefixed with bill id and file size, so attachments with
                            // the same name on different bills upload under distinct names.
                            fpyUploadItem.setFileName(billId+"_"+attach.getFileSize()+"_"+attach.getFileName());
                            fpyUploadItem.setBusinessType(BusinessTypeUtils.getBusinessType(billType, true));
                            setAttachmentsRelatedInfo(fpyUploadItem, url);
                            uploadFile(uploadUrl, fpyUploadItem, billName,CLASS_NAME,Boolean.FALSE);
                        }
                    }
                } catch (IOException e) {
                    logger.error(String.format("IOException%1$s上传至文件服务器失败{%2$s}。", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("IOException%1$s上传至文件服务器失败，原因为“%2$s”。",
                                    "ArchiveCommonBillByFpyLogicUnit_5", "fi-aef-common"),
                                    billName, ExceptionUtils.getExceptionStackTraceMessage(e)));

                }
            }
            //上传附件--审批流附件
            if(ComonConstant.YES.equals(isNeedProcessAttachFile)) {
                // Queried per bill inside the loop, unlike transaction attachments, which are
                // loaded for the whole batch in advance.
                List<Attach> processAttaches = getIdAndProcessAttacheFiles(billType,billId);
                try {
                    // 上传到流式文件服务器
                    for(Attach processAttach:processAttaches){
                        String url = processAttach.getUrl();
                        fpyUploadItem.setFileName(billId+"_"+processAttach.getFileSize()+"_"+processAttach.getFileName());
                        fpyUploadItem.setBusinessType(BusinessTypeUtils.getBusinessType(billType, true));
                        setAttachmentsRelatedInfo(fpyUploadItem, url);
                        uploadFile(uploadUrl, fpyUploadItem, billName,CLASS_NAME,Boolean.FALSE);
                    }
                } catch (IOException e) {
                    logger.error(String.format("IOException%1$s上传至文件服务器失败{%2$s}。", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("IOException%1$s上传至文件服务器失败，原因为“%2$s”。",
                                    "ArchiveCommonBillByFpyLogicUnit_5", "fi-aef-common"),
                                    billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                }
            }
            // 归档日志记录
            // 增加期间字段
            DynamicObject temp = SingleArchiveUtil.getArhieveRecordDynamicObject(billType, application, schemeId, row, userId, date, uploadway, "1", null, row.getDate("xinghanperiod"),null, batchCode);
            dynamicObjects.add(temp);
        }
        set.close();
        //保存套打单据报错日志
        if (errDyns.size() > 0) {
            LogUtil.saveErrorLog(errDyns);
        }
        //上传xml描述，后置操作
        //1.获取单据归档成功的id集合
        //2.上传report.xml
        if (needArchiveIds.size() == 0) {
            context.setNeedArchiveIds(new HashSet<>());
            xmlSet.close();
            return;
        }
        context.setNeedArchiveIds(needArchiveIds);
        Map<String, Object> imageMap = getImgConfig(imageNumberMap);
        Map<Long, List<BFRow>> dirtSourceBills = null;
        // Source-bill tracking is looked up only when the context asks for it; otherwise the XML
        // builder receives null.
        if(context.isFindDirtSourceBills()){
            dirtSourceBills = BFTrackerServiceHelper.findDirtSourceBills(billType,
                    needArchiveIds.toArray(new Long[0]));
        }
        String xmlstr = "";
        try {//上传report.xml
            xmlstr = CreateXmlUtil.createCommonBillXml(xmlSet, billFileNameMap, billName, attachMap, imageMap, billType, flag, filingIds, needArchiveIds, dirtSourceBills);
        } catch (Exception e) {
            logger.error(String.format("创建%1$s的关联单据xml描述失败{%2$s}。", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(
                    String.format(ResManager.loadKDString("创建%1$s的关联单据xml描述失败，原因为“%2$s”。",
                            "ArchiveCommonBillByFpyLogicUnit_6", "fi-aef-common"),
                            billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
        } finally {
            xmlSet.close();
        }
        // The XML file name combines organisation name, period and batch code. For example,
        // orgName "A", dateStr "202401" and batch "B1" give a name built from "A202401" followed
        // by "B1.xml".
        String desc = String.format(ResManager.loadKDString("%s单据", "ArchiveCommonBillByFpyLogicUnit_3", "fi-aef-common"), orgName + dateStr);
        // The XML travels as the item's base64 payload instead of a URL, and the final true flag
        // marks this upload apart from the per-file uploads.
        fpyUploadItem.setFilebase64(xmlstr);
        fpyUploadItem.setBusinessType(BusinessTypeUtils.getBusinessType(billType,false));
        fpyUploadItem.setFileName(desc + batchCode + ".xml");
        fpyUploadItem.setBillidsMap(billidsMap);
        uploadFile(uploadUrl, fpyUploadItem, billName,CLASS_NAME,Boolean.TRUE);
        // Only isReverse "1" saves the new archive records and the batch config. Every other
        // value, including "2", updates existing records to the reverse state with the context's
        // reason and deletes the batch config.
        if(ComonConstant.ARCHIEVE.equals(isReverse)){//判别是否为外网，外网归档不记档，同步不归档
            saveDynamicObjects(CLASS_NAME, dynamicObjects, billName,ids,billType);
            saveArchieveconfig(billType, batchCode, isNeedAttachFile, isNeedProcessAttachFile, null);// 将归档记录id存到归档表里面，便于外网使用
        }else{
            updateRecordToReserve(CLASS_NAME, ids, billType, context.getReverseReason(),batchCode);
            deleteArchieveconfig(billType, context.getBatchcode());
        }
        // The notice is sent last, with the item still holding the XML file name and the bill-id
        // map.
        noticeArchive(uploadNoticeUrl, fpyUploadItem, billName,CLASS_NAME);
    }

    /**
     * 获取影像配置
     */
    private Map<String, Object> getImgConfig(Map<String, Map<Long, List<String>>> imageNumberMap) {
        Map<String, Object> imageMap = new HashMap<>();
        QFilter qFilter1 = new QFilter("number", "=", "FPY");
        //适用影像系统
        DynamicObject imagedyo = BusinessDataServiceHelper.loadSingleFromCache("bas_imageconfig", "number,imagesystermip,imageport,enable", new QFilter[]{qFilter1});
        //适用电子发票服务平台
        QFilter qFilter2 = new QFilter("client_id", "!=", "");
        if (QueryServiceHelper.exists("er_bd_kdinvoicecloudcfg",qFilter2.toArray())
                ||QueryServiceHelper.exists("er_bd_kdinvoicecloudcfgct",qFilter2.toArray())){
            imageMap.put("enable", "A");
        }
        if (imagedyo != null) {
            imageMap.put("numbermap", imageNumberMap);
            imageMap.put("imagesystype", imagedyo.getString("number"));
            imageMap.put("imagesysip", imagedyo.getString("imagesystermip"));
            imageMap.put("imagesysport", imagedyo.getString("imageport"));
        }
        return imageMap;
    }

    /**
     * 查询交易附件
     */
    private Map<Long, List<Attach>> getIdAndAttacheFiles(String billType, Set<Long> ids, String attachtabJson) {
        return SingleArchiveUtil.getIdAndAttacheFiles(billType, ids, attachtabJson, Attach::new);
    }
    /**
     * 查找审批流附件
     */
    private List<Attach> getIdAndProcessAttacheFiles(String billType,Long id) {
        return SingleArchiveUtil.getIdAndProcessAttacheFiles(billType, id, Attach::new);
    }
}
