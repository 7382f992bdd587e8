/*
 * Sets up a WebView for the app's pages by turning on JavaScript, DOM storage, databases and zoom,
 * and telling the WebView itself not to use its HTTP cache. Resource caching is handed to the
 * cachewebviewlib interceptor singleton, which gets two folders under the app cache dir, an 800 MB
 * limit, short network timeouts and a list of file extensions. Last, the app language is exposed
 * to page scripts through a JavaScriptInterface object named "Android".
 */
package com.dortaren.ezypos_prod.helper;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dortaren.ezypos_prod.EzyPosApplication;

import java.io.File;

import ren.yale.android.cachewebviewlib.CacheType;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;
import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

public final class  WebViewUtils {

    /**
     * Set up webView with params
     * @param context the current context
     * @param webView the webView to be set up
     * @return the web view
     */
    public static WebView setUpWebView(Context context, WebView webView){
        // JavaScript has to be on for page scripts to call the "Android" object added at the end
        // of this method.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setSupportZoom(true);
        webView.setScrollbarFadingEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // File access stays on, but scripts in file URLs may not read other file or cross-origin
        // content.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // The WebView's own HTTP cache is not used for loads.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        //init webView cache
        if(!new File(context.getCacheDir(),"cache_path_name").exists()){
            new File(context.getCacheDir(),"cache_path_name").mkdir();
        }

        if(!new File(context.getCacheDir(),"dynamic_webview_cache").exists()){
            new File(context.getCacheDir(),"dynamic_webview_cache").mkdir();
        }

        // Cache size is 800*1024*1024 = 838,860,800 bytes, which still fits in an int; the connect
        // timeout is 3 s and the read timeout is 5 s.
        WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(context);
        builder.setCachePath(new File(context.getCacheDir(),"cache_path_name"))
                .setDynamicCachePath(new File(context.getCacheDir(),"dynamic_webview_cache"))
                .setCacheSize(800*1024*1024)
                .setConnectTimeoutSecond(3)
                .setReadTimeoutSecond(5)
                //set Cache-Control
                .setCacheType(CacheType.FORCE);
        //Cache suffix, through the URL file suffix, to determine whether to cache
        CacheExtensionConfig cacheExtensionConfig = new CacheExtensionConfig();
        // Adds image, font, icon, plain text and XML extensions to the set of extensions the
        // interceptor may cache.
        cacheExtensionConfig.addExtension("gif");
        cacheExtensionConfig.addExtension("png");
        cacheExtensionConfig.addExtension("bmp");
        cacheExtensionConfig.addExtension("ttf");
        cacheExtensionConfig.addExtension("txt");
        cacheExtensionConfig.addExtension("text");
        cacheExtensionConfig.addExtension("xml");
        cacheExtensionConfig.addExtension("ico");
        cacheExtensionConfig.addExtension("jpg");
        cacheExtensionConfig.addExtension("jpeg");
        cacheExtensionConfig.addExtension("woff");
        cacheExtensionConfig.addExtension("woff2");
        cacheExtensionConfig.addExtension("svg");
        cacheExtensionConfig.addExtension("webp");


        builder.setCacheExtensionConfig(cacheExtensionConfig);
        // The singleton is set up again on every call, so a second WebView re-runs init with the
        // same settings.
        WebViewCacheInterceptorInst.getInstance().initAssetsData();
        WebViewCacheInterceptorInst.getInstance().init(builder);
        WebViewCacheInterceptorInst.getInstance().enableForce(true);

        // getLingual must not return null because equals is called on it; "zh" becomes "zh-cn" and
        // any other value passes through unchanged, e.g. "en" stays "en".
        String lang = EzyPosApplication.getLingual();
        if (lang.equals("zh")){
            lang = "zh-cn";
        }
        // Page scripts reach this object as window.Android; only methods marked
        // @JavascriptInterface, here getLang, can be called.
        webView.addJavascriptInterface(new JavaScriptInterface(lang),"Android");
        return webView;
    }

    /**
     * Holds one language string, fixed when the object is built.
     */
    public static class JavaScriptInterface {
        private String lang;

        JavaScriptInterface(String s) {
            this.lang = s;
        }

        /**
         * The WebView calls this from page JavaScript on its own background thread, not the UI
         * thread; it only reads the field.
         */
        @JavascriptInterface
        public String getLang(){
            return this.lang;
        }
    }

}
