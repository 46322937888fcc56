/*
 * Date texts used in archive items and attribute values; a null date gives "".
 */
package kd.fi.aef.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * The month of the date as yyyyMM, the form of a period number (CBF: dateStr "202401").
     */
    public static String getShortStr(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyyMM").format(date);
    }

    /**
     * The date and time as yyyy-MM-dd HH:mm:ss.
     */
    public static String getTimeStr(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
