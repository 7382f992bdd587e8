/*
 * Thin entry point that passes the language change straight to Utils.updateResourceLang, handing
 * on the activity, class and context unchanged.
 */
package com.dortaren.ezypos_prod.helper;

import android.app.Activity;
import android.content.Context;

/**
 * Applies a language to the app's resources and restarts the given activity class in it.
 */
public class LocaleHelper {

    public static void setLocale(Activity activity, Class<?> cls, Context context, String language) {
        Utils.updateResourceLang(activity, context, cls, language);
    }
}
