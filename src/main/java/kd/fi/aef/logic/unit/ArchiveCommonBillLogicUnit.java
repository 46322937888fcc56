/*
 * Archives ordinary business bills one row at a time. prepareListData loads the bills and their
 * attachments, plus dirty source-bill links when asked, into the shared contextData output.
 * handleEachRowForList turns each bill into a PDF through a print URL, uploads it and returns an
 * archive record. Any bill that fails is dropped from the context's set of ids still to archive.
 * saveArchiveRecords runs after all rows: it writes the collected error logs, builds and uploads
 * the descriptor file from billFileMap, sends the archive notice, and saves or reverses records
 * for the ids that remain.
 */
package kd.fi.aef.logic.unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.BusinessTypeUtils;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.constant.ComonConstant;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.RowResult;
import kd.fi.aef.logic.common.ArchiveRecordUtils;
import kd.fi.aef.logic.common.IDUtils;
import kd.fi.aef.logic.common.LoggerUtils;
import kd.fi.aef.logic.common.ReversalUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;
import kd.fi.aef.logic.datainput.DataProviderFactory;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.model.FileUploadItem;

/**
 * 通用单据处理单元
 */
public class ArchiveCommonBillLogicUnit extends AbstractArchiveLogicUnit {
    private static final Log logger = LogFactory.getLog(ArchiveCommonBillLogicUnit.class);

    @Override
    protected Map<String, Object> prePareMapData() {
        // This unit is driven by the list from prepareListData, so the map source is an empty map
        // rather than null.
        return new HashMap<>();
    }

    @Override
    protected List<?> prepareListData() {
        // 1、查询业务单据数据
        List<Bill> list = DataProviderFactory.getCurrentDataProvider().getBillData(context);
        // Kept on the shared output so the descriptor step in saveArchiveRecords can read the same
        // bill list.
        contextData.getCommonBillOutputData().setBillList(list);

        // 2、设置待归档单据主键集合，用于最后生成归档记录
        context.setNeedArchiveIds(new HashSet<>(context.getIds()));

        // 3、查询单据附件数据
        attachMap = DataProviderFactory.getCurrentDataProvider().getIdAndAttacheFiles(context.getBillType(), context.getIds(), context.getAttachtabJson());
        contextData.getCommonBillOutputData().setAttachMap(attachMap);

        // 4、如需查找脏数据源单，则查询源单数据
        if (context.isFindDirtSourceBills()) {
            // Each bill id goes through toString and then parseLong, so a Long 1001 becomes "1001"
            // and then 1001L; an id that is not numeric throws NumberFormatException here.
            Map<Long, List<BFRow>> dirtSourceBills = BFTrackerServiceHelper.findDirtSourceBills(context.getBillType(), list.stream().map(e -> Long.parseLong(e.getBillId().toString())).toArray(Long[]::new));
            contextData.getCommonBillOutputData().setDirtSourceBills(dirtSourceBills);
        }
        return list;
    }

    @Override
    protected List<Attach> getAttachments(RowResult result, ArchiveContext context) {
        // Loads lazily when prepareListData has not filled the field, always for every id in the
        // context.
        if (attachMap == null) {
            attachMap = DataProviderFactory.getCurrentDataProvider().getIdAndAttacheFiles(context.getBillType(), context.getIds(), context.getAttachtabJson());
        }
        if (result != null && attachMap != null) {
            // Yields null, not an empty list, when the bill has no entry in the map.
            return attachMap.get(result.getCurrenKey());
        }
        return new ArrayList<>();
    }

    @Override
    protected List<Attach> getProcessAttachments(RowResult result, ArchiveContext context) {
        // Queries once per bill; the key is cast to Long, so a bill id of any other type fails
        // with ClassCastException.
        if (result != null && result.getCurrenKey() != null) {
            List<Attach> processAttaches =
                DataProviderFactory.getCurrentDataProvider().getIdAndProcessAttacheFiles(context.getBillType(), (Long) result.getCurrenKey());
            if (processAttaches != null && processAttaches.size() > 0) {
                if (attachMap == null) {
                    attachMap = new HashMap<>();
                }
                // Merged into attachMap, so a later getAttachments call for the same bill also
                // returns these process attachments.
                attachMap.computeIfAbsent((Long) result.getCurrenKey(), v -> new ArrayList<>()).addAll(processAttaches);
                return processAttaches;
            }
        }
        return new ArrayList<>();
    }

    @Override
    protected RowResult handleEachRowForMap(Object key, Object value) {
        // Map rows never reach this unit, which works only from the list.
        return null;
    }

    @Override
    protected RowResult handleEachRowForList(Object obj) {
        RowResult result = new RowResult();
        // Only Bill objects from prepareListData are accepted; anything else is rejected with a
        // business exception.
        if (!(obj instanceof Bill)) {
            throw new KDBizException(ResManager.loadKDString("不匹配的调用", "ArchiveCommonBillLogicUnit_0", "fi-aef-common"));
        }
        Bill bill = (Bill) obj;
        Object billId = bill.getBillId();
        result.setCurrenKey(billId);
        String orgNo = bill.getOrgNo();
        String orgName = bill.getOrgName();
        String billType = context.getBillType();
        String dateStr;
        // These two bill types carry a period number, which is used in place of the bill date.
        if ("cas_bankstatement".equals(billType) || "cas_balanceadjust".equals(billType)) {
            dateStr = bill.getPeriodNumber();
        } else {
            dateStr = DateUtil.getShortStr(bill.getDate());
        }

        // 重新生成fileName： 单据类型_单据id.pdf
        String fileName = context.getBillType() + "_" + billId + ".pdf";

        // 描述文件相关信息
        FileDesc fileDesc = new FileDesc(fileName, null, "pdf", null);

        // The human-readable source name; for example, bill 1001 with billNo B7 and orgNo O1 gives
        // "1001_<billName>_O1_B7.pdf".
        String fileSrcName = billId + "_" + billName + "_" + orgNo + "_" + bill.getBillNo() + ".pdf";
        FileDesc fileSrcDesc = new FileDesc(fileSrcName, null, "pdf", null);
        // The same map holds two kinds of keys: the generated file name maps to the source
        // descriptor, and the bill id maps to the generated descriptor. The descriptor step reads
        // both.
        billFileMap.put(fileName, fileSrcDesc);
        billFileMap.put(billId, fileDesc);

        // isReverse 为 2 时不下载文件，仅构造上传项
        if (ComonConstant.REVERSE.equals(context.getIsReverse())) {
            // The fileUploadItem field is overwritten on every row and gets no URL here. The
            // result carries no archive object.
            fileUploadItem = new FileUploadItem(context.getArchivesCode(), orgNo, orgName, dateStr, context.getBatchcode(),
                BusinessTypeUtils.getBusinessType(context.getBillType(), false), fileName, null);
            return result;
        }
        List<Object> pks = new ArrayList<>(2);
        pks.add(bill.getBillId());
        byte[] pdfData = null;
        String pdfUrl = null;
        try {
            // 业务类型的单据生成pdf
            if (StringUtils.isNotBlank(printId)) {
                // A scheme-level printId takes precedence; the per-bill template map is consulted
                // only when it is blank.
                pdfUrl = DataProviderFactory.getCurrentDataProvider().getPrintUrl(context.getPageId(), context.getBillType(), printId, pks, "billForm", context.getPrintType());
            } else {
                // 没有找到打印模板，跳出
                if (!StringUtils.isNotBlank(billIdAndPrintIdMap.get(billId))) {
                    // Removing the id keeps this bill out of the record save. The queued error log
                    // is written at the start of saveArchiveRecords.
                    context.getNeedArchiveIds().remove(billId);
                    String errMsg =
                        String.format(ResManager.loadKDString("单据：%1$s，%2$s 找不到适用的打印模板。", "ArchiveCommonBillLogicUnit_1", "fi-aef-common"),
                            context.getBillType(), bill.getBillId());
                    errDyns.add(LogUtil.generateArchiveErrorLog(context.getBillType(), Long.valueOf(billId.toString()), Long.valueOf(context.getSchemeId()), context.getIsReverse(),
                        TraceIdUtil.getCurrentTraceIdString(), errMsg));
                    logger.error(errMsg);
                    result.setNeedHandle(false);
                    return result;
                }
                PrintIdandType printIdandType = billIdAndPrintIdMap.get(billId);
                pdfUrl = DataProviderFactory.getCurrentDataProvider().getPrintUrl(context.getPageId(), context.getBillType(), printIdandType.getPrintId(), pks, "billForm",
                    printIdandType.getPrintType());
            }

            // Any exception thrown here or by getPrintUrl above lands in the catch below, which
            // treats the bill as failed.
            fileUploadItem = buildPrintFileUploadItem(context.getArchivesCode(), orgNo, orgName, dateStr, context.getBatchcode(),
                BusinessTypeUtils.getBusinessType(context.getBillType(), false), fileName, pdfUrl, fileDesc);
        } catch (Exception e) {
            // Same cleanup as the missing-template case: drop the id from pending archiving, queue
            // an error log and skip further handling.
            context.getNeedArchiveIds().remove(billId);
            String errMsg =
                String.format(ResManager.loadKDString("单据：%1$s，%2$s套打文件上传失败，异常原因为“%3$s”。", "ArchiveCommonBillLogicUnit_2", "fi-aef-common"),
                    context.getBillType(), billId, e.getMessage());
            errDyns.add(LoggerUtils.generateArchiveErrorLog(context.getBillType(), billId, Long.valueOf(context.getSchemeId()), context.getIsReverse(), TraceIdUtil.getCurrentTraceIdString(),
                errMsg));
            logger.error(billName, ExceptionUtils.getExceptionStackTraceMessage(e));
            result.setNeedHandle(false);
            return result;
        }

        fileUploadItem.setBillType(context.getBillType());
        // Assumes the bill id is a Long; the same assumption is made for process attachments.
        fileUploadItem.setBillId((Long) billId);
        // Passes FALSE for the bill PDF; the descriptor upload in saveArchiveRecords passes TRUE.
        uploadFile(fileUploadItem, billName, getClass().getName(), Boolean.FALSE);

        DynamicObject temp = ArchiveRecordUtils.getArhieveRecordDynamicObject(context.getBillType(), context.getApplicationId(), context.getSchemeId(), bill, userId, currentDate,
            context.getUploadWay(), "1", null, bill.getDate(), null, context.getBatchcode());
        // The record travels back to the caller. saveArchiveRecords later saves
        // contextData.getArchiveObjects() for the ids still pending.
        result.setArchiveObject(temp);
        return result;
    }

    @Override
    protected void saveArchiveRecords(ArchiveContext context) {
        // Error logs are written first, so they are kept even when no bill succeeded.
        if (!errDyns.isEmpty()) {
            LogUtil.saveErrorLog(errDyns);
        }
        // When every bill failed, nothing else happens: no descriptor, no notice and no record
        // save.
        if (context.getNeedArchiveIds().size() == 0) {
            context.setNeedArchiveIds(new HashSet<>());
            return;
        }
        KDBizException kdBizException = null;
        try {
            // 4、设置描述文件生成所需相关数据
            contextData.getCommonBillOutputData().setBillFileMap(billFileMap);
            // Image numbers are fetched for every context id, including bills already dropped as
            // failed.
            Map<String, Object> imageMap = DataProviderFactory.getCurrentDataProvider().getImageNumberMap(context.getBillType(), IDUtils.convertIDFromLong(context.getIds()));
            contextData.getCommonBillOutputData().setImageMap(imageMap);
            contextData.getCommonBillOutputData().setFileUploadItem(fileUploadItem);
            // 生成描述文件
            fileUploadItem = getDocumentServerHandler().generateDescriptFile(context, contextData, DescriptType.COMMON_BILL);
            if (fileUploadItem != null) {
                this.uploadFile(fileUploadItem, billName, getClass().getName(), Boolean.TRUE);
            }
        } catch (KDBizException e) {
            // An exception without args is rethrown at once, skipping the notice and the saves.
            // With args, each arg is a map naming one failed bill: for example {errorId:"1001",
            // errorBillidOrUniquekey:"1001"} removes 1001 from the pending ids and drops key
            // "1001" from the reversal map.
            if (e.getArgs().length <= 0) {
                throw e;
            }
            kdBizException = e;
            Object[] errorMaps = e.getArgs();
            Set<Long> errorIds = Arrays.stream(errorMaps).map(m -> Long.valueOf(((Map<?, ?>)m).get("errorId").toString())).collect(Collectors.toSet());
            context.getNeedArchiveIds().removeAll(errorIds);

            // 同时剔除出错单据对应的冲销记录键
            Set<String> errorBillidOrUniquekeys = Arrays.stream(errorMaps).map(m -> ((Map<?, ?>)m).get("errorBillidOrUniquekey").toString()).collect(Collectors.toSet());
            Map<String, Long> billidOrUniquekeys = context.getReverseBillidOrUniquekeys().entrySet().stream().filter(entry -> !errorBillidOrUniquekeys.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            context.setReverseBillidOrUniquekeys(billidOrUniquekeys);
        }

        // 7、保存归档记录
        String className = getClass().getName();

        // 发送归档通知
        noticeArchive(fileUploadItem);

        // isReverse "1" saves new records and file paths; any other value marks the existing
        // records of the pending ids as reversed.
        if (ComonConstant.ARCHIEVE.equals(context.getIsReverse())) {
            SaveArchiveUtils.saveDynamicObjects(className, contextData.getArchiveObjects(), billName, context.getNeedArchiveIds(), context.getBillType(), "aef_acelre");
            saveFilePath();
        } else {
            ReversalUtils.updateRecordToReserve(className, context.getNeedArchiveIds(), context.getBillType(), this.context.getReverseReason(), context.getBatchcode(), "aef_acelre");
        }
        // 归档过程如果有异常，需要抛出
        if (kdBizException != null) {
            // Rethrown only after the bills that succeeded have been saved or reversed.
            throw kdBizException;
        }
    }
}
