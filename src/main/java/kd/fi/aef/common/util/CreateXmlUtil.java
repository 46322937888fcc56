/*
 * Period-number forms of the archive files and the descriptor XML of an archive batch. Every
 * descriptor goes through createXml: <archive><operation>flag</operation><desc>desc</desc>
 * <bills><bill><key>value</key>…</bill>…</bills></archive>, a list value as <key><item>…</item></key>.
 */
package kd.fi.aef.common.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.fi.aef.entity.Attach;
import kd.fi.aef.helper.QueryFinanceBillHelper;

/**
 * Static helpers with no state; each createXxxXml builder turns a DataSet or a list into ordered
 * row maps and hands them to createXml, which alone writes the XML text.
 */
public class CreateXmlUtil {

    /**
     * Row aliases copied into each bank statement element in this order; a null value becomes an
     * empty element through text.
     */
    private static final String[] ELEC_FIELDS = {"billno", "orgnumber", "orgname", "currency", "accountname", "accountno"};
    /**
     * Fields read from each entry line; a line where all of them are null is dropped.
     */
    private static final String[] ENTRY_FIELDS = {"accounttime", "tradetype", "debitamount", "creditamount",
        "accountbalance", "oppositeaccount", "oppositename", "abstract", "voucherNum", "tradeid"};
    /**
     * The same aliases that ArchiveUtil's fixed-asset select list gives its columns.
     */
    private static final String[] CARD_FIELDS = {"billno", "assetcode", "assetname", "assettype", "usedept",
        "usestarttime", "depreciation", "originalvalue", "currency"};

    /**
     * The archive server's form of a period number: yyyyMM, an adjustment period (month 13 and
     * up) folded into month 12. "2026-3", "2026003" and "202603" give "202603"; "202613" gives "202612".
     */
    public static String dealPeriodNumber(String number) {
        String period = dealAdjustmentPeriodNumber(number);
        // The month is compared as two characters of text, so "13" sorts after "12" and is folded.
        // A null number comes back from dealAdjustmentPeriodNumber as null and passes through
        // unchanged.
        return period != null && period.length() == 6 && period.substring(4).compareTo("12") > 0
            ? period.substring(0, 4) + "12" : period;
    }

    /**
     * yyyyMM that keeps an adjustment period: "2026-3" gives "202603", "2026013" gives "202613".
     * A number without year and month is returned as it is.
     */
    public static String dealAdjustmentPeriodNumber(String number) {
        // Strips every non-digit, so separators such as "-" drop out. A null number becomes ""
        // here and is then returned as null at the next check.
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        // Only 5 to 7 digits are read as a four-digit year followed by one to three month digits;
        // "2026" and an eight-digit date such as "20260315" come back unchanged.
        if (digits.length() < 5 || digits.length() > 7) {
            return number;
        }
        // parseInt drops leading zeros, so "003" gives 3 and "013" gives 13; the next line pads a
        // one-digit month back to two digits.
        int month = Integer.parseInt(digits.substring(4));
        return digits.substring(0, 4) + (month < 10 ? "0" : "") + month;
    }

    /**
     * The one descriptor writer: the operation ("1" archive, "2" reverse), the description and
     * one bill element per row.
     */
    public static String createXml(String desc, List<Map<String, Object>> rows, Object flag) {
        // element adds no line breaks inside a bill, so each bill is written on one line.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<archive>");
        // The flag goes through text, so the String "1" and the Integer 1 both write "1".
        element(xml, "operation", flag);
        element(xml, "desc", desc);
        xml.append("\n<bills>");
        // An empty row list still writes an empty bills element.
        for (Map<String, Object> row : rows) {
            xml.append("\n");
            element(xml, "bill", row);
        }
        return xml.append("\n</bills>\n</archive>\n").toString();
    }

    /**
     * The bills still to archive with their printed or stored files, transaction attachments
     * (named as uploaded, billId_size_name), re-archive mark, image numbers and number of source bills.
     */
    @SuppressWarnings("unchecked")
    public static String createCommonBillXml(DataSet xmlSet, Map<Long, List<String>> billFileNameMap, String billName,
            Map<Long, List<Attach>> attachMap, Map<String, Object> imageMap, String billType, Object flag,
            Set<Long> filingIds, Set<Long> needArchiveIds, Map<Long, List<BFRow>> dirtSourceBills) {
        // getFieldName renames only the voucher description, so the id alias stays "id".
        String idField = ArchiveUtil.getFieldName(billType, "id");
        String billnoField = ArchiveUtil.getFieldName(billType, QueryFinanceBillHelper.getBillNo(billType));
        // The "numbermap" entry groups image numbers first by an outer key and then by bill id;
        // without an imageMap, no images element is written.
        Map<String, Map<Long, List<String>>> numberMap = imageMap == null ? null
            : (Map<String, Map<Long, List<String>>>) imageMap.get("numbermap");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Row row : xmlSet) {
            Long id = row.getLong(idField);
            // Rows outside needArchiveIds are skipped, so the DataSet may hold more bills than get
            // written; needArchiveIds must not be null.
            if (!needArchiveIds.contains(id)) {
                continue;
            }
            Map<String, Object> bill = new LinkedHashMap<>();
            bill.put("billid", id);
            bill.put("billtype", billType);
            bill.put("billno", row.getString(billnoField));
            // xinghanperiod is the alias that ArchiveUtil.getSelectFields gives the date field;
            // text writes it as yyyy-MM-dd.
            bill.put("bizdate", row.getDate("xinghanperiod"));
            // A null filingIds marks every bill "0".
            bill.put("refiled", filingIds != null && filingIds.contains(id) ? "1" : "0");
            // A list is written as item children, so a bill without files gets an empty files
            // element.
            bill.put("files", billFileNameMap.getOrDefault(id, Collections.emptyList()));
            bill.put("attachments", attachNames(id, attachMap, true));
            if (numberMap != null) {
                List<String> images = new ArrayList<>();
                // Collects this bill's numbers from every group, in the map's iteration order.
                numberMap.values().forEach(byBill -> images.addAll(byBill.getOrDefault(id, Collections.emptyList())));
                bill.put("images", images);
            }
            // Written only for bills that have a source-bill list; other bills have no
            // sourcebillcount element.
            if (dirtSourceBills != null && dirtSourceBills.get(id) != null) {
                bill.put("sourcebillcount", dirtSourceBills.get(id).size());
            }
            rows.add(bill);
        }
        return createXml(billName, rows, flag);
    }

    /**
     * The bank statements with their source file, XBRL files and entry lines.
     */
    public static String createElecXml(DataSet xmlSet, Map<Long, String> billFileNameMap, String billName,
            Map<Long, List<Attach>> attachMap, String billType, Map<Long, List<DynamicObject>> entryRows, Object flag) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Row row : xmlSet) {
            // Reads "id" and "datefield" directly, without going through getFieldName.
            Long id = row.getLong("id");
            Map<String, Object> bill = new LinkedHashMap<>();
            bill.put("billid", id);
            bill.put("billtype", billType);
            bill.put("bizdate", row.getDate("datefield"));
            for (String field : ELEC_FIELDS) {
                bill.put(field, row.get(field));
            }
            bill.put("file", billFileNameMap.get(id));
            bill.put("attachments", attachNames(id, attachMap, false));
            List<Map<String, Object>> entries = new ArrayList<>();
            // entryRows must not be null; a statement with no lines gets an empty entries element.
            for (DynamicObject line : entryRows.getOrDefault(id, Collections.emptyList())) {
                Map<String, Object> entry = new LinkedHashMap<>();
                for (String field : ENTRY_FIELDS) {
                    if (line.get(field) != null) {
                        entry.put(field, line.get(field));
                    }
                }
                if (!entry.isEmpty()) {
                    entries.add(entry);
                }
            }
            bill.put("entries", entries);
            rows.add(bill);
        }
        return createXml(billName, rows, flag);
    }

    /**
     * The fixed-asset cards that did not fail, each with its card data, print file and
     * attachments (named as uploaded, billId_name).
     */
    public static String createFacardfinXml(DataSet xmlSet, String desc, Map<Long, String> billFileNameMap,
            Map<Long, List<Attach>> attachMap, Object flag, Set<Long> errIds) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Row row : xmlSet) {
            Long id = row.getLong("id");
            // errIds must not be null; cards whose ids are in it are left out.
            if (errIds.contains(id)) {
                continue;
            }
            Map<String, Object> bill = new LinkedHashMap<>();
            bill.put("billid", id);
            bill.put("voucherorgnumber", row.get("orgnumber"));
            bill.put("voucherorgname", row.get("orgname"));
            bill.put("period", row.get("xinghanperiodnumber"));
            bill.put("depreuse", row.get("depreusename"));
            for (String field : CARD_FIELDS) {
                bill.put(field, row.get(field));
            }
            bill.put("file", billFileNameMap.get(id));
            bill.put("attachments", attachNames(id, attachMap, false));
            rows.add(bill);
        }
        return createXml(desc, rows, flag);
    }

    /**
     * The one-entry general ledger descriptor (billid, period, periodname, org, file).
     */
    public static String createGeneralledgerXml(String fileDesc, List<Map<String, String>> xmlList, Object flag) {
        // Each map becomes one bill element, with its keys in the map's iteration order.
        return createXml(fileDesc, toRows(xmlList), flag);
    }

    /**
     * Rows of string maps as descriptor rows.
     */
    public static List<Map<String, Object>> toRows(List<Map<String, String>> xmlList) {
        List<Map<String, Object>> rows = new ArrayList<>(xmlList.size());
        // Each LinkedHashMap copy keeps the source map's order and widens the value type to
        // Object.
        xmlList.forEach(map -> rows.add(new LinkedHashMap<>(map)));
        return rows;
    }

    private static List<String> attachNames(Long id, Map<Long, List<Attach>> attachMap, boolean withSize) {
        List<String> names = new ArrayList<>();
        if (attachMap != null && attachMap.get(id) != null) {
            for (Attach attach : attachMap.get(id)) {
                // For bill 5, size 1200 and file "a.pdf", this gives "5_1200_a.pdf" with the size
                // and "5_a.pdf" without it.
                names.add(id + "_" + (withSize ? attach.getFileSize() + "_" : "") + attach.getFileName());
            }
        }
        return names;
    }

    private static void element(StringBuilder xml, String key, Object value) {
        xml.append('<').append(key).append('>');
        // List items become item elements and map entries become child elements named by their
        // keys, which are written unescaped, so keys must be valid XML names.
        if (value instanceof List) {
            ((List<?>) value).forEach(item -> element(xml, "item", item));
        } else if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> element(xml, String.valueOf(k), v));
        } else {
            xml.append(escape(text(value)));
        }
        xml.append("</").append(key).append('>');
    }

    /**
     * Dates lose their time of day, and a BigDecimal is written without an exponent, so 1E+3
     * becomes "1000".
     */
    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    private static String escape(String text) {
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
            .replace("'", "&apos;");
    }
}
