/*
 * Stand-in for the host platform: a string cache of one region, in memory.
 */
package kd.bos.cache;

import java.util.Map;

public class DistributeSessionlessCache {

    private final Map<String, String> map;

    DistributeSessionlessCache(Map<String, String> map) {
        this.map = map;
    }

    public String get(String key) {
        synchronized (map) {
            return map.get(key);
        }
    }

    public void put(String key, String value) {
        synchronized (map) {
            map.put(key, value);
        }
    }

    public void remove(String key) {
        synchronized (map) {
            map.remove(key);
        }
    }
}
