/*
 * Archives the general ledger report for one organisation, book type and period. It runs the
 * report through ReportPrintUtil to get a page id, prints that page to a PDF and uploads it. It
 * then builds a one-entry XML description and uploads it on the same upload item; in a reverse run
 * the PDF step is skipped and only the XML is sent. A single archive record keyed by org, book
 * type and period is saved or marked reversed, the context's archive ids become just the period
 * id, and the platform is notified. All of this runs inside the try, so ReportPrintUtil is closed
 * afterwards.
 */
package kd.fi.aef.logicunit.fpy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.constant.ComonConstant;
import kd.fi.aef.constant.FpyBusinessType;
import kd.fi.aef.entity.FpyUploadItem;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.helper.ReportPrintUtil;
import kd.fi.aef.logicunit.AbstractArchiveLogicUnit;

/**
 * 	泛票云归档方案总账逻辑执行组件
 */
public class ArchiveGeneralledByFpyLogicUnit extends AbstractArchiveLogicUnit {

    private static final Log logger = LogFactory.getLog(ArchiveGeneralledByFpyLogicUnit.class);

    /**
     * 执行入口
     */
    @Override
    protected void execute() {

        //存放需要归档记录的动态对象，用于后续的保存
        ArrayList<DynamicObject> dynamicObjects = new ArrayList<>();
        // 归档时间
        Date date = new Date();
        
        //用于标记生成的唯一key
        String uniqueKey = orgId + "-" + booktypeId + "-" + periodId;
        //泛票上传对象，复用
        FpyUploadItem fpyUploadItem = new FpyUploadItem();

        //调用报表服务
        try (ReportPrintUtil reportUtil = new ReportPrintUtil();){
            //参数集合
            Map<String, Object> map = new HashMap<>();
            // Start and end period are the same, so the report covers exactly one period across
            // all currencies; this map is also stored in the archive record.
            map.put("org", orgId);
            map.put("startperiod", periodId);
            map.put("endperiod", periodId);
            map.put("bookType", booktypeId);
            map.put("currency", "allcurrency");
            //组装xml参数
            List<Map<String, String>> xmlList = new ArrayList<>();
            String filedesc = "";
            //xml名称
            String xmlFileName = "";
            //异步查询字段置为false
            map.put("isAsynQuery", Boolean.FALSE);
            //组织编码和名称
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number,name");
            String orgName = org.getString("name");
            String orgNumber = org.getString("number");
            //账簿范本编码名称
            DynamicObject booktype = BusinessDataServiceHelper.loadSingleFromCache(booktypeId, "bd_accountbookstype", "number,name");
            String booktypeName = booktype.getString("name");
            String booktypeNumber = booktype.getString("number");
            //会计期间
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "number,name");
            String periodName = period.getString("name");
            String periodNumber ;
            // The AWS variant formats the period number with dealPeriodNumber and the others use
            // the adjustment-period form. This single value is used in the file names, the upload
            // item and the XML.
            if (context.isAws()) {
                periodNumber = CreateXmlUtil.dealPeriodNumber(period.getString("number"));
            } else {
                //会计期间编码处理（调整期间）
                periodNumber = CreateXmlUtil.dealAdjustmentPeriodNumber(period.getString("number"));
            }
            //账簿编码、账簿名称
            String accountBookNo = orgNumber;
            String accountBookName = orgName;
            // Split books on the AWS variant append the book type, so org 1001 and book type 01
            // give 100101. The institution number is always gl_ plus the book type number.
            if (isSplitbook && context.isAws()) {
                accountBookNo = accountBookNo + booktypeNumber;
                accountBookName = accountBookName + booktypeName;
            }
            //归档机构编码、归档机构名称（账簿类型）
            String institutionIssuesNo = "gl_" + booktypeNumber;
            //xml名称、打印文件名称
            //报文name = 单据类型 + 组织+账簿范本+期间
            String desc = billType  + "_" + orgNumber + "_" + booktypeNumber + "_" + periodNumber;
            // For example, bill type X, org 1001, book type 01 and period P3 give
            // X_1001_01_P3.pdf, and with batch B1 they give X_1001_01_P3_B1.xml.
            String fileName = desc + ".pdf";
            //报文描述 = 组织+账簿范本+期间
            filedesc = String.format(ResManager.loadKDString("%s总账", "ArchiveGeneralledByFpyLogicUnit_0", "fi-aef-common"), orgName + booktypeName + periodName);
            xmlFileName = desc + "_" + batchCode + ".xml";
            //反归档不上传打印文件
            if (ComonConstant.REVERSE.equals(isReverse)) {
                // Reverse run: there is no report query and no PDF, and the item carries only
                // book, period and institution data for the XML upload.
                fpyUploadItem = new FpyUploadItem(archivesCode, accountBookNo, accountBookName, periodNumber, batchCode, FpyBusinessType.GENERALLEDGER, fileName, null, institutionIssuesNo, booktypeName);
            } else {
                //调用报表服务查询打印返回pdf的url
                String pageid = reportUtil.simulateReportSearch(billType, map);
                String pdfUrl = null;
                //打印范例不为空，使用打印范例中的模板，优先于归档方案中的
                if (StringUtils.isNotBlank(printSample)) {
                    pdfUrl = FileUtils.getPrintUrl(pageid, billType, printId, null, "report", printType);
                } else {
                    //打印范例为空，使用归档方案中的模板
                    List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(context.getPrintTemplatetag(), PrintTemplate.class);
                    // Only the first template in the context's JSON list is used, for both the
                    // print id and the print type; an empty list makes get(0) throw.
                    String print = ArchiveSchemeHelper.queryPrintId(templateList.get(0).getTemplateNumber(), templateList.get(0).getPrintType());
                    pdfUrl = FileUtils.getPrintUrl(pageid, billType, print, null, "report", templateList.get(0).getPrintType());
                }
                //上传云平台
                try {
                    // A failure to fetch the print file aborts the whole run with a business
                    // exception rather than failing a single entry.
                    fpyUploadItem = buildPrintFileUploadItem(archivesCode, accountBookNo, accountBookName, periodNumber, batchCode, FpyBusinessType.GENERALLEDGER, fileName, pdfUrl,  institutionIssuesNo, booktypeName);
                } catch (IOException e) {
                    logger.error(String.format("%1$s %2$s，%3$s 套打文件上传失败,异常 {%4$s}", accountBookName, periodName, billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s %2$s，%3$s 套打文件上传失败，异常为“%4$s”。", "ArchiveGeneralledByFpyLogicUnit_3", "fi-aef-common"), accountBookName, periodName, billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                }
                uploadFile(uploadUrl, fpyUploadItem, billName, "ArchiveGeneralledByFpyLogicUnit", Boolean.FALSE);
            }
            //构建xml参数
            String billId = periodId + "";
            // The period id is used as the bill id of the single XML entry and of the id map.
            Map<String, String> xmlMap = new HashMap<>();
            xmlMap.put("billid", billId);
            xmlMap.put("period", periodNumber);
            xmlMap.put("periodname", periodName);
            xmlMap.put("voucherorgname", accountBookName);
            xmlMap.put("voucherorgnumber", accountBookNo);
            xmlMap.put("file", fileName);
            xmlList.add(xmlMap);

            String xmlstr = "";
            //创建xml
            try {
                // flag is passed through unchanged. A failure here is logged and rethrown, which
                // stops the run after the PDF was already uploaded.
                xmlstr = CreateXmlUtil.createGeneralledgerXml(filedesc, xmlList, flag);
            } catch (Exception e) {
                logger.error(String.format("创建%1$s的xml描述失败{%2$s}", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(ResManager.loadKDString("创建%1$s的xml描述失败，原因为%2$s”。", "ArchiveGeneralledByFpyLogicUnit_2", "fi-aef-common"), billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
            // Reuses the item, so the XML carries the same book, period and institution fields as
            // the PDF.
            fpyUploadItem.setFilebase64(xmlstr);
            fpyUploadItem.setFileName(xmlFileName);
            fpyUploadItem.setBillidsMap(getGeneralBillidsMap(xmlList));
            uploadFile(uploadUrl, fpyUploadItem, billName, "ArchiveGeneralledByFpyLogicUnit", Boolean.TRUE);
            //保存归档表单
            DynamicObject temp = SingleArchiveUtil.getArhieveRecordRptDynamicObject(billType, application, schemeId, map, date, uploadway, periodId, userId, "1", null, null, uniqueKey,batchCode, booktypeId);
            dynamicObjects.add(temp);
            //报表不存在失败单据问题，直接写入执行
            context.setNeedArchiveIds(Collections.singleton(periodId));
            //对归档表单做保存和删除
            if (ComonConstant.ARCHIEVE.equals(isReverse)) {
                // isReverse 1 saves the new record under uniqueKey; otherwise the existing record
                // with that key is marked reversed with the context's reason.
                saveReportObjects("ArchiveGeneralledByFpyLogicUnit", dynamicObjects, billType, billName, uniqueKey);
            } else {
                //反归档
                updateRptRecordToReserve("ArchiveGeneralledByFpyLogicUnit", uniqueKey, billType, context.getReverseReason(), batchCode);
            }

            // Sent inside the try, so the report helper is still open when the notice goes out.
            noticeArchive(uploadNoticeUrl, fpyUploadItem, billName, "ArchiveGeneralledByFpyLogicUnit");
        }
    }

    /**
     * 根据总账参数List封装billIdsMap
     * 
     * @param  xmlList xml参数
     * @return         billIdsMap
     */
    private Map<String, String> getGeneralBillidsMap(List<Map<String, String>> xmlList) {
        // Each entry maps billid.billid to the book name, period name and bill name, so period id
        // 5 yields key 5.5.
        Map<String, String> billidsMap = new HashMap<>(xmlList.size());
        for (Map<String, String> map : xmlList) {
            billidsMap.put(map.get("billid") + "." + map.get("billid"), map.get("voucherorgname") + map.get("periodname") + billName);
        }
        return billidsMap;
    }
}
