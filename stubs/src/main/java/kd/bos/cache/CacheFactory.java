/*
 * Stand-in for the host platform: gives the distributed cache of a region (kept in memory by
 * the entity store, emptied with it).
 */
package kd.bos.cache;

import kd.bos.stub.store.EntityStore;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return new DistributeSessionlessCache(EntityStore.cache(region));
    }
}
