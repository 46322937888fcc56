/*
 * Loads the records chosen for archiving and turns each one into a Bill: the bill's ids,
 * organisation, book and period, plus a map of archive attribute values. Each loader follows the
 * same path: build a select list from the archive settings, let supplementFields add the
 * organisation, book and period aliases the row mapping reads, run one dataset query filtered by
 * id, and map each row. Fixed asset cards, general bills and vouchers each have their own mapping
 * rules. The attachment, filing id, image number and print methods only pass their arguments on to
 * LogicUtils and FileUtils. The only shared state is the static logger, so the methods can be
 * called in any order.
 */
package kd.fi.aef.logic.datainput;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.BizParamUtils;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.FieldMappingUtil;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.JudgeBillType;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.helper.QueryFinanceBillHelper;
import kd.fi.aef.logic.ContextData;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.model.AccountObj;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.output.IDocumentServerHandler;
import kd.fi.aef.logic.unit.ArchiveVoucherLogicUnit;

/**
 * The class has no abstract methods. Every method has a working or empty default, so a subclass
 * overrides only the hooks its archive flow uses.
 */
public abstract class DataProvider {

    private static final Log logger = LogFactory.getLog(DataProvider.class);

    /**
     * 固定资产卡片select查询字段
     */
    private static final String SELECT_FIELDS = "id,billno,period.id periodid,period.name periodname,period.number periodnumber,org.id org,org.name orgname,org.number orgnumber,assetbook.depreuse.name depreusename,assetbook.depreuse.number depreusenumber,"
        + " realcard.number assetcode, realcard.assetname assetname, realcard.assetcat.name assettype, realcard.headusedept.name usedept,"
        + " realcard.usedate usestarttime, depremethod.name depreciation, originalval originalvalue, basecurrency.number currency";

    /**
     * 获取单据上关联的附件
     *
     * @param billType
     * @param ids
     * @param attachtabJson
     */
    public Map<Long, List<Attach>> getIdAndAttacheFiles(String billType, Set<Long> ids, String attachtabJson) {
        // Passes the arguments on unchanged. The attachment tab configuration JSON decides which
        // attachments are collected, and the result is keyed by bill id.
        return LogicUtils.getIdAndAttacheFiles(billType, ids, attachtabJson);
    }

    /**
     * 获取单据审批流程的附件
     *
     * @param billType
     * @param id
     */
    public List<Attach> getIdAndProcessAttacheFiles(String billType, Long id) {
        // Same as the attachment lookup above, but for one bill's approval process attachments
        // rather than a set of ids.
        return LogicUtils.getIdAndProcessAttacheFiles(billType, id);
    }

    /**
     * 获取固定资产批量归档的单据
     *
     * @param context
     */
    public List<Bill> getFacardBillData(ArchiveContext context) {
        // Results follow the order of the dataset rows, not the order of the context ids. An id
        // that matches no card gives no Bill, so the list can be shorter than getIds().
        List<Bill> resultList = new ArrayList<>();
        QFilter idFilter = new QFilter("id", "in", context.getIds());

        String billType = context.getBillType();
        // Field names are resolved through ArchiveUtil so that the row reads use the same aliases
        // the select list was built with.
        String idField = ArchiveUtil.getFieldName(billType, "id"); // 单据id字段
        String billNoField = ArchiveUtil.getFieldName(billType, QueryFinanceBillHelper.getBillNo(billType)); // 单据号码
        // The resolved period field name is used to find the configured XML attribute that holds
        // the period, so that its value can be normalised instead of copied raw.
        String periodField = ArchiveUtil.getFieldName(billType, "period");

        // 档案属性字段
        DynamicObjectCollection filedDynObjColl = ArchiveUtil.getXmlfileds(billType);
        // No date field is passed for cards. supplementFields then appends the fa_card_fin aliases
        // (orgnumber, orgname, depreusenumber, depreusename, periodnumber and billno) only when
        // they are missing, so the row reads below can find them.
        String selectFields = ArchiveUtil.getSelectFields(billType, null);
        selectFields = supplementFields(selectFields, billType);
        DataSet set = QueryServiceHelper.queryDataSet("DataProvider.excute", context.getBillType(), selectFields,
            new QFilter[] {idFilter}, null);

        // The count in this log is the number of requested ids, not the number of rows actually
        // returned.
        LogUtil.printLog(logger, ResManager.loadKDString("本次归档：{}数量为:{} 线程：{} ", "DataProvider_0", "fi-aef-common"),
            context.getBillType(), context.getIds().size(), Thread.currentThread().getName());
        // A null dataset gives an empty list, not an exception. The dataset is closed once read.
        if (set != null) try (set) {
            while (set.hasNext()) {
                Row row = set.next();
                Bill bill = new Bill();
                bill.setBillId(row.getLong(idField));

                // 单据号码
                bill.setBillNo(row.getString(billNoField));

                bill.setOrgId(row.getLong("org"));
                bill.setBookNumber(row.getString("orgnumber"));
                bill.setBookName(row.getString("orgname"));
                // Only when the book is split and AWS mode is on, the book number and name join
                // the organisation and depreciation use values. For example, organisation number
                // A01 and depreciation use 02 give book number A0102. Otherwise the organisation
                // alone names the book.
                if (context.isSplitBook() && context.isAws()) { // 分账套归档
                    bill.setBookNumber(row.getString("orgnumber") + row.getString("depreusenumber"));
                    bill.setBookName(row.getString("orgname") + row.getString("depreusename"));
                }
                bill.setBookTypeId(row.getLong("depreuseid"));
                // The card's depreciation use number with an fa_ prefix becomes the institution
                // issues number, so 02 becomes fa_02. Vouchers use a gl_ prefix for the same
                // field.
                bill.setInstitutionIssuesNo("fa_" + row.getString("depreusenumber"));
                bill.setInstitutionIssuesName(row.getString("depreusename"));
                bill.setOrgNo(row.getString("orgnumber"));
                bill.setOrgName(row.getString("orgname"));

                bill.setPeriodId(row.getLong("periodid"));
                bill.setPeriodNumber(row.getString("periodnumber"));

                // The fixed keys go in first. A configured attribute with the same key, handled in
                // the loop below, replaces them, because HashMap.put keeps the last value.
                Map<String, Object> field2ValueMap = new HashMap<>();
                field2ValueMap.put("billid", row.getLong(idField));
                field2ValueMap.put("voucherorgnumber", row.getString("orgnumber"));
                field2ValueMap.put("voucherorgname", row.getString("orgname"));
                // AWS mode normalises period numbers with dealPeriodNumber and every other mode
                // uses dealAdjustmentPeriodNumber. Every place in this class that puts a period
                // into the map makes the same choice.
                if (context.isAws()) {
                    field2ValueMap.put("period", CreateXmlUtil.dealPeriodNumber(row.getString("periodnumber")));
                } else {
                    field2ValueMap.put("period", CreateXmlUtil.dealAdjustmentPeriodNumber(row.getString("periodnumber")));
                }

                // A null column becomes an empty string, so none of these card keys ever holds
                // null. The start of use date is stored as text formatted by DateUtil.
                field2ValueMap.put("assetcode", row.getString("assetcode") == null ? "" : row.getString("assetcode"));                         // 资产编码
                field2ValueMap.put("assetname", row.getString("assetname") == null ? "" : row.getString("assetname"));                         // 资产名称
                field2ValueMap.put("assettype", row.getString("assettype") == null ? "" : row.getString("assettype"));                         // 资产分类
                field2ValueMap.put("usedept", row.getString("usedept") == null ? "" : row.getString("usedept"));                               // 使用部门
                field2ValueMap.put("usestarttime", row.getDate("usestarttime") == null ? "" : DateUtil.getTimeStr(row.getDate("usestarttime"))); // 开始使用日期
                field2ValueMap.put("depreciation", row.getString("depreciation") == null ? "" : row.getString("depreciation"));                // 折旧方法
                field2ValueMap.put("originalvalue", row.getString("originalvalue") == null ? "" : row.getString("originalvalue"));             // 原值
                field2ValueMap.put("currency", row.getString("currency") == null ? "" : row.getString("currency"));                            // 币别

                // For each configured attribute, the period attribute is normalised and stored
                // under periodField, and then the loop skips to the next attribute. Every other
                // attribute stores the text that ArchiveUtil.getFieldValue reads from the row.
                if (filedDynObjColl.size() > 0) {
                    for (DynamicObject fieldDynObj : filedDynObjColl) {
                        String xmlFiled = fieldDynObj.getString("xmlfiled");

                        // 字段值
                        String fieldValue = ArchiveUtil.getFieldValue(row, fieldDynObj);

                        if (xmlFiled.equals(periodField)) {
                            String periodNumber;
                            if (context.isAws()) {
                                periodNumber = CreateXmlUtil.dealPeriodNumber(ArchiveUtil.getFieldValue(row, fieldDynObj));
                            } else {
                                periodNumber = CreateXmlUtil.dealAdjustmentPeriodNumber(ArchiveUtil.getFieldValue(row, fieldDynObj));
                            }
                            field2ValueMap.put(periodField, periodNumber);
                            continue;
                        }
                        field2ValueMap.put(xmlFiled, fieldValue);
                    }
                }

                // 卡片期间为空时，取归档上下文传入的期间
                if (bill.getPeriodId() == 0L) {
                    // A period id of 0 means the card row had no period. The period given in the
                    // context is looked up in bd_period and replaces both the bill's period and
                    // the map's period entries. If that lookup finds nothing, the bill keeps
                    // period id 0 and the values it already had.
                    DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,number", new QFilter[] {
                        new QFilter("id", "=", context.getPeriodId())});
                    if (Objects.nonNull(period)) {
                        bill.setPeriodId(period.getLong("id"));
                        bill.setPeriodNumber(period.getString("number"));
                        if (context.isAws()) {
                            field2ValueMap.put("period", CreateXmlUtil.dealPeriodNumber(period.getString("number")));
                        } else {
                            field2ValueMap.put("period", CreateXmlUtil.dealAdjustmentPeriodNumber(period.getString("number")));
                        }

                        // The configured period attribute was filled from the empty card period in
                        // the first pass. It is rewritten here from the fallback period, with the
                        // same AWS-dependent normalisation, so that both period entries in the map
                        // agree.
                        if (filedDynObjColl.size() > 0) {
                            for (DynamicObject fieldDynObj : filedDynObjColl) {
                                String xmlFiled = fieldDynObj.getString("xmlfiled");
                                if (xmlFiled.equals(periodField)) {
                                    String periodNumber;
                                    if (context.isAws()) {
                                        periodNumber = CreateXmlUtil.dealPeriodNumber(period.getString("number"));
                                    } else {
                                        periodNumber = CreateXmlUtil.dealAdjustmentPeriodNumber(period.getString("number"));
                                    }
                                    field2ValueMap.put(periodField, periodNumber);
                                }
                            }
                        }
                    }
                }

                // The map is attached only after the period fallback, because the fallback may
                // still rewrite its period entries.
                bill.setField2ValueMap(field2ValueMap);
                resultList.add(bill);
            }
        }
        return resultList;
    }

    /**
     * 获取单据数据
     */
    public List<Bill> getBillData(ArchiveContext context) {
        // The context's date field goes into the select list. The row reads below use the
        // xinghanperiod, xinghanperiodid and xinghanperiodnumber aliases, so those aliases must be
        // in the list built here.
        String dateField = context.getDateField();
        QFilter idFilter = new QFilter("id", "in", context.getIds());
        String billType = context.getBillType();
        String selectFields = ArchiveUtil.getSelectFields(billType, dateField);
        selectFields = supplementFields(selectFields, billType);
        // For general bill types, supplementFields adds orgnumber and orgname, taken from the
        // configured archive organisation field or, when none is configured, from the entity's
        // main organisation.
        DataSet set = QueryServiceHelper.queryDataSet("ArchiveOpService.excute", context.getBillType(), selectFields,
            new QFilter[] {idFilter}, null);
        LogUtil.printLog(logger, ResManager.loadKDString("本次归档：{}数量为:{} 线程：{} ", "DataProvider_0",
            "fi-aef-common"), context.getBillType(), context.getIds().size(), Thread.currentThread().getName());
        List<Bill> resultList = new ArrayList<>();
        String idField = ArchiveUtil.getFieldName(billType, "id"); // 单据id字段
        String billNoField = ArchiveUtil.getFieldName(billType, QueryFinanceBillHelper.getBillNo(billType)); // 单据号码
        // 根据单据获取对应的期间字段
        String periodFiledByBill = FieldMappingUtil.getPeriodFiledByBill(billType);
        // 档案属性字段
        DynamicObjectCollection filedDynObjColl = ArchiveUtil.getXmlfileds(billType);
        // A null dataset gives an empty list. The dataset is closed once read.
        if (set != null) try (set) {
            while (set.hasNext()) {
                Row row = set.next();
                Bill bill = new Bill();
                bill.setBillId(row.getLong(idField));
                bill.setBillNo(row.getString(billNoField));
                bill.setOrgId(row.getLong("org"));
                // 财务类单据
                if (JudgeBillType.isFinaceBill(context.getBillType())) {
                    // Finance bills take their period id from the period column first. The period
                    // field mapping below replaces it when the bill type has one.
                    bill.setPeriodId(row.getLong("period"));
                }
                bill.setOrgNo(row.getString("orgnumber"));
                bill.setOrgName(row.getString("orgname"));
                // The bill date is kept so that, when no period number was set, the default
                // attributes below can fall back to a short date string.
                bill.setDate(row.getDate("xinghanperiod"));

                // 单据配置了期间字段时，按该字段设置期间
                if (StringUtils.isNotEmpty(periodFiledByBill)) {
                    // When a period field is configured, it decides both the period id and the
                    // period number, and the number is normalised according to AWS mode. Without a
                    // mapping, the bill's period number stays unset here.
                    bill.setPeriodId(row.getLong("xinghanperiodid"));
                    String periodNumber;
                    if (context.isAws()) {
                        periodNumber = CreateXmlUtil.dealPeriodNumber(row.getString("xinghanperiodnumber"));
                    } else {
                        periodNumber = CreateXmlUtil.dealAdjustmentPeriodNumber(row.getString("xinghanperiodnumber"));
                    }
                    bill.setPeriodNumber(periodNumber);
                }
                // 档案属性值
                Map<String, Object> field2ValueMap = new HashMap<>(filedDynObjColl.size());
                // With no configured attributes, a default set is built from the bill's own
                // fields. Cash balance adjustment bills also add the opening bank, the bank
                // account and the business date, and bank statements add only the business date,
                // formatted by DateUtil.
                if (filedDynObjColl.size() == 0) { // 没有配置常用的默认用的是基础字段
                    field2ValueMap.put("billcode", bill.getBillNo());
                    field2ValueMap.put("voucherorgnumber", bill.getOrgNo());
                    field2ValueMap.put("voucherorgname", bill.getOrgName());
                    if ("cas_balanceadjust".equals(billType)) {
                        field2ValueMap.put("openingBank", row.getString("openingBank"));
                        field2ValueMap.put("bankAccount", row.getString("bankAccount"));
                        Date date = row.getDate("biz_date");
                        field2ValueMap.put("biz_date", DateUtil.getTimeStr(date));

                    } else if ("cas_bankstatement".equals(billType)) {
                        Date date = row.getDate("biz_date");
                        field2ValueMap.put("biz_date", DateUtil.getTimeStr(date));
                    }
                    // The map's period is the normalised period number when one exists. Otherwise
                    // it is the short form of the bill date, so a bill type without a period
                    // mapping is still given a period value.
                    field2ValueMap.put("period", StringUtils.isNotEmpty(bill.getPeriodNumber()) ? bill.getPeriodNumber() : DateUtil.getShortStr(bill.getDate()));
                } else {
                    // The configured period attribute takes the bill's normalised period number,
                    // not the raw column value. When the bill type has no period mapping, that
                    // number was never set here.
                    for (DynamicObject fieldDynObj : filedDynObjColl) {
                        String xmlFiled = fieldDynObj.getString("xmlfiled");
                        // 字段值
                        String fieldValue = ArchiveUtil.getFieldValue(row, fieldDynObj);
                        if ("period".equals(xmlFiled)) {//有业务期间字段，通过字段映射获取对应的期间
                            field2ValueMap.put(xmlFiled, bill.getPeriodNumber());
                        } else {
                            field2ValueMap.put(xmlFiled, fieldValue);
                        }
                    }
                }
                bill.setField2ValueMap(field2ValueMap);
                resultList.add(bill);
            }
        }
        return resultList;
    }

    /**
     * 获取单据的归档id
     *
     * @param billType
     * @param ids
     */
    public Set<?> getFilingIds(String billType, Set<?> ids) {
        // Passes the arguments on. The result depends only on the bill type and the given ids.
        return LogicUtils.getFilingIds(billType, ids);
    }

    /**
     * 获取单据影像编号配置
     */
    public Map<String, Object> getImageNumberMap(String billType, Set<Object> ids) {
        // Works in two steps: LogicUtils first collects image numbers grouped per key and bill id,
        // then getImgConfig flattens that grouping into the configuration map that is returned.
        Map<String, Map<Object, List<String>>> imageNumberMap = LogicUtils.getImageNumberMap(billType, ids);
        return LogicUtils.getImgConfig(imageNumberMap);
    }

    /**
     * 获取打印文件字节
     */
    public byte[] getPrintByte(String pageId, String formId, String templateId, List<Object> pkIds, String printType, int type) {
        // Passes every argument on unchanged, including the print type and the numeric type
        // switch, and returns the printed file content.
        return FileUtils.getPrintByte(pageId, formId, templateId, pkIds, printType, type);
    }

    /**
     * 获取打印文件地址
     */
    public String getPrintUrl(String pageId, String formId, String templateId, List<Object> pkIds, String printType, int type) {
        // The same arguments as getPrintByte, but it returns an address to the printed file
        // instead of its bytes.
        return FileUtils.getPrintUrl(pageId, formId, templateId, pkIds, printType, type);
    }

    /**
     * 凭证数据
     */
    public List<Bill> getVoucherData(ArchiveContext context) {
        // Convenience overload that creates a new ContextData instead of using a caller's run
        // data. The extVoucherMap lookup below reads from that new object.
        return getVoucherData(context, new ContextData());
    }

    public List<Bill> getVoucherData(ArchiveContext context, ContextData contextData) {
        // 凭证过滤
        QFilter needArchiveVoucherFilter = new QFilter("id", "in", context.getNeedArchiveIds());
        String billType = context.getBillType();
        String selectFields = ArchiveUtil.getSelectFields(billType, null);
        selectFields = supplementFields(selectFields, billType);
        DataSet voucherSet = QueryServiceHelper.queryDataSet("ArchiveOpService.excute", context.getBillType(), selectFields,
            new QFilter[] {needArchiveVoucherFilter}, null);
        // The list is sized to the ids being archived. A voucher that is not found simply adds no
        // entry.
        List<Bill> resultList = new ArrayList<>(context.getNeedArchiveIds().size());
        String idField = ArchiveUtil.getFieldName(billType, "id"); // 单据id字段
        String billNoField = ArchiveUtil.getFieldName(billType, QueryFinanceBillHelper.getBillNo(billType)); // 单据号码
        // The description and period field names are always resolved against gl_voucher, whatever
        // the context's bill type is.
        String descField = ArchiveUtil.getFieldName("gl_voucher", "vdescription");
        String periodField = ArchiveUtil.getFieldName("gl_voucher", "period");
        // 档案属性字段
        DynamicObjectCollection filedDynObjColl = ArchiveUtil.getXmlfileds(billType);
        // This is an optional map from voucher id to JSON. When it holds an entry for a voucher,
        // that entry's id value becomes the billid. Otherwise the billid is gl_voucher followed by
        // the id, so voucher 1001 becomes gl_voucher1001.
        Map<Long, JSONObject> extVoucherMap = (Map<Long, JSONObject>) contextData.getOtherData().get("extVoucherMap");
        // The voucher dataset is closed once read.
        try (voucherSet) {
            while (voucherSet.hasNext()) {
                Row row = voucherSet.next();
                Long id = row.getLong(idField);
                Bill voucher = new Bill();
                voucher.setBillId(row.getLong(idField));
                voucher.setBillNo(row.getString(billNoField));
                voucher.setOrgName(row.getString("orgname"));
                voucher.setOrgNo(row.getString("orgnumber"));
                voucher.setBookTypeId(row.getLong("booktypeid"));
                voucher.setBookNumber(row.getString("booktypenumber"));
                voucher.setBookName(row.getString("booktypename"));
                // The book type number with a gl_ prefix is the institution issues number, in the same
                // way cards use fa_.
                voucher.setInstitutionIssuesNo("gl_" + row.getString("booktypenumber"));
                voucher.setInstitutionIssuesName(row.getString("booktypename"));
                voucher.setPeriodNumber(row.getString("periodnumber"));
                voucher.setOrgId(row.getLong("org"));
                voucher.setPeriodId(row.getLong("periodid"));

                Map<String, Object> field2ValueMap = new HashMap<>(filedDynObjColl.size());
                // 凭证常用字段
                if (filedDynObjColl.size() > 0) {
                    for (DynamicObject fieldDynObj : filedDynObjColl) {
                        String xmlFiled = fieldDynObj.getString("xmlfiled");

                        // 字段值
                        String fieldValue = ArchiveUtil.getFieldValue(row, fieldDynObj);

                        // The id attribute is replaced by the external id or the gl_voucher form,
                        // never by the raw column value. The continue stops the generic put at the end
                        // of the loop from overwriting it.
                        if (xmlFiled.equals(idField)) { // 单据id字段
                            if (extVoucherMap != null && !extVoucherMap.isEmpty() && extVoucherMap.get(id) != null) {
                                field2ValueMap.put(idField, "" + extVoucherMap.get(id).get("id"));
                            } else {
                                field2ValueMap.put(idField, "gl_voucher" + id);
                            }
                            continue;
                        }
                        if (xmlFiled.equals(periodField)) {
                            String periodNumber;
                            if (context.isAws()) {
                                periodNumber = CreateXmlUtil.dealPeriodNumber(ArchiveUtil.getFieldValue(row, fieldDynObj));
                            } else {
                                periodNumber = CreateXmlUtil.dealAdjustmentPeriodNumber(ArchiveUtil.getFieldValue(row, fieldDynObj));
                            }
                            field2ValueMap.put(periodField, periodNumber);
                            continue;
                        }
                        // The description is stored in the map and also copied to the voucher's desc.
                        // When attributes are configured, desc is set only if a description attribute
                        // is among them.
                        if (xmlFiled.equals(descField)) {
                            field2ValueMap.put(xmlFiled, fieldValue);
                            voucher.setDesc(fieldValue);
                            continue;
                        }
                        field2ValueMap.put(xmlFiled, fieldValue);
                    }
                } else {

                    // When nothing is configured, desc comes straight from the description column, and
                    // the billid follows the same external id or gl_voucher rule as the configured
                    // branch.
                    voucher.setDesc(row.getString(descField));
                    if (extVoucherMap != null && !extVoucherMap.isEmpty() && extVoucherMap.get(id) != null) {
                        field2ValueMap.put("billid", "" + extVoucherMap.get(id).get("id"));
                    } else {
                        field2ValueMap.put("billid", "gl_voucher" + id);
                    }
                    field2ValueMap.put("voucherorgnumber", row.getString("orgnumber"));
                    field2ValueMap.put("voucherorgname", row.getString("orgname"));
                    if (context.isAws()) {
                        field2ValueMap.put("period", CreateXmlUtil.dealPeriodNumber(row.getString("periodnumber")));
                    } else {
                        field2ValueMap.put("period", CreateXmlUtil.dealAdjustmentPeriodNumber(row.getString("periodnumber")));
                    }

                    // These are the default voucher attributes. Amounts and counts are stored as
                    // strings, and a date is stored as DateUtil text or as an empty string when it is
                    // null.
                    field2ValueMap.put("vouchernum", row.getString("billno"));
                    field2ValueMap.put("attachnum", row.getString("attachment"));
                    field2ValueMap.put("vouchertype", row.getString("vouchertypename"));
                    field2ValueMap.put("currency", row.getString("localcurnumber"));
                    field2ValueMap.put("totaldebitloc", row.getString("debitlocamount"));
                    field2ValueMap.put("totalcreditloc", row.getString("creditlocamount"));
                    field2ValueMap.put("auditing", row.getString("auditorname"));
                    field2ValueMap.put("creater", row.getString("creatorname"));
                    field2ValueMap.put("accountdate", row.getDate("accountdate") == null ? "" : DateUtil.getTimeStr(row.getDate("accountdate")));
                    field2ValueMap.put("posting_date", row.getDate("posting_date") == null ? "" : DateUtil.getTimeStr(row.getDate("posting_date")));

                }
                voucher.setField2ValueMap(field2ValueMap);
                resultList.add(voucher);
            }
        }
        // Unlike the other loaders, this method logs after the loop has finished, and it still
        // reports the requested id count.
        LogUtil.printLog(logger, ResManager.loadKDString("本次归档：{}数量为:{} 线程：{} ", "DataProvider_0",
            "fi-aef-common"), context.getBillType(), context.getIds().size(), Thread.currentThread().getName());
        return resultList;
    }


    /**
     * 补充字段处理
     */
    private String supplementFields(String selectFields, String billType) {
        // Each check looks for a space followed by the alias, which matches the "path alias" form.
        // So the text "id,org.number orgnumber" already contains " orgnumber", and that alias is
        // not appended again. The billno check has no leading space because billno is selected as
        // a plain field name.
        if ("fa_card_fin".equals(billType)) {
            if (!selectFields.contains(" orgnumber")) {
                selectFields += ",org.number orgnumber";
            }
            if (!selectFields.contains(" orgname")) {
                selectFields += ",org.name orgname";
            }
            if (!selectFields.contains(" depreusenumber")) {
                selectFields += ",assetbook.depreuse.number depreusenumber";
            }
            if (!selectFields.contains(" depreusename")) {
                selectFields += ",assetbook.depreuse.name depreusename";
            }
            if (!selectFields.contains(" periodnumber")) {
                selectFields += ",period.number periodnumber";
            }
            if (!selectFields.contains("billno")) {
                selectFields += ",billno";
            }
        } else if ("gl_voucher".equals(billType)) {
            // 凭证默认字段
            if (!selectFields.contains(" orgnumber")) {
                // Vouchers get organisation, book type and period aliases by default, because
                // getVoucherData reads orgnumber, orgname, booktypenumber, booktypename and
                // periodnumber from every row.
                selectFields += ",org.number orgnumber";
            }
            if (!selectFields.contains(" orgname")) {
                selectFields += ",org.name orgname";
            }
            if (!selectFields.contains(" booktypenumber")) {
                selectFields += ",booktype.number booktypenumber";
            }
            if (!selectFields.contains(" booktypename")) {
                selectFields += ",booktype.name booktypename";
            }
            if (!selectFields.contains(" periodnumber")) {
                selectFields += ",period.number periodnumber";
            }
        } else {
            // 单据配置的归档组织字段，未配置时取主组织
            Map<String, String> billType2ArchiveOrgCfgFieldMap = BizParamUtils.getBillType2ArchiveOrgCfgFieldMap(Collections.singleton(billType));
            MainEntityType type = EntityMetadataCache.getDataEntityType(billType);
            String mainOrg = billType2ArchiveOrgCfgFieldMap.get(billType) == null ? type.getMainOrg() : billType2ArchiveOrgCfgFieldMap.get(billType);

            if (!selectFields.contains(" orgnumber")) {
                selectFields += "," + mainOrg + ".number orgnumber";
            }
            if (!selectFields.contains(" orgname")) {
                selectFields += "," + mainOrg + ".name orgname";
            }
        }
        return selectFields;
    }

    /**
     * 归档参考单据
     */
    public void archiveReferenceBills(ArchiveContext context) {
    }

    /**
     * xbrl归档
     */
    public void archiveXbrl(ArchiveContext context) {
    }

    /**
     * 回单归档
     */
    public void archiveReceipt(ArchiveContext context) {
    }

    /**
     * 初始化provider
     */
    public void initProvider(ArchiveContext context, ContextData contextData,
        ArchiveVoucherLogicUnit archiveVoucherLogicUnit, IDocumentServerHandler documentServerHandler) {
    }

    /**
     * 结束provider
     */
    public void endProvider(ArchiveContext context, ContextData contextData) {
    }


    /**
     * 获取科目数据
     */
    List<AccountObj> getAllAccounts(ArchiveContext context) {
        // Returns null in this class, so a caller relying on this default gets no account list and
        // has to handle the null.
        return null;
    }
}
