/*
 * Names of the files an archive run derives from a bill's data.
 */
package kd.fi.aef.common.util;

import com.alibaba.fastjson.JSONObject;

public class ContextUtil {

    /**
     * "<type>_<billid>.xbrl", or with the source bill number when the JSON has no bill id.
     */
    public static String createXBRLFilename(String type, JSONObject json) {
        Object key = json.get("billid") != null ? json.get("billid") : json.get("sourcebillno");
        return type + "_" + key + ".xbrl";
    }
}
