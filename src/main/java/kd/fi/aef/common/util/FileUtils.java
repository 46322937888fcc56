/*
 * Files of an archive run: printing a bill or report page through the host print service, reading
 * a file back from the file service, and rendering a JSON record as an XBRL instance document.
 */
package kd.fi.aef.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.print.PrintServiceHelper;

public class FileUtils {

    /**
     * Prints pkIds of formId ("billForm") or the report page pageId ("report") with the template
     * and returns the file-service path of the printed file. type is the scheme's print type; the
     * print service makes one kind of file, so it does not take part.
     */
    public static String getPrintUrl(String pageId, String formId, String templateId, List<Object> pkIds, String printType, int type) {
        return PrintServiceHelper.createPrintUrl(pageId, formId, templateId, pkIds, printType);
    }

    /**
     * Prints as getPrintUrl does and returns the printed file's content.
     */
    public static byte[] getPrintByte(String pageId, String formId, String templateId, List<Object> pkIds, String printType, int type) {
        String url = getPrintUrl(pageId, formId, templateId, pkIds, printType, type);
        try {
            return getFileBytes(url);
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("读取打印文件%1$s失败，原因为“%2$s”。", "FileUtils_0",
                "fi-aef-common"), url, e.getMessage()));
        }
    }

    /**
     * Reads a file of the file service, by its stored path or its real path.
     */
    public static byte[] getFileBytes(String url) throws IOException {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return in.readAllBytes();
        }
    }

    /**
     * An XBRL instance of the ticket type (e.g. "bkrs"): a schema reference named after the type,
     * one context and one fact per JSON field, in the JSON's order. Object and list values are kept
     * as JSON text.
     */
    public static byte[] json2Xbrl(String json, String type) throws IOException {
        JSONObject fields = JSON.parseObject(json, Feature.OrderedField);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<xbrli:xbrl xmlns:xbrli=\"http://www.xbrl.org/2003/instance\" xmlns:link=\"http://www.xbrl.org/2003/linkbase\"")
            .append(" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:").append(type).append("=\"urn:fi-aef:xbrl:").append(type).append("\">\n")
            .append("  <link:schemaRef xlink:type=\"simple\" xlink:href=\"").append(type).append(".xsd\"/>\n")
            .append("  <xbrli:context id=\"c1\"><xbrli:entity><xbrli:identifier scheme=\"urn:fi-aef:ticket\">").append(type)
            .append("</xbrli:identifier></xbrli:entity><xbrli:period><xbrli:forever/></xbrli:period></xbrli:context>\n");
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object value = field.getValue();
            String text = value == null ? "" : value instanceof String ? (String) value : JSON.toJSONString(value);
            String name = type + ":" + field.getKey().replaceAll("[^\\p{L}\\p{N}_.-]", "_").replaceAll("^([^\\p{L}_])", "_$1");
            xml.append("  <").append(name).append(" contextRef=\"c1\">").append(escape(text)).append("</").append(name).append(">\n");
        }
        return xml.append("</xbrli:xbrl>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
