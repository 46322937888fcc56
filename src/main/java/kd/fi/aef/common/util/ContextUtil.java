/*
 * Names of the files an archive run derives from a bill's data.
 */
package kd.fi.aef.common.util;

import com.alibaba.fastjson.JSONObject;

public class ContextUtil {

    /**
     * "<type>_<statementno>.xbrl": named by the statement's own number, so each statement of a bill
     * has its own file and keeps its name when fields are added to its JSON.
     */
    public static String createXBRLFilename(String type, JSONObject json) {
        return type + "_" + json.get("statementno") + ".xbrl";
    }
}
