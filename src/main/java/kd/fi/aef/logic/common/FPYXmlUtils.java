/*
 * Descriptor XML of the fixed-asset card list report archived the FPY way (one entry per report).
 */
package kd.fi.aef.logic.common;

import java.util.List;
import java.util.Map;

import kd.fi.aef.common.util.CreateXmlUtil;

public class FPYXmlUtils {

    /**
     * Rows with billid, period, voucherorgname, voucherorgnumber, file, subjno and subj.
     */
    public static String createFaRptCardRptXml(String fileDesc, List<Map<String, String>> xmlList, Object flag) {
        return CreateXmlUtil.createXml(fileDesc, CreateXmlUtil.toRows(xmlList), flag);
    }
}
