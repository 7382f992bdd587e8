/*
 * A stand-in for WebViewCacheInterceptorInst of the cachewebviewlib library (a WebView resource cache, a
 * renderer's helper; not served by any registry), written from its callers helper/WebViewUtils and EMenuAppChromeClient: the one shared
 * interceptor, built from the app's Builder. It caches nothing (see WebViewCacheInterceptor).
 */
package ren.yale.android.cachewebviewlib;

public class WebViewCacheInterceptorInst {
    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();
    private WebViewCacheInterceptor interceptor;
    private boolean force;

    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        if (builder != null) {
            interceptor = builder.build();
        }
    }

    public void initAssetsData() {
    }

    public void enableForce(boolean force) {
        this.force = force;
    }

    /**
     * This does nothing here; the library's clearCache deletes its cached files.
     */
    public void clearCache() {
    }
}
