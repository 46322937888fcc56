/*
 * Stand-in for the host platform: the trace id of the current call (a random id).
 */
package kd.bos.trace.util;

import java.util.UUID;

public class TraceIdUtil {

    private TraceIdUtil() {
    }

    public static String getCurrentTraceIdString() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
