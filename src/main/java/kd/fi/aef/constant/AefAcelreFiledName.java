/*
 * Holds field names for archive-related entities: bill identity, organization, creator, auditor
 * and modifier, timestamps, scheme and bill type, periods, upload way, status and failure reason,
 * image files, batch, book type and report or tax context. Callers use these strings as property
 * names when reading or writing dynamic objects and building filters, so each value must match the
 * entity field exactly.
 */
package kd.fi.aef.constant;

public class AefAcelreFiledName {

    public static final String BILL_NO = "billno";
    public static final String BILL_ID = "billid";
    public static final String ORG = "org";
    public static final String BILLSTATUS = "billstatus";
    public static final String FILINGID = "filingid";
    public static final String CREATOR = "creator";
    public static final String AUDITOR = "auditor";
    public static final String MODIFIER = "modifier";
    public static final String FEXETIME = "fexetime";
    public static final String CREATETIME = "createtime";
    public static final String MODIFYTIME = "modifytime";
    /**
     * SCHEME_ID maps to the field "wayid", not "scheme_id", so filters built from it query wayid.
     */
    public static final String SCHEME_ID = "wayid";
    public static final String BILL_TYPE = "billtype";
    /**
     * FILLING_PERIOD and FILINGPERIOD below both hold "filingperiod", so either one refers to the
     * same field.
     */
    public static final String FILLING_PERIOD = "filingperiod";
    public static final String UPLOADWAY = "uploadway";
    /**
     * APP_ID resolves to "application", whereas ArchivePageFeild.APP_ID is "app_id", so the two
     * cannot be swapped for each other.
     */
    public static final String APP_ID = "application";
    public static final String IMAGETYPE = "imagetype";
    public static final String IMAGEPATH = "imagepath";
    public static final String FILENAME = "filename";
    public static final String ARCHIEVETIME = "archievetime";
    public static final String ARCHIEVEID = "archieveid";
    public static final String ENDPERIOD = "endperiod";
    public static final String STARTPERIOD = "startperiod";
    public static final String TYPE = "type";
    public static final String STATUS = "status";
    /**
     * BATCHNUMBER and BATCHCODE share the value "batchcode", so both constants address one field.
     */
    public static final String BATCHNUMBER = "batchcode";
    public static final String FAILREASON = "failreason";
    public static final String REASON = "reason";
    public static final String BILLBIZDATE = "billbizdate";
    public static final String UNIQUEKEY = "uniquekey";
    public static final String BCMTEMPLATEID = "bcmtemplateid";
    public static final String BCMORGID = "bcmorgid";
    public static final String BATCHCODE = "batchcode";
    public static final String BOOKTYPEDIM= "booktypedim";
    public static final String BOOKSTYPE ="bookstype"; 
    public static final String BOOKTYPE ="booktype"; 
    public static final String GROUP ="group";
    
    /**
     * 归档数据jsonStr
     */
    public static final String TAXARCHIVEDATA = "taxarchivedata";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    /**
     * 归档扩展数据工据标识
     */
    public static final String OTHERDATA = "otherdata_tag";
    public static final String FILINGPERIOD = "filingperiod";
    public static final String CURRENCY = "currency";
    public static final String MODEL = "model";
    public static final String AMOUNTUNIT = "amountunit";
}
