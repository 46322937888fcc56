/*
 * The cache modules of the archive module; each names its own region of the host's distributed
 * cache.
 */
package kd.fi.aef.cache;

public enum CacheModule {
    sysparam,
    archive
}
