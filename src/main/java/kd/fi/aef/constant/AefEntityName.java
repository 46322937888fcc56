/*
 * Collects entity identifiers, parameter keys and URL path fragments used to configure and call an
 * external archive service. A path suffix is appended to a scheme prefix plus host to form an
 * endpoint. Suffixes that end in "access_token=" expect the token value to be concatenated
 * directly after them. Several keys repeat values defined elsewhere, such as issplitbook and
 * isMergeRptArchiveCheckAuth in SysParamConfig.
 */
package kd.fi.aef.constant;

public class AefEntityName {

    public static final String MERGE_RPT_ARCHIVE_RANGE_JSON_INFO = "mergeRptArchiveRangeJsonInfo";
    public static final String IS_MERGE_RPT_ARCHIVE_CHECK_AUTH = "isMergeRptArchiveCheckAuth";
    /** 报文附件：影像路径实体-mul **/
    public static final String ARCHIEVE_IMAGEPATH = "aef_archieve_imagepath";
    /** 报文字段管理实体（新）：一般凭证等报文实体 **/
    public static final String AEF_ACELRE = "aef_acelre";
    /** 报文字段管理实体（新）：报表报文实体 **/
    public static final String AEF_ACELRE_RPT = "aef_acelre_rpt";
    /** 报文字段管理实体（新）：税务报文实体 **/
    public static final String AEF_ACELRE_TAX = "aef_acelre_tax";
    /** 档案上传方案实体（新）**/
    public static final String AEF_ARCHIVESCHEME = "aef_archivescheme";
    /** 菜单业务服务配置实体（新）**/
    public static final String AEF_SERVICE_CONFIG = "aef_serviceconfig";
    /** 档案上传记录实体（新）**/
    public static final String AEF_ARCHIVE = "aef_archive";
    public static final String GL_INTELLEXECSCHEMA = "gl_intellexecschema";
    /** 账簿类型 **/
    public static final String BD_ACCOUNTBOOKSTYPE = "bd_accountbookstype";
    /** 折旧套类型**/
    public static final String FA_DEPREUSE = "fa_depreuse";
    /**系统参数**/
    public static final String AEF_SYSPARAM = "aef_sysparam";
    /**上传配置**/
    public static final String AEF_ARCHIEVECONFIG = "aef_archieveconfig";
    public static final String UPLOADWAY = "uploadway";
    public static final String SERVICEIP = "serviceip";
    public static final String SERVICEPORT = "serviceport";
    public static final String REQUESTWAY = "requestway";
    public static final String USERNAME = "username";


    /**
     * Scheme prefixes for building addresses: one of these, then host and port, then a suffix such
     * as FPY_LOGIN_SUFFIX.
     */
    public static final String FPY_PRE_LOGIN_URL = "http://" ;
    public static final String FPY_HTTPS_LOGIN_URL = "https://" ;
    public static final String FPY_LOGIN_SUFFIX = "/archive/oauth/token" ;
    public static final String FPY_UPLOAD_SUFFIX = "/archive/auth/file/upload?access_token=" ;
    public static final String FPY_NOTICE_SUFFIX = "/archive/auth/save/start?access_token=" ;
    public static final String FPY_EAFC_UPLOAD_SUFFIX = "/v2/eafc/eafc_collect/archive/upload" ;
    public static final String FPY_EAFC_NOTICE_SUFFIX = "/v2/eafc/eafc_collect/archive/start" ;
    public static final String FPY_EAFC_DELETE_SUFFIX = "/v2/eafc/eafc_collect/archive/delete" ;

    public static final String FPY_EAFC_ONLYDEPLOYED_GETAPPTOKEN_SUFFIX = "/api/getAppToken.do" ;
    public static final String FPY_EAFC_ONLYDEPLOYED_LOGIN_SUFFIX = "/api/login.do" ;
    /**
     * The ONLYDEPLOYED upload, notice and delete suffixes add a "/kapi" segment and an
     * access_token query. The FPY_EAFC_* suffixes above carry neither, so the two sets cannot be
     * swapped for each other.
     */
    public static final String FPY_EAFC_ONLYDEPLOYED_UPLOAD_SUFFIX = "/kapi/v2/eafc/eafc_collect/archive/upload?access_token=" ;
    public static final String FPY_EAFC_ONLYDEPLOYED_NOTICE_SUFFIX = "/kapi/v2/eafc/eafc_collect/archive/start?access_token=" ;
    public static final String FPY_EAFC_ONLYDEPLOYED_DELETE_SUFFIX = "/kapi/v2/eafc/eafc_collect/archive/delete?access_token=" ;


    /**
     * These three are camelCase key names, not path fragments, so they must not be concatenated
     * into an address.
     */
    public static final String FPY_UPLOADURL = "fpyUploadUrl" ;
    public static final String FPY_NOTICEURL = "fpyNoticeUrl" ;
    public static final String FPY_DELETEURL = "fpyDeleteUrl" ;

    public static final String ARCHIVESCODE = "archivesCode" ;

    /**
     * Here BATCHCODE is "batchCode" in camel case, unlike the "batchcode" field name in
     * AefAcelreFiledName and AefArchieveconfig, so it cannot stand in for that field name.
     */
    public static final String BATCHCODE = "batchCode" ;

    public static final String ISSPLITBOOK = "issplitbook" ;

    public static final String SUPPORT_GL_RPT_GENERALLEDGER_NEW = "support_gl_rpt_generalledger_new" ;

    public static final String FINDDIRTSOURCEBILLS = "findDirtSourceBills" ;

    public static final String PASSWORD = "password" ;

    public static final String FPY_LOGIN_BASE = "/archivebase/archive/login/token";
    public static final String FPY_LOGIN_URL = "/archive/bill/outside/getArchiveHomeUrl?access_token=";
    /**
     * 第三方会计档案详情查看地址
     */
    public static final String FPY_EAFC_DETAILVIEW_SUFFIX = "/v2/fpy/eafc_collect/detailview/accessUrlByBillIds";
}
