/*
 * HTTP client of the archive server (FPY upload way): address of a scheme, login, JSON POST and
 * the upload body of an item. Every answer whose code is not "0" becomes a KDBizException; a
 * refused descriptor carries one map per refused bill-id key (errorId, errorBillidOrUniquekey).
 */
package kd.fi.aef.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.aef.constant.AefEntityName;
import kd.fi.aef.entity.FpyUploadItem;

public class FpyOperateUtil {

    /**
     * Picks the HTTPS prefix only when the scheme's request way is exactly "https" (case matters,
     * and null takes the other prefix), then appends the service ip, a colon and the port, so the
     * result is prefix, host, ":" and port with no trailing slash.
     */
    public static String getBaseUrl(DynamicObject scheme) {
        String prefix = "https".equals(scheme.getString(AefEntityName.REQUESTWAY))
                ? AefEntityName.FPY_HTTPS_LOGIN_URL : AefEntityName.FPY_PRE_LOGIN_URL;
        return prefix + scheme.getString(AefEntityName.SERVICEIP) + ":" + scheme.getString(AefEntityName.SERVICEPORT);
    }

    /**
     * The credentials go as a JSON body to the login suffix; post returns only when the answer's
     * code is "0", so the result is the access_token of an accepted answer, or null when that
     * answer has no such field.
     */
    public static String login(String baseUrl, String username, String password) {
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", password);
        return post(baseUrl + AefEntityName.FPY_LOGIN_SUFFIX, body).getString("access_token");
    }

    /**
     * Sends body as UTF-8 JSON and parses the reply into one object; transport and parse failures
     * become a KDBizException with the cause's message, and any reply whose code is not "0"
     * becomes a refusal exception.
     */
    private static JSONObject post(String url, JSONObject body) {
        JSONObject answer;
        try {
            HttpURLConnection con = (HttpURLConnection) URI.create(url).toURL().openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            int status = con.getResponseCode();
            // Status 400 and above read the error stream, which can be null; lower statuses read
            // the normal stream.
            try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
                answer = in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // With no body to parse, an answer without a code is built so the refusal below
            // reports the status, e.g. "HTTP 502".
            if (answer == null) {
                answer = new JSONObject();
                answer.put("message", "HTTP " + status);
            }
        } catch (IOException | JSONException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("调用档案服务器失败：%s", "FpyOperateUtil_0",
                    "fi-aef-common"), e.getMessage()));
        }
        // getString gives the text of a numeric value too, so a code of 0 sent as a number is
        // accepted as well as the string "0".
        if ("0".equals(answer.getString("code"))) {
            return answer;
        }
        String message = String.format(ResManager.loadKDString("档案服务器拒绝了请求：%s", "FpyOperateUtil_1",
                "fi-aef-common"), answer.getString("message"));
        JSONArray errors = answer.getJSONArray("errors");
        // Without refused keys the exception carries only the message.
        if (errors == null || errors.isEmpty()) {
            throw new KDBizException(message);
        }
        // Each refused key is "<numeric id>.<billid or unique key>".
        Object[] args = new Object[errors.size()];
        for (int i = 0; i < args.length; i++) {
            String key = errors.getString(i);
            // Example: "12.A-001" gives errorId "12" and errorBillidOrUniquekey "A-001"; with no
            // dot, dot is -1, so both entries get the whole key.
            int dot = key.indexOf('.');
            Map<String, Object> arg = new HashMap<>(2);
            arg.put("errorId", dot < 0 ? key : key.substring(0, dot));
            arg.put("errorBillidOrUniquekey", key.substring(dot + 1));
            args[i] = arg;
        }
        // The args hold one map per refused key, in the order of the errors array.
        throw new KDBizException(new ErrorCode("fpy.refused", message), args);
    }

    /**
     * Lower-case hex MD5 of the bytes.
     */
    public static String fileMD5(byte[] bytes) throws IOException {
        try {
            // Signum 1 reads the digest as a positive number, and %032x left-pads with zeros, so a
            // digest whose first byte is 0x00 still yields 32 hex characters.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Uploads the item's file (or, isDescriptor true, the descriptor) for the operation isReverse.
     */
    public static JSONObject upload(String url, FpyUploadItem item, boolean isDescriptor, String isReverse) {
        // The isDescriptor flag is added after the item's fields; the result is the accepted
        // answer, since a refusal throws inside post.
        JSONObject body = toJson(item, isReverse);
        body.put("isDescriptor", isDescriptor);
        return post(url, body);
    }

    /**
     * Tells the archive server that a batch is complete: the item's fields without the file.
     */
    public static JSONObject notice(String url, FpyUploadItem item, String isReverse) {
        JSONObject body = toJson(item, isReverse);
        // Both content fields are removed after the body is built, so a notice never carries a
        // file even when the item still holds one; billidsMap and the other fields stay.
        body.remove("filebase64");
        body.remove("fileMD5");
        return post(url, body);
    }

    /**
     * The body shared by upload and notice; the item's url is not sent, and isReverse is passed
     * through unchanged.
     */
    private static JSONObject toJson(FpyUploadItem item, String isReverse) {
        JSONObject json = new JSONObject();
        json.put("archivesCode", item.getArchivesCode());
        json.put("accountBookNo", item.getAccountBookNo());
        json.put("accountBookName", item.getAccountBookName());
        json.put("period", item.getPeriod());
        json.put("batchCode", item.getBatchCode());
        json.put("businessType", item.getBusinessType());
        json.put("fileName", item.getFileName());
        json.put("institutionIssuesNo", item.getInstitutionIssuesNo());
        json.put("institutionIssuesName", item.getInstitutionIssuesName());
        json.put("billType", item.getBillType());
        json.put("billId", item.getBillId());
        json.put("fileMD5", item.getFileMD5());
        json.put("filebase64", item.getFilebase64());
        json.put("billidsMap", item.getBillidsMap());
        json.put("isReverse", isReverse);
        return json;
    }
}
