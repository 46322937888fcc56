/*
 * Key names for progress and result values of an archive operation: total and archived counts,
 * finished bills, success and finish flags, error message, page identifiers, export URLs,
 * completed organizations and a stop marker. The BATCH_* and EXPORT_URLS keys are plural forms of
 * the single keys, such as "allcount" versus "allcounts", so single and batch entries never share
 * a key.
 */
package kd.fi.aef.constant;

public class OptCacheField {


    public static final String ALL_COUNT = "allcount" ;

    public static final String FINISHEDBILL = "finishedBill" ;

    public static final String HASARCHIEVE_COUNT = "hasarchievecount" ;

    public static final String IS_SUCCESS = "isSuccess" ;

    public static final String IS_FINISH="isFinish";

    public static final String ERROR_MSG = "errorMsg" ;

    public static final String PAGEID = "pageId";

    public static final String ARCHIEVE_PAGE = "archievePage" ;

    public static final String MERGE_RPT_ARCHIVE_PAGE = "mergeRptArchivePage" ;

    public static final String NOTHAVETEMPLATE_MSG = "nothavetemplate" ;

    public static final String EXPORT_URL = "exporturl" ;
    /**
     * 归档完成的组织
     */
    public static final String ORGUNIONCODE="orgUnionCode" ;



    public static final String BATCH_ALL_COUNT = "allcounts" ;
    public static final String BATCH_HASARCHIEVE_COUNT = "hasarchievecounts" ;

    public static final String BATCH_IS_SUCCESS = "isSuccesses" ;

    public static final String BATCH_IS_FINISH="isFinishes";

    public static final String BATCH_ERROR_MSG = "errorMsgs" ;

    public static final String EXPORT_URLS = "exporturls" ;
    /**
     *已停止
     */
    public final static String STOP = "stop";

}
