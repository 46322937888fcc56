/*
 * Logging of archive runs and the archive error log (aef_errorlog): one row per bill that
 * failed, with the scheme, mode, trace id and message.
 */
package kd.fi.aef.common.util;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogUtil {

    public static void printLog(Log logger, String template, Object... args) {
        logger.info(template, args);
    }

    /**
     * Builds an error-log row; saveErrorLog stores it.
     */
    public static DynamicObject generateArchiveErrorLog(String billType, Long billId, Long schemeId, String isReverse,
        String traceId, String message) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("aef_errorlog");
        log.set("billtype", billType);
        log.set("billid", billId);
        log.set("wayid", schemeId);
        log.set("isreverse", isReverse);
        log.set("traceid", traceId);
        log.set("message", message);
        log.set("createtime", new Date());
        return log;
    }

    public static void saveErrorLog(List<DynamicObject> errorLogs) {
        if (errorLogs != null && !errorLogs.isEmpty()) {
            SaveServiceHelper.save(errorLogs.toArray(new DynamicObject[0]));
        }
    }
}
