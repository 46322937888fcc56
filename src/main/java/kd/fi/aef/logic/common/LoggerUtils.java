/*
 * Error logs of the logic units; the bill id may come as any object holding a numeric id.
 */
package kd.fi.aef.logic.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.aef.common.util.LogUtil;

public class LoggerUtils {

    public static DynamicObject generateArchiveErrorLog(String billType, Object billId, Long schemeId, String isReverse,
            String traceId, String message) {
        return LogUtil.generateArchiveErrorLog(billType, billId == null ? null : Long.valueOf(billId.toString()),
                schemeId, isReverse, traceId, message);
    }
}
