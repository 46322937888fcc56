/*
 * Archives bank electronic statements: it loads the selected bills and their entry lines, looks up
 * each bill's statement JSON, and in archive mode uploads each statement's source file and an XBRL
 * rendering and queues it for the invoice pool. It then uploads one XML description for the whole
 * batch and, inside a transaction, either saves archive records, config and invoices or marks the
 * records as reversed and deletes them. Every upload goes through the same FpyUploadItem, so the
 * batch XML takes its org and period from whichever bill was processed last.
 */
package kd.fi.aef.logicunit.fpy;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.util.ContextUtil;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.FpyOperateUtil;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.constant.ComonConstant;
import kd.fi.aef.constant.FpyBusinessType;
import kd.fi.aef.entity.Attach;
import kd.fi.aef.entity.FpyUploadItem;
import kd.fi.aef.helper.QueryFinanceBillHelper;
import kd.fi.aef.logicunit.AbstractArchiveLogicUnit;

public class ArchiveElecstatementWithVATinvoice extends AbstractArchiveLogicUnit {

    private static final Log logger = LogFactory.getLog(ArchiveElecstatementWithVATinvoice.class);
    private static final String CLASS_NAME = "ArchiveElecstatementWithVATinvoice";

    @Override
    protected void execute() {
        // The main-org property comes from the bill's metadata, so the org id, number and name are
        // read through whatever field that bill type declares as its main org.
        MainEntityType type = EntityMetadataCache.getDataEntityType(billType);
        String dateField = context.getDateField();

        List<DynamicObject> dynamicObjects = new ArrayList<>();
        QFilter idFilter = new QFilter("id", "in", ids);
        String mainOrg = type.getMainOrg();
        String billnoField = QueryFinanceBillHelper.getBillNo(billType);
        // The date field and bill-number field are aliased to datefield and billno; the dataset is
        // copied because this loop consumes set, while the XML builder needs its own pass over the
        // same rows.
        String selectFileds = "id," + dateField + " datefield," + mainOrg + ".id org," + mainOrg + ".number orgnumber," + mainOrg + ".name orgname," + billnoField + " billno,period, currency.number currency, accountbankname accountname, accountbank.number accountno";
        DataSet set = QueryServiceHelper.queryDataSet("ArchiveOpService.excute", billType, selectFileds, new QFilter[]{idFilter}, null);
        DataSet xmlSet = set.copy();
        Map<Long, List<Attach>> attachMap = new HashMap<Long, List<Attach>>(16);
        Map<Long, List<DynamicObject>> entryRows = new HashMap<Long, List<DynamicObject>>(16);
        // Entry-level fields return one row per statement line, so a bill with three lines yields
        // three rows; entryRows groups them by bill id for the XML builder.
        DynamicObjectCollection dyns = QueryServiceHelper.query(billType, "id, entryentity.e_bookdate accounttime, entryentity.e_balancedirection tradetype, entryentity.e_debitamount debitamount, entryentity.e_creditamount creditamount, entryentity.e_acctamount accountbalance,entryentity.e_oppositeacct oppositeaccount, entryentity.e_oppositeacctname oppositename, entryentity.e_remark abstract, entryentity.e_sourcedocumentno voucherNum, entryentity.e_bookjournal tradeid", new QFilter[]{idFilter});
        for (DynamicObject dynamicObject : dyns) {
            Long pkId = dynamicObject.getLong("id");
            List<Attach> attachs = new ArrayList<>();
            // Each bill id gets an empty attachment list, filled later in the main loop. A bill
            // that has no rows from this query gets no list here.
            attachMap.put(pkId, attachs);
            entryRows.computeIfAbsent(pkId, key -> new ArrayList<>()).add(dynamicObject);
        }
        Date date = new Date();
        String orgNo = "";
        String orgName = "";
        String dateStr = "";
        Map<Long, String> billFileNameMap = new HashMap<Long, String>(100);

        FpyUploadItem fpyUploadItem = new FpyUploadItem();
        LogUtil.printLog(logger, ResManager.loadKDString("本次归档：{}数量为:{} 线程：{} ", "ArchiveMultGlvoucherByFpyLogicUnit_0", "fi-aef-common"), billType, ids.size(), Thread.currentThread().getName());

        Set<Long> needArchiveIds = new HashSet<>(16);
        Map<String, DynamicObject> receiptPlgins = getTypeWithReceipt();
        Map<String, Set<DynamicObject>> vatInvoiceMap = new HashMap<>(16);
        // 按单据id查询电子对账单json
        Map<Long, List<JSONObject>> jsonMap = ElecreceiptUtils.findReceiptJson(billType, ids, receiptPlgins, pageId);
        Map<String, String> billidsMap = new HashMap<>(16);
        // Each pass overwrites orgNo, orgName and dateStr, so after the loop they hold the last
        // bill's values and are used for the batch XML name.
        while (set.hasNext()) {
            Row row = set.next();
            Long billId = row.getLong("id");
            String billNo = row.getString("billno");
            // The key repeats the id around a dot, so bill 5 becomes "5.5" and maps to the bill
            // name followed by the bill number.
            billidsMap.put(billId + "." + billId.toString(), billName + billNo);
            orgNo = row.getString("orgnumber");
            orgName = row.getString("orgname");
            try {
                // Turns the bill date into a year-month string; a missing or unreadable date
                // aborts the whole run with a business exception.
                dateStr = new SimpleDateFormat("yyyy-MM").format(row.getDate("datefield"));
            } catch (Exception e) {
                logger.error(String.format("%1$s日期字段转换失败{%2$s}。", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s日期字段转换失败，原因为“%2$s”。", "ArchiveCommonBillByFpyLogicUnit_4", "fi-aef-common"), billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
            // The upload item is rebuilt for every bill with no file name, so nothing from the
            // previous bill's files carries over.
            fpyUploadItem = new FpyUploadItem(archivesCode, orgNo, orgName, dateStr, batchCode, FpyBusinessType.ELEC_TYPE, null, null);
            List<JSONObject> jsons = new ArrayList<>(16);
            // If the lookup returned nothing, jsons stays an empty list. A bill missing from the
            // map gives null. In both cases the file loop is skipped.
            if (jsonMap != null && jsonMap.size() > 0) {
                jsons = jsonMap.get(billId);
            }
            List<Attach> attachs = attachMap.get(billId);
            if (jsons != null && jsons.size() > 0) {
                try {
                    for (JSONObject json : jsons) {
                        String url = json.getString("url");
                        if (ComonConstant.ARCHIEVE.equals(isReverse)) {
                            if (StringUtils.isNotBlank(url)) {
                                // Only the last URL's file name per bill is kept, because put
                                // overwrites earlier entries for the same id.
                                billFileNameMap.put(billId, ElecreceiptUtils.getFileName(url));
                                // The item is rebuilt with the file name taken from the URL before
                                // the attachment info is set and the source file is uploaded.
                                fpyUploadItem = new FpyUploadItem(archivesCode, orgNo, orgName, dateStr, batchCode, FpyBusinessType.ELEC_TYPE, ElecreceiptUtils.getFileName(url), null);
                                setAttachmentsRelatedInfo(fpyUploadItem, url);
                                uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, false);
                            }

                            //生成电子对账单文件
                            byte[] xbrlData = FileUtils.json2Xbrl(json.toJSONString(), "bkrs");
                            // The same item is then reused for the XBRL file, whose name is
                            // prefixed with the bill id. Its content, MD5 and byte length all come
                            // from the same xbrlData.
                            fpyUploadItem.setFilebase64(toBase64(xbrlData));
                            fpyUploadItem.setFileName(billId + "_" + ContextUtil.createXBRLFilename("bkrs", json));
                            fpyUploadItem.setBusinessType(FpyBusinessType.ELEC_TYPE);
                            fpyUploadItem.setFileMD5(FpyOperateUtil.fileMD5(xbrlData));
                            fpyUploadItem.setFileBytes(xbrlData);
                            uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, false);
                            // Org, bill number, ticket type and bill id are added to the JSON so
                            // the pool entry can be traced back to its bill; this happens only in
                            // archive mode.
                            json.put("org", row.getLong("org"));
                            json.put("sourcebillno", billNo);
                            json.put("tickettype", "bkrs");
                            json.put("billid", billId);
                            insertInvoicePool(vatInvoiceMap, json, "bkrs", null, null, null, null);
                        } // end 是否是归档
                        //附件信息
                        Attach attach = new Attach();
                        attach.setFileName(ContextUtil.createXBRLFilename("bkrs", json));
                        attachs.add(attach);
                    }
                } catch (IOException e) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s获取电子对账单文件失败{%2$s}", "ArchiveElecstatementWithVATinvoice_0", "fi-aef-common"), billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                }
            }
            // 归档记录状态为1
            needArchiveIds.add(billId);
            // A record with status "1" is built for every bill in both modes, but it is saved only
            // in the archive branch below.
            DynamicObject temp = SingleArchiveUtil.getArhieveRecordDynamicObject(billType, application, schemeId, row, userId, date, uploadway, "1", null, row.getDate("datefield"), null, batchCode);
            dynamicObjects.add(temp);
        }
        set.close();
        // Every queried bill is reported as needing archiving, whether or not it had statement
        // JSON.
        context.setNeedArchiveIds(needArchiveIds);
        String xmlstr = "";
        try {
            xmlstr = CreateXmlUtil.createElecXml(xmlSet, billFileNameMap, billName, attachMap, billType, entryRows, flag);
        } catch (Exception e) {
            logger.error(String.format("创建%s的单据xml描述失败{%s}", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(ResManager.loadKDString("创建%1$s的单据xml描述失败{%2$s}", "ArchiveElecstatementWithVATinvoice_2", "fi-aef-common"), billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
        } finally {
            xmlSet.close();
        }
        String desc = String.format(ResManager.loadKDString("%s单据", "ArchiveElecstatementWithVATinvoice_1", "fi-aef-common"), orgName + dateStr);
        // The batch XML travels in the item left over from the last bill, and its name is built
        // from the last org name, last month and the batch code.
        fpyUploadItem.setFilebase64(xmlstr);
        fpyUploadItem.setBusinessType(FpyBusinessType.ELEC_TYPE);
        fpyUploadItem.setFileName(desc + batchCode + ".xml");
        fpyUploadItem.setBillidsMap(billidsMap);
        uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, true);

        // The uploads above happen before this transaction opens. Any exception here, including
        // one from the notice call, marks the database writes for rollback and is rethrown.
        try (TXHandle txHandle = TX.required(CLASS_NAME)) {
            try {
                if (ComonConstant.ARCHIEVE.equals(isReverse)) {
                    saveDynamicObjects(CLASS_NAME, dynamicObjects, billName, ids, billType);
                    saveArchieveconfig(billType, batchCode, isNeedAttachFile, isNeedProcessAttachFile, null);
                    saveInvoice(vatInvoiceMap);
                } else {
                    updateRecordToReserve(CLASS_NAME, ids, billType, context.getReverseReason(), batchCode);
                    deleteArchieveconfig(billType, context.getBatchcode());
                    deleteBkrs(needArchiveIds);
                }
                noticeArchive(uploadNoticeUrl, fpyUploadItem, billName, CLASS_NAME);
            } catch (Exception e) {
                logger.error(e);
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * Returns aef_billconfig rows whose isinvoice is not "1", keyed by bill type; if two rows
     * share a bill type, the later row replaces the earlier one.
     */
    private Map<String, DynamicObject> getTypeWithReceipt() {
        Map<String, DynamicObject> returnMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("isinvoice", "!=", "1");
        DynamicObjectCollection dyns = QueryServiceHelper.query("aef_billconfig", "billtype,servicename,appid", new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : dyns) {
            returnMap.put(dynamicObject.getString("billtype"), dynamicObject);
        }
        return returnMap;
    }
}
