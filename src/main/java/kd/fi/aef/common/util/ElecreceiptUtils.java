/*
 * Bank e-statement helpers: the statement JSON of each bill and the file name of a stored file.
 */
package kd.fi.aef.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ElecreceiptUtils {

    /**
     * The statement JSON of each bill (one object, or each object of a JSON list), read from the
     * bill's receiptjson field when the bill type has receipt settings in billConfigByType. Bills
     * without JSON get no entry.
     */
    public static Map<Long, List<JSONObject>> findReceiptJson(String billType, Set<Long> ids,
            Map<String, DynamicObject> billConfigByType, String pageId) {
        Map<Long, List<JSONObject>> result = new HashMap<>();
        if (billConfigByType == null || billConfigByType.get(billType) == null || ids == null || ids.isEmpty()) {
            return result;
        }
        for (DynamicObject bill : QueryServiceHelper.query(billType, "id,receiptjson", new QFilter[]{new QFilter("id", "in", ids)})) {
            String text = bill.getString("receiptjson");
            if (!StringUtils.isNotBlank(text)) {
                continue;
            }
            Object parsed = JSON.parse(text, Feature.OrderedField);
            List<JSONObject> jsons = result.computeIfAbsent(bill.getLong("id"), id -> new ArrayList<>());
            if (parsed instanceof JSONArray) {
                ((JSONArray) parsed).forEach(item -> jsons.add((JSONObject) item));
            } else {
                jsons.add((JSONObject) parsed);
            }
        }
        return result;
    }

    /**
     * The last path segment of a url or file path.
     */
    public static String getFileName(String url) {
        return url.substring(Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\')) + 1);
    }
}
