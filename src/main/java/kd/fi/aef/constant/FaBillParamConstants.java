/*
 * Parameter keys for fixed-asset rendering: a platform thread-pool switch, two identifier strings,
 * and a property key for isolating linked bills by organization.
 */
package kd.fi.aef.constant;

/**
 * 固定资产渲染参数定义
 */
public class FaBillParamConstants {

    public static final String ENABLE_PLATFORM_THREAD_POOL = "enableplatformthreadpool";
    public static final String COULDID = "83bfebc8000002ac";
    public static final String APPID = "/T89/HOQNVSV";

    public final static String KEY_ISOLATEBYORG = "fi.aef.archive.voucher.linkupbills.isolatebyorg";
}
