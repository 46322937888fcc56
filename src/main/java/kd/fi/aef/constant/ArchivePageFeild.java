/*
 * Control and parameter keys for the archive page: scheme, organization, book type, period and
 * date ranges, depreciation use, consolidation scene, fiscal year and period, archive and tax
 * types, the attachment flag, and the inputs for organizations and period ids. The values mix
 * lowercase field keys with camelCase parameter names such as isFa, orgs and periodIds, so each
 * must be used exactly as written.
 */
package kd.fi.aef.constant;

public class ArchivePageFeild {

    public static final String ARCHIVEPLAN = "archiveplan";

    public static final String ORG = "org" ;

    public static final String BOOKTYPE = "booktype" ;

    public static final String STARTPERIOD = "startperiod" ;

    public static final String ENDPERIOD = "endperiod" ;

    public static final String FADEPREUSE = "fadepreuse" ;

    public static final String DATERANGE = "daterange" ;

    public static final String STARTDATE = "startdate" ;

    public static final String ENDDATE = "enddate" ;

    public static final String BCMSCENE = "bcmscene" ;

    public static final String BCMFY = "bcmfy" ;
    public static final String BCMPERIOD = "bcmperiod" ;

    /**
     * ID is "_id" with a leading underscore, distinct from ComonConstant.ID, which is "id".
     */
    public static final String ID = "_id" ;

    public static final String ARCHIVETYPE = "archivetype" ;
    /**
     * 是否启用固定资产模型
     */
    public static final String ISFA = "isFa";

    public static final String TCCIT = "tccit" ;
    /**
     * 可以归档的税务类型
     */
    public static final String TAXTICCTTYPE = "taxticcttype" ;
    /**
     * 账务档案的类型，用于前端选择要归档的账务档案
     */
    public static final String BILL ="bill" ;
    /**
     * 数据归档的割接日期，用于前段顶部说明
     */
    public static final String TAXARCHIVEDATA = "taxarchivedata" ;
    /**
     * 税务档案的类型，用于前端选择要归档的税务档案
     */
    public static final String TAX ="tax" ;
    /**
     *是否需要归档附件
     */
    public static final String ISNEEDATTACHFILE = "isneedattachfile";
    /**
     * 应用标识
     */
    public static final String APP_ID = "app_id";
    /**
     * 归档组织标识
     */
    public static final String ORGS = "orgs";
    /**
     * 入参会计期间标识
     */
    public static final String PERIODIDS = "periodIds";

    public static final String PERIODTYPE = "periodtype";
}
