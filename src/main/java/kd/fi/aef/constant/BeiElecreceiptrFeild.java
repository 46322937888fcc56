/*
 * Field names on an electronic receipt record: payee and payer details, bank, business date,
 * amount, summary and description, detail id, currency, signature code and receipt number. Each
 * constant's meaning is given in the trailing comment beside it.
 */
package kd.fi.aef.constant;

public class BeiElecreceiptrFeild {

    public static final String RECNAME = "recname";//收款人名称

    public static final String RECNO = "recno";//收款人证件号

    public static final String RECBANKNAME = "recbankname";//收款人银行名称

    public static final String ACCNO = "accno";//付款人账号

    public static final String ACCNAME = "accname";//付款人名称

    public static final String BANKNAME = "bankname";//银行名称

    public static final String BIZDATE = "bizdate";//业务日期

    public static final String AMOUNT = "amount";//金额

    public static final String REMARKS = "remarks";//业务摘要

    public static final String DESCRIPTION = "description";//业务描述

    public static final String DETAILID="detailid";

    //币别和有效电签编码字段

    public static final String CURRENCY = "currency";

    public static final String VALIDCODE = "validcode";

    public static final String RECEIPTNO = "receiptno";
}
