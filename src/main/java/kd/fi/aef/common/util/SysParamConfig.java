/*
 * Reads system parameters by key through a read-through distributed cache. get checks the cache
 * first; on a miss it queries the aef_sysparam entity for the row whose key field matches, and
 * stores any value it finds back in the cache. getBoolean and getInt add typed parsing and
 * defaults on top of get. put and remove change only the cache and never write the table. The
 * string constants are parameter keys for callers to pass in.
 */
package kd.fi.aef.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;

public class SysParamConfig {

    /**
     * All static methods share this one cache, held in the sysparam cache module, so every caller
     * sees the same cached values.
     */
    private static final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.sysparam);
    private static final Log logger = LogFactory.getLog(SysParamConfig.class) ;
    private static final String ENTITYNAME = "aef_sysparam";
    private static final String KEY = "key";
    private static final String VALUE = "value";
    public static final String LOCKTIME = "locktime";
    public static final String BATCHNUM = "batchnum";
    public static final String ISPRINTLOG = "isprintlog";
    public static final String ISSPLITBOOK = "issplitbook";
    public static final String LOGCLEARDAY = "logclearday";
    public static final String MULTARCHIVE = "multarchive";
    public static final String EXPORTVAT = "exportvat";
    public static final String HASINVOICEBILL = "hasinvoicebill";
    public static final String ISCHECKXBRLURL = "ischeckxbrlurl";
    public static final String SUPPORT_FI_ARCHIVE_NEW = "support_fi_archive_new";
    public static final String EXT_HANDLEIMPL_PATH = "ext_handleimpl_path";
    public static final String NEEDWRITEBACKSTATUS = "needwritebackstatus";

    public static final String GXERPARCHIVEKEY="gxerparchivekey" ;
    public static final String GXWEBIPPORT = "gxwebipport" ;
    public static final String GXARCHIVEFILEPATH = "gxarchivefilepath"  ;

    public static final String ARCHIVEENTRY = "archiveentry"  ;

    public static final String ARCHIVETOXINGHAN = "archivetoxinghan"  ;

    public static final String SUPPORT_GL_RPT_GENERALLEDGER_NEW = "support_gl_rpt_generalledger_new" ;

    public static final String FINDDIRTSOURCEBILLS = "findDirtSourceBills" ;

    public static final String ARCHIVEBYFILEPATH = "archivebyfilepath" ;

    public static final String CONTROLPERIODSELECT = "controlperiodselect" ;

    public static final String ARCHIVETHREADSIZE = "archivethreadsize" ;

    public static final String ARCHIVEFAINITFINCARD = "archivefainitfincard" ;


    /**
     * 固定资产原始卡片归档额外条件
     */
    public static final String KEY_ISINCLUDECLEARCARD = "fi.aef.archive.farptcard.isIncludeClearCard";
    public static final String KEY_ISINCLUDEUNAUDIT = "fi.aef.archive.farptcard.isIncludeUnAudit";

    /**
     * 处理含有CDATA特殊字符的字段
     */
    public static final String KEY_CDATA_FIELDS = "fi.aef.archive.cdatafield";

    /**
     * 每次提取组织的最大限制数
     */
    public static final String ARCHIVEORGSLIMITSIZE = "fi.aef.archive.archiveorgslimitsize" ;
    /**
     * A plain int cap paired with ARCHIVEORGSLIMITSIZE. Nothing in this class reads it, so any
     * clamping against it happens in callers.
     */
    public static final int ARCHIVEORGSLIMITMAXSIZE = 1000 ;
    public static final String IS_MERGE_RPT_ARCHIVE_CHECK_AUTH = "isMergeRptArchiveCheckAuth" ;

    /**
     * The key is trimmed first, so " locktime " and "locktime" reach the same entry; a null key
     * throws NullPointerException. Returns null when neither the cache nor the table has the key.
     * That miss is not cached, so each later call for the same key queries the table again.
     */
    public static String get(String key) {
        key = key.trim();
        String value = cache.get(key);
        if(null == value) {
            //缓存中没有时从系统参数表查询，查到后写入缓存
            DynamicObject obj = QueryServiceHelper.queryOne(ENTITYNAME, VALUE, new QFilter[]{new QFilter(KEY,"=",key)});
            if (null != obj) {
                value = obj.getString(VALUE);
                // Once the value is cached, later reads are served from the cache rather than the
                // table row while the entry remains; remove clears it so the next get re-reads the
                // table.
                cache.put(key, value);
            }
        }
        return value;
    }

    /**
     * Returns false when the key is absent.
     */
    public static boolean getBoolean(String key){
        return getBoolean(key,false);
    }

    public static boolean getBoolean(String key,boolean defaultValue){
        String value = get(key);
        if(value == null){
            return defaultValue;
        }
        // Boolean.parseBoolean is true only for "true" in any letter case, so stored values such
        // as "1", "yes" or "" all give false.
        return Boolean.parseBoolean(value);
    }

    /**
     * <p>查询不到配置时返回默认值</p>
     * @param key   系统配置参数的key
     * @param defaultValue 默认值
     * @return int
     */
    public static int getInt(String key,int defaultValue){
        String value = get(key);
        if(value == null){
            return defaultValue;
        }
        // A stored value that is not a plain integer, such as "10 " or "abc", makes parseInt throw
        // NumberFormatException instead of falling back to defaultValue; only a missing key yields
        // the default.
        return Integer.parseInt(value);
    }

    /**
     * Clears only the cached entry, and the next get reloads it from aef_sysparam. The key is not
     * trimmed here, so pass it in the same trimmed form that get looks up.
     */
    public static void remove(String key) {
        cache.remove(key);
    }

    /**
     * Writes only the cache and leaves the aef_sysparam table untouched, so the value lasts only
     * as long as the cache entry.
     */
    public static void put(String key, String value) {
        cache.put(key, value);
    }
}
