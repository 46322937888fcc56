/*
 * The select lists of the bill-type queries of an archive run and the names the rows are read
 * by: each item is "path alias", and the loaders read the aliases. Configured archive attribute
 * fields (aef_xmlfield: billtype, xmlfiled = attribute key, field = field path) join the select
 * list under an alias of their own, from which getFieldValue reads them.
 */
package kd.fi.aef.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.constant.BillType;
import kd.fi.aef.helper.QueryFinanceBillHelper;

public class ArchiveUtil {

    private static final String FA_CARD_FIN_FIELDS = "id,billno,org.id org,org.number orgnumber,org.name orgname,"
        + "period.id periodid,period.number periodnumber,period.name periodname,assetbook.depreuse.id depreuseid,"
        + "assetbook.depreuse.number depreusenumber,assetbook.depreuse.name depreusename,realcard.number assetcode,"
        + "realcard.assetname assetname,realcard.assetcat.name assettype,realcard.headusedept.name usedept,"
        + "realcard.usedate usestarttime,depremethod.name depreciation,originalval originalvalue,basecurrency.number currency";

    private static final String GL_VOUCHER_FIELDS = "id,billno,org.id org,booktype.id booktypeid,period.id periodid,"
        + "description,attachment,vouchertype.name vouchertypename,localcur.number localcurnumber,debitlocamount,"
        + "creditlocamount,auditor.name auditorname,creator.name creatorname,"
        + "bookeddate accountdate,postingdate posting_date";

    /**
     * The alias a field is read by: the voucher description ("vdescription") is read as
     * "description"; id, the bill number, period and other fields keep their name.
     */
    public static String getFieldName(String billType, String field) {
        if (BillType.GL_VOUCHER.equals(billType) && "vdescription".equals(field)) {
            return "description";
        }
        return field;
    }

    /**
     * The select list of a bill type's archive query. Ordinary bills also get their archive
     * organisation (org, orgnumber, orgname), the date field as xinghanperiod and, when the bill
     * has a period field, its period as period, xinghanperiodid and xinghanperiodnumber.
     */
    public static String getSelectFields(String billType, String dateField) {
        List<String> items = new ArrayList<>();
        if (BillType.FA_CARD_FIN.equals(billType)) {
            items.add(FA_CARD_FIN_FIELDS);
        } else if (BillType.GL_VOUCHER.equals(billType)) {
            items.add(GL_VOUCHER_FIELDS);
        } else {
            items.add("id");
            items.add(QueryFinanceBillHelper.getBillNo(billType));
            String org = BizParamUtils.getBillType2ArchiveOrgCfgFieldMap(Collections.singleton(billType)).get(billType);
            if (org == null) {
                org = EntityMetadataCache.getDataEntityType(billType).getMainOrg();
            }
            if (StringUtils.isNotBlank(org)) {
                items.add(org + ".id org," + org + ".number orgnumber," + org + ".name orgname");
            }
            if (StringUtils.isNotBlank(dateField)) {
                items.add(dateField + " xinghanperiod");
            }
            String period = FieldMappingUtil.getPeriodFiledByBill(billType);
            if (StringUtils.isNotBlank(period)) {
                items.add(period + ".id period," + period + ".id xinghanperiodid," + period + ".number xinghanperiodnumber");
            }
            if (BillType.CAS_BALANCEADJUST.equals(billType)) {
                items.add("openingbank.name openingBank,accountbank.number bankAccount,bizdate biz_date");
            } else if (BillType.CAS_BANKSTATEMENT.equals(billType)) {
                items.add("bizdate biz_date");
            }
        }
        for (DynamicObject cfg : getXmlfileds(billType)) {
            String item = cfg.getString("field") + " " + alias(cfg);
            if (!items.contains(item)) {
                items.add(item);
            }
        }
        return String.join(",", items);
    }

    /**
     * The configured archive attributes of the bill type (rows of aef_xmlfield with xmlfiled and
     * field); empty when none are configured.
     */
    public static DynamicObjectCollection getXmlfileds(String billType) {
        return QueryServiceHelper.query("aef_xmlfield", "billtype,xmlfiled,field",
            new QFilter[] {new QFilter("billtype", "=", billType)});
    }

    /**
     * The value of a configured attribute in a row of the select list, as text ("" when empty).
     */
    public static String getFieldValue(Row row, DynamicObject fieldCfg) {
        Object value = row.get(alias(fieldCfg));
        if (value == null) {
            return "";
        }
        return value instanceof Date ? DateUtil.getTimeStr((Date) value) : value.toString();
    }

    private static String alias(DynamicObject fieldCfg) {
        return "xf_" + fieldCfg.getString("field").trim().replace('.', '_');
    }
}
