package com.quaroren.zima.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LanguageUtils {

    /** Returns a context whose configuration carries the given locale, so that its resources
     * read the strings of that language.
     */
    public static Context createLocaleContext(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
