/*
 * Hands out the distributed cache of a cache module.
 */
package kd.fi.aef.cache;

public class CacheHelper {

    public static DistributeCache getDistributeCache(CacheModule module) {
        return new DistributeCache(module.name());
    }
}
