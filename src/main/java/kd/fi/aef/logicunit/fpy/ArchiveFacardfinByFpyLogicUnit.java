/*
 * Archives fixed asset card bills to the cloud archive platform one batch at a time. It queries
 * the bills in ids for the context's bill type. For each bill it either uploads a printed PDF, its
 * attachments and its process attachments and then builds an archive record, or, in a reverse run,
 * only prepares the upload item. Failures are tracked per bill in errIds and needArchiveIds, so
 * one bad bill does not stop the batch. After the loop it uploads a single XML description, built
 * from a copy of the query result, on the reused upload item. It then saves records or marks them
 * reversed, writes error logs and notifies the platform.
 */
package kd.fi.aef.logicunit.fpy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.constant.ComonConstant;
import kd.fi.aef.constant.FpyBusinessType;
import kd.fi.aef.entity.Attach;
import kd.fi.aef.entity.FpyUploadItem;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.helper.QueryFinanceBillHelper;
import kd.fi.aef.logicunit.AbstractArchiveLogicUnit;

/**
 * 泛票云归档版 固定资产卡片 逻辑执行组件
 */
public class ArchiveFacardfinByFpyLogicUnit extends AbstractArchiveLogicUnit {

    //固定资产卡片指定查询字段集合
    private static final String SELECT_FIELDS = "id,billno,period.id periodid,period.name periodname,period.number periodnumber,org.id org,org.name orgname,org.number orgnumber,"
            + "assetbook.depreuse.name depreusename,assetbook.depreuse.number depreusenumber, " +
            "realcard.number assetcode, realcard.assetname assetname, realcard.assetcat.name  assettype,realcard.headusedept.name usedept, " +
            "realcard.usedate usestarttime, depremethod.name depreciation, originalval originalvalue, basecurrency.number currency";

    private static final Log logger = LogFactory.getLog(ArchiveFacardfinByFpyLogicUnit.class);

    /**
     * 执行逻辑
     */
    @Override
    protected void execute() {
        List<DynamicObject> errDyns = new ArrayList<>(16);
        ArrayList<DynamicObject> dynamicObjects = new ArrayList<>();
        // Filters on the ids given for this batch; the same ids are used again for the attachment
        // lookup and for saving or reversing records.
        QFilter idFilter = new QFilter("id", "in", ids);
        String billType = context.getBillType();
        String idField = ArchiveUtil.getFieldName(billType, "id");
        String billNoField = ArchiveUtil.getFieldName(billType, QueryFinanceBillHelper.getBillNo(billType));
        String selectFields = ArchiveUtil.getSelectFields(billType, null);

        // Loads the context period once; its id and number are applied to every row below and to
        // the file names.
        DynamicObject dyn = QueryServiceHelper.queryOne("bd_period", "id,number",
                new QFilter[]{new QFilter("id", "=", context.getPeriodId())});

        //会计期间编码处理
        String periodnumber;
        // The AWS variant and the other variant format the period number differently. The value
        // chosen here goes only into the dataset's xinghanperiodnumber column, while file names
        // use the plainly formatted period set further down.
        if (context.isAws()) {
            periodnumber = CreateXmlUtil.dealPeriodNumber(dyn.getString("number"));
        } else {
            periodnumber = CreateXmlUtil.dealAdjustmentPeriodNumber(dyn.getString("number"));
        }

        // Select fields come from ArchiveUtil for the bill type.
        DataSet set = QueryServiceHelper.queryDataSet("ArchiveFacardfinByFpyLogicUnit.excute", billType, selectFields, new QFilter[]{idFilter}, null);
        // Adds the formatted period as a constant column by quoting it as a string literal, so
        // every row carries the same value.
        set = set.addField("'" + periodnumber + "'", "xinghanperiodnumber");
        // Overwrites each row's periodid with the context period's id as text.
        set = set.updateField("periodid", String.valueOf(dyn.getLong("id")));
        Map<Long, List<Attach>> attachMap = new HashMap<>();
        // Attachments for all ids are fetched in one query, and only when attachment archiving is
        // switched on; otherwise the map stays empty and the per-bill lookup below returns null.
        if (ComonConstant.YES.equals(isNeedAttachFile)) { //判断是否需要附件归档
            attachMap = SingleArchiveUtil.getIdAndAttacheFiles("fa_card_fin", ids);
        }
        // The copy is taken before iterating because the loop below consumes set; the XML
        // description is built from this copy after the loop.
        DataSet xmlDataSet = set.copy();
        //归档时间 
        Date date = new Date();
        //归档报文凭证描述
        String desc = "";
        //文件名称
        String xmlFileName = "";
        //泛票上传对象，复用
        FpyUploadItem fpyUploadItem = new FpyUploadItem();
        //打印文件名称和单据ID映射
        Map<Long, String> billFileNameMap = new HashMap<>(100);

        LogUtil.printLog(logger, ResManager.loadKDString("本次归档：{}数量为:{} 线程：{} ", "ArchiveMultGlvoucherByFpyLogicUnit_0", "fi-aef-common"), billType, ids.size(), Thread.currentThread().getName());
        //需要归档的单据ID，初始为所有单据，后续失败的则从集合中移除
        Set<Long> needArchiveIds = new HashSet<>(16);
        // Starts with every id; each failure branch removes its bill, so the context ends up
        // holding only the bills that were not marked failed.
        needArchiveIds.addAll(ids);
        //失败的单据ID
        Set<Long> errIds = new HashSet<>(16);
        //账簿编码
        String accountBookNo = "";
        //账簿名称
        String accountBookName = "";
        //会计期间编码处理
        String period = CreateXmlUtil.dealPeriodNumber(dyn.getString("number"));
        //存放参数  key:billId.billId  value:单据名称+单据编号
        Map<String, String> billidsMap = new HashMap<>(16);
        // For each row, the loop registers the bill for the XML id map, computes book and file
        // names, and then either prepares a reverse item or uploads the print file and
        // attachments. Any failure records an error and skips to the next row without creating an
        // archive record.
        while (set.hasNext()) {
            Row row = set.next();
            Long billId = row.getLong(idField);
            String billNo = row.getString(billNoField);

            //合成billidsMap
            billidsMap.put(billId + "." + billId.toString(), billName + billNo);

            // desc, accountBookNo and xmlFileName are overwritten on every row, so the XML
            // description and its name use the last row's values.
            desc = String.format(ResManager.loadKDString("%s固定资产卡片", "ArchiveFacardfinByFpyLogicUnit_0", "fi-aef-common"),
                    row.getString("orgname") + row.getString("depreusename") + row.getString("periodname"));
            
            accountBookNo = row.getString("orgnumber");
            accountBookName = row.getString("orgname");
            // With split books on the AWS variant the depreciation use is appended: org number
            // 1001 and depreciation use 01 give book number 100101.
            if (isSplitbook && context.isAws()) {
                accountBookNo = accountBookNo + row.getString("depreusenumber");
                accountBookName = accountBookName + row.getString("depreusename");
            }
            // The institution number prefixes the depreciation use number with fa_, so
            // depreciation use 01 gives fa_01.
            String institutionIssuesNo = "fa_" + row.getString("depreusenumber");
            String institutionIssuesName = row.getString("depreusename");
            //xml文件名称前缀
            xmlFileName = billType + "_" + accountBookNo + "_" + period + "_";
            // The PDF name ties the print file to the bill: bill type X and id 42 give X_42.pdf.
            // The same map is passed to the XML builder.
            String fileName = billType + "_" + billId + ".pdf";
            billFileNameMap.put(billId, fileName);

            //反归档不上传打印文件，也不生成归档记录
            if (ComonConstant.REVERSE.equals(isReverse)) {
                // Reverse run: the item carries book and period data but no PDF URL, and continue
                // skips both the uploads and record creation. The item is reused for the final XML
                // upload.
                fpyUploadItem = new FpyUploadItem(archivesCode, accountBookNo, accountBookName, period, batchCode, FpyBusinessType.FA, fileName, null, institutionIssuesNo, institutionIssuesName);
                continue;
            } else {
                //调用单据服务查询打印返回pdf的url
                List<Object> pks = new ArrayList<>(2);
                pks.add(row.get(idField));

                String pdfUrl = null;
                //打印范例不为空，使用打印范例中的模板，优先于归档方案中的
                try {
                    // A print sample on the scheme takes precedence and applies one printId and
                    // printType to every bill; otherwise each bill needs its own entry in
                    // billIdAndPrintIdMap.
                    if (StringUtils.isNotBlank(printSample)) {
                        pdfUrl = FileUtils.getPrintUrl(pageId, billType, printId, pks, "billForm", printType);
                    } else {
                        //打印范例为空，使用归档方案中的模板
                        //适用打印模板过滤，若集合中没有当前单据ID，则直接跳，以当前单据为失败单据
                        if (!StringUtils.isNotBlank(billIdAndPrintIdMap.get(row.get(idField)))) {
                            // No template exists for this bill, so it is marked failed and skipped
                            // before any print call.
                            errIds.add(billId);
                            needArchiveIds.remove(billId);
                            String errMsg = String.format(ResManager.loadKDString("单据：%1$s，%2$s 找不到适用的打印模板。", "ArchiveCommonBillLogicUnit_1", "fi-aef-common"), billType, row.getString(billNoField));
                            errDyns.add(LogUtil.generateArchiveErrorLog(billType, billId, Long.parseLong(schemeId), isReverse, TraceIdUtil.getCurrentTraceIdString(), errMsg));
                            continue;
                        }

                        PrintIdandType printIdandType = billIdAndPrintIdMap.get(row.get(idField));
                        pdfUrl = FileUtils.getPrintUrl(pageId, billType, printIdandType.getPrintId(), pks, "billForm", printIdandType.getPrintType());
                    }
                    // Building the item and uploading it both sit inside the try, so any exception
                    // here fails only this bill.
                    fpyUploadItem = buildPrintFileUploadItem(archivesCode, accountBookNo, accountBookName, period, batchCode, FpyBusinessType.FA, fileName, pdfUrl, institutionIssuesNo, institutionIssuesName);
                    //上传云平台
                    uploadFile(uploadUrl, fpyUploadItem, billName, "ArchiveFacardfinByFpyLogicUnit", Boolean.FALSE);
                } catch (Exception e) {
                    // Any exception from printing or uploading marks this bill failed, logs it,
                    // and skips its attachments and its record.
                    errIds.add(billId);
                    needArchiveIds.remove(billId);
                    String errMsg = String.format(ResManager.loadKDString("单据：%1$s，%2$s套打文件上传失败，异常原因为“%3$s”。", "ArchiveCommonBillLogicUnit_2", "fi-aef-common"), billType, billId, e);
                    errDyns.add(LogUtil.generateArchiveErrorLog(billType, billId, Long.parseLong(schemeId), isReverse, TraceIdUtil.getCurrentTraceIdString(), errMsg));
                    logger.error(billName, ExceptionUtils.getExceptionStackTraceMessage(e));
                    continue;
                }
                // Null when attachment archiving is off or the bill has no attachments.
                List<Attach> attaches = attachMap.get(billId);
                try {
                    //需要附件归档
                    if (attaches != null) {
                        for (Attach attach : attaches) {
                            String url = attach.getUrl();
                            // Reuses the print-file item and swaps only the name and content, so
                            // the book, period and batch fields carry over. Names are prefixed
                            // with the bill id, for example 42_contract.pdf.
                            fpyUploadItem.setFileName(billId + "_" + attach.getFileName());
                            setAttachmentsRelatedInfo(fpyUploadItem, url);
                            uploadFile(uploadUrl, fpyUploadItem, billName, "ArchiveFacardfinByFpyLogicUnit", Boolean.FALSE);
                        }

                    }
                } catch (IOException e) {
                    errIds.add(billId);
                    needArchiveIds.remove(billId);
                    String errMsg = String.format(ResManager.loadKDString("单据：%1$s，%2$s附件文件上传失败，异常“%3$s”。", "ArchiveFacardfinByFpyLogicUnit_8", "fi-aef-common"), billType, billId, e.getMessage());
                    errDyns.add(LogUtil.generateArchiveErrorLog(billType, billId, Long.parseLong(schemeId), isReverse, TraceIdUtil.getCurrentTraceIdString(), errMsg));
                    logger.error(billName, ExceptionUtils.getExceptionStackTraceMessage(e));
                    logger.error(String.format("%1$s上传至文件服务器失败{%2$s}", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                    continue;
                }
                try {
                    //需要流程附件归档
                    if (ComonConstant.YES.equals(isNeedProcessAttachFile)) {
                        // Unlike regular attachments, process attachments are queried per bill
                        // inside the loop. An IOException here fails the bill even though its
                        // print file and attachments were already uploaded.
                        List<Attach> processAttaches = SingleArchiveUtil.getIdAndProcessAttacheFiles(billType, billId);
                        for (Attach processAttach : processAttaches) {
                            String url = processAttach.getUrl();
                            fpyUploadItem.setFileName(billId + "_" + processAttach.getFileName());
                            setAttachmentsRelatedInfo(fpyUploadItem, url);
                            uploadFile(uploadUrl, fpyUploadItem, billName, "ArchiveFacardfinByFpyLogicUnit", Boolean.FALSE);
                        }
                    }
                } catch (IOException e) {
                    errIds.add(billId);
                    needArchiveIds.remove(billId);
                    String errMsg = String.format(ResManager.loadKDString("单据：%1$s，%2$s附件文件上传失败，异常“%3$s”。", "ArchiveFacardfinByFpyLogicUnit_8", "fi-aef-common"), billType, billId, e.getMessage());
                    errDyns.add(LogUtil.generateArchiveErrorLog(billType, billId, Long.parseLong(schemeId), isReverse, TraceIdUtil.getCurrentTraceIdString(), errMsg));
                    logger.error(billName, ExceptionUtils.getExceptionStackTraceMessage(e));
                    logger.error(String.format("%1$s上传至文件服务器失败{%2$s}", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                    continue;
                }
            }
            // Reached only by bills in a non-reverse run whose uploads all succeeded; status 1 is
            // passed along with the batch code.
            DynamicObject temp = SingleArchiveUtil.getArhieveRecordDynamicObject(billType, application, schemeId, row, userId, date, uploadway, "1", null, null, null, batchCode);
            dynamicObjects.add(temp);
        }
        //失败单据从需要归档集合中移除
        context.setNeedArchiveIds(needArchiveIds);
        String xmlstr = "";
        try {
            // Built from the untouched copy using the PDF names, the attachments, flag and the
            // failed ids. An exception here aborts the whole run with a business exception after
            // the per-bill files were already uploaded.
            xmlstr = CreateXmlUtil.createFacardfinXml(xmlDataSet, desc, billFileNameMap, attachMap, flag, errIds);
        } catch (Exception e) {

            logger.error(String.format("创建%1$s的xml描述失败{%2$s}", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(ResManager.loadKDString("创建%1$s的xml描述失败，原因为“%2$s”。", "ArchiveFacardfinByFpyLogicUnit_4", "fi-aef-common"), billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        // The XML goes out on the last item built in the loop, so it inherits that row's book,
        // period and institution fields. With no rows the item is the empty one and the name is
        // just the batch code plus .xml.
        fpyUploadItem.setFilebase64(xmlstr);
        fpyUploadItem.setFileName(xmlFileName + batchCode + ".xml");
        fpyUploadItem.setBillidsMap(billidsMap);
        uploadFile(uploadUrl, fpyUploadItem, billName, "ArchiveFacardfinByFpyLogicUnit", Boolean.TRUE);
        // isReverse 1 saves the new records and the archive config. Any other value is treated as
        // a reversal that updates the records of all ids, not only the bills that succeeded.
        if (ComonConstant.ARCHIEVE.equals(isReverse)) {
            saveDynamicObjects("ArchiveFacardfinByFpyLogicUnit", dynamicObjects, billName, ids, billType);
            saveArchieveconfig(billType, batchCode, isNeedAttachFile, isNeedProcessAttachFile, null);
        } else {
            //反归档
            updateRecordToReserve("ArchiveFacardfinByFpyLogicUnit", ids, billType, context.getReverseReason(), batchCode);
            deleteArchieveconfig(billType, context.getBatchcode());
        }

        // Collected per-bill error logs are written in one call, and only when there are any.
        if (errDyns.size() > 0) {
            LogUtil.saveErrorLog(errDyns);
        }
        // The notice uses the same item as the XML upload and is sent last, after records are
        // saved or reversed.
        noticeArchive(uploadNoticeUrl, fpyUploadItem, billName, "ArchiveFacardfinByFpyLogicUnit");
    }

}
