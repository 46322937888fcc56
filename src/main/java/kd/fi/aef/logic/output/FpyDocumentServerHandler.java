/*
 * The document-server handler of the FPY upload way ("3"): builds the descriptor XML of a run
 * from the output data the unit left and returns it as an upload item copied from the run's last
 * file item. Its bill-id map keys are "<numeric id>.<billid or unique key>": the id and the
 * reversal key of the bill (business bills) or the account id and the record's unique key
 * org-booktype-period-account (ledgers) or the period id and org-depreuse-period (card list).
 */
package kd.fi.aef.logic.output;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.logic.ContextData;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.model.CommonBillOutputData;
import kd.fi.aef.logic.output.model.FaRptCartOutputData;
import kd.fi.aef.logic.output.model.SubledgerOutputData;

/**
 * Turns the output data a logic unit left in its ContextData into one descriptor upload item for
 * the run. generateDescriptFile picks a builder by descriptor kind, and each builder gathers XML
 * rows and a bill-id map. descriptor then copies the unit's file item, names it, fills it with
 * UTF-8 XML and attaches the map. The ArchiveContext supplies the bill type, batch code, reversal
 * flag and the org, book-type, period and depreciation-use ids used in the keys. Each builder
 * returns null when the unit left no file item or produced no rows, so callers must allow for a
 * missing descriptor.
 */
public class FpyDocumentServerHandler implements IDocumentServerHandler {

    @Override
    public FileUploadItem generateDescriptFile(ArchiveContext context, ContextData contextData, DescriptType type) {
        switch (type) {
            case COMMON_BILL:
                return commonBill(context, contextData.getCommonBillOutputData());
            case SUBSIDIARY_LEDGER:
                return ledger(context, contextData.getSubledgerOutputData());
            // DescriptType has three constants, so this branch serves FA_RPT_CARD.
            default:
                return faRptCard(context, contextData.getFaRptCartOutputData());
        }
    }

    /**
     * One row per bill still to archive: billid, its archive attributes, its file and source name,
     * its attachments (named as uploaded, billId_name), image numbers and number of changed source bills.
     */
    private FileUploadItem commonBill(ArchiveContext context, CommonBillOutputData out) {
        if (out.getFileUploadItem() == null || out.getBillList() == null) {
            return null;
        }
        String billType = context.getBillType();
        // The entity's display name prefixes every bill label and the descriptor title.
        String billName = EntityMetadataCache.getDataEntityType(billType).getDisplayName();
        // An empty map stands in for a missing file map, so the lookups below simply miss.
        Map<Object, FileDesc> files = out.getBillFileMap() == null ? Collections.emptyMap() : out.getBillFileMap();
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, String> billidsMap = new LinkedHashMap<>();
        for (Bill bill : out.getBillList()) {
            Long billId = bill.getBillId();
            // Bills already filed or left out by the context get neither a row nor a key, so they
            // are absent from the descriptor.
            if (!context.getNeedArchiveIds().contains(billId)) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("billid", String.valueOf(billId));
            bill.getField2ValueMap().forEach((key, value) -> row.put(key, value == null ? "" : String.valueOf(value)));
            FileDesc file = files.get(billId);
            if (file != null) {
                row.put("file", file.getFileName());
                // The file map is keyed by plain objects, so it can also hold entries keyed by
                // file name. A second lookup by the bill file's name gives its source file.
                FileDesc source = files.get(file.getFileName());
                if (source != null) {
                    row.put("filesrc", source.getFileName());
                }
            }
            List<Attach> attaches = out.getAttachMap() == null ? null : out.getAttachMap().get(billId);
            if (attaches != null && !attaches.isEmpty()) {
                // For bill 1001 with attachment a.pdf, this writes 1001_a.pdf.
                row.put("attachments", attaches.stream().map(a -> billId + "_" + a.getFileName()).collect(Collectors.toList()));
            }
            List<String> images = imageNumbers(out.getImageMap(), billId);
            if (!images.isEmpty()) {
                row.put("imagenumbers", images);
            }
            // Only a count goes into the row, not the changed source bills themselves.
            if (out.getDirtSourceBills() != null && out.getDirtSourceBills().get(billId) != null) {
                row.put("sourcebillcount", out.getDirtSourceBills().get(billId).size());
            }
            rows.add(row);
            // For bill 1001 numbered B-7, the key is "1001.1001" and the label is the bill name
            // followed by B-7.
            billidsMap.put(billId + "." + billId, billName + bill.getBillNo());
        }
        // If every bill was filtered out, no descriptor is produced at all.
        if (rows.isEmpty()) {
            return null;
        }
        String desc = String.format(ResManager.loadKDString("%s单据", "FpyDocumentServerHandler_0", "fi-aef-common"), billName);
        return descriptor(out.getFileUploadItem(), billType + "_" + context.getBatchcode(), desc, rows,
                context.getIsReverse(), billidsMap);
    }

    /**
     * The unit's rows, one per account; keys "<account id>.<org>-<booktype>-<period>-<account id>".
     */
    private FileUploadItem ledger(ArchiveContext context, SubledgerOutputData out) {
        if (out.getFileUploadItem() == null || out.getXmlInfos().isEmpty()) {
            return null;
        }
        // With org 10, book type 2 and period 5, the prefix is "10-2-5-".
        String keyPrefix = context.getOrgId() + "-" + context.getBooktypeId() + "-" + context.getPeriodId() + "-";
        Map<String, String> billidsMap = new LinkedHashMap<>();
        for (Map<String, String> info : out.getXmlInfos()) {
            // Account 300 gives the key "300.10-2-5-300" and the label bill name plus the row's
            // subjno.
            String accountId = info.get("billid");
            billidsMap.put(accountId + "." + keyPrefix + accountId, out.getBillName() + info.get("subjno"));
        }
        return descriptor(out.getFileUploadItem(), out.getXmlFileDesc(), out.getXmlDesc(),
                CreateXmlUtil.toRows(out.getXmlInfos()), out.getFlag(), billidsMap);
    }

    /**
     * The unit's one report row; key "<period id>.<org>-<depreuse>-<period id>".
     */
    private FileUploadItem faRptCard(ArchiveContext context, FaRptCartOutputData out) {
        if (out.getFileUploadItem() == null || out.getXmlInfos().isEmpty()) {
            return null;
        }
        Long periodId = context.getPeriodId();
        // The report has a single key: period 5, org 10 and depreciation use 7 give "5.10-7-5".
        Map<String, String> billidsMap = Collections.singletonMap(
                periodId + "." + context.getOrgId() + "-" + context.getFadepreuse() + "-" + periodId, out.getDesc());
        return descriptor(out.getFileUploadItem(), out.getDesc() + "_" + context.getBatchcode(), out.getDesc(),
                CreateXmlUtil.toRows(out.getXmlInfos()), out.getFlag(), billidsMap);
    }

    private static FileUploadItem descriptor(FileUploadItem source, String name, String desc,
            List<Map<String, Object>> rows, String flag, Map<String, String> billidsMap) {
        // Building a fresh item leaves the unit's own file item unchanged and drops its content
        // and bill-id map before the new ones are set.
        FileUploadItem item = LogicUtils.copyUploadItem(source);
        item.setFileName(name + ".xml");
        item.setFileBytes(CreateXmlUtil.createXml(desc, rows, flag).getBytes(StandardCharsets.UTF_8));
        item.setBillidsMap(billidsMap);
        return item;
    }

    @SuppressWarnings("unchecked")
    private static List<String> imageNumbers(Map<String, Object> imageMap, Long billId) {
        List<String> numbers = new ArrayList<>();
        // numbermap exists only when getImgConfig found the FPY image configuration; without it no
        // image numbers are listed.
        Object numberMap = imageMap == null ? null : imageMap.get("numbermap");
        if (numberMap != null) {
            // Numbers of every image kind are concatenated into one list, in the order the map
            // iterates its kinds.
            for (Map<Object, List<String>> byBill : ((Map<String, Map<Object, List<String>>>) numberMap).values()) {
                if (byBill.get(billId) != null) {
                    numbers.addAll(byBill.get(billId));
                }
            }
        }
        return numbers;
    }
}
