/*
 * Provides fixed locale constants plus helpers that read the app's current locale, compare it with
 * a target, and record a new one through SharedPreferencesUtils.
 */
package com.teltaro.camerahd.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class LanguageUtil {

    public static final Locale LOCALE_CHINESE_SIMPLIFIED = Locale.SIMPLIFIED_CHINESE;
    public static final Locale LOCALE_CHINESE_TRADITIONAL = Locale.TRADITIONAL_CHINESE;
    public static final Locale LOCALE_ENGLISH = Locale.ENGLISH;
    public static final Locale LOCALE_GERMAN = Locale.GERMAN;
    public static final Locale LOCALE_FRENCH = Locale.FRENCH;
    /**
     * Spanish and Russian are built from language codes because Locale has no constants for them.
     */
    public static final Locale LOCALE_SPANISH = new Locale("es");
    public static final Locale LOCALE_ITALIAN = Locale.ITALIAN;
    public static final Locale LOCALE_JAPANESE = Locale.JAPANESE;
    public static final Locale LOCALE_KOREAN = Locale.KOREAN;
    public static final Locale LOCALE_RUSSIAN = new Locale("ru");
    private LanguageUtil() {
        throw new AssertionError();
    }
    /**
     * Sets the locale on the resources' Configuration, builds a context from it and hands that
     * context and the locale to SharedPreferencesUtils.setLocale; the result is always true.
     */
    public static boolean updateLocale(Context context, Locale newLocale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(newLocale);
        Context configContext = context.createConfigurationContext(configuration);
        SharedPreferencesUtils.setLocale(configContext, newLocale);
        return true;
    }

    public static boolean needUpdateLocale(Context context, Locale locale) {
        // A null target never needs an update; otherwise any difference counts, so zh_CN against
        // zh_TW returns true.
        return locale != null && !getCurrentLocale(context).equals(locale);
    }
    public static Locale getCurrentLocale(Context context) {
        // From API 24 the first entry of the locale list, the top preference, is used; older
        // releases expose one deprecated locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }

}
