/*
 * String values in one region of the host's distributed sessionless cache; the region is the
 * cache module's name. get returns null on a miss.
 */
package kd.fi.aef.cache;

import kd.bos.cache.CacheFactory;

public class DistributeCache {

    private final String region;

    DistributeCache(String region) {
        this.region = region;
    }

    public String get(String key) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region).get(key);
    }

    public void put(String key, String value) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region).put(key, value);
    }

    public void remove(String key) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region).remove(key);
    }
}
