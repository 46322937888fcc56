/*
 * Id conversions between the typed id sets of the context and the untyped sets of the providers.
 */
package kd.fi.aef.logic.common;

import java.util.HashSet;
import java.util.Set;

public class IDUtils {

    public static Set<Object> convertIDFromLong(Set<Long> ids) {
        return ids == null ? new HashSet<>() : new HashSet<>(ids);
    }
}
