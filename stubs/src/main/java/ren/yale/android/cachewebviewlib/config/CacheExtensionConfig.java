/*
 * A stand-in for CacheExtensionConfig of the cachewebviewlib library (a WebView resource cache; not served by
 * any registry), written from its caller helper/WebViewUtils: the set of URL file suffixes that may be cached.
 */
package ren.yale.android.cachewebviewlib.config;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CacheExtensionConfig {
    /**
     * This set starts empty here; the library's starts with common static-file suffixes.
     */
    private final Set<String> extensions = new HashSet<>();

    public CacheExtensionConfig addExtension(String extension) {
        extensions.add(extension.replace(".", "").toLowerCase(Locale.ROOT));
        return this;
    }

    public boolean canCache(String extension) {
        return extension != null && extensions.contains(extension.toLowerCase(Locale.ROOT));
    }
}
