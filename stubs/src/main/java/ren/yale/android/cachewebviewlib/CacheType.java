/*
 * A stand-in for CacheType of the cachewebviewlib library (a WebView resource cache; not served by any
 * registry), written from its caller helper/WebViewUtils: the cache policies a builder can be given.
 */
package ren.yale.android.cachewebviewlib;

public enum CacheType {
    NORMAL,
    FORCE
}
