/*
 * Stores a chosen language code in private SharedPreferences and builds a Context whose resources
 * use the matching locale. setLocale maps "system" or an empty value to the device's first locale,
 * reduced to Chinese or English by getSystemLanguageCode. It maps "zh" to Simplified Chinese and
 * any other code to English, and updateResources wraps the result in a new configuration context.
 * Callers must use that returned Context to see the chosen locale.
 */
package com.calvotor.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class LocaleHelper {
    /**
     * File and key shared by persist and getPersistedData.
     */
    private static final String PREFS_NAME = "app_settings";
    private static final String PREFS_KEY_LANGUAGE = "language";

    public static void persist(Context context, String language) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit().putString(PREFS_KEY_LANGUAGE, language).apply();
    }

    /**
     * Returns defaultLanguage when no value has been stored.
     */
    public static String getPersistedData(Context context, String defaultLanguage) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Log.e("getPersistedData",preferences.getString(PREFS_KEY_LANGUAGE, defaultLanguage));
        return preferences.getString(PREFS_KEY_LANGUAGE, defaultLanguage);
    }

    public static Context setLocale(Context context, String language) {
        Locale locale;
        // Both checks handle null: equals is called on the literal and isEmpty accepts null.
        if ("system".equals(language) || TextUtils.isEmpty(language)) {
            // 跟随系统
            locale = getSystemLanguageCode().equals("zh")?Locale.SIMPLIFIED_CHINESE:Locale.ENGLISH;
        } else {
            // 根据英文代码映射
            switch (language) {
                case "zh":
                    locale = Locale.SIMPLIFIED_CHINESE;
                    break;
                case "en":
                    locale = Locale.ENGLISH;
                    break;
                // Any other code, e.g. "ru", falls back to English.
                default:
                    locale = Locale.ENGLISH;
                    break;
            }
        }

        return updateResources(context, locale);
    }

    private static Context updateResources(Context context, Locale locale) {
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);

        // createConfigurationContext returns a new Context; resources loaded from it use the
        // locale.
        return context.createConfigurationContext(config);
    }


    /**
     * Looks only at the first system locale: a language of "zh" (Simplified or Traditional) gives
     * "zh", and any other, e.g. "ja", gives "en".
     */
    public static String getSystemLanguageCode() {
        LocaleList sysLocaleList = LocaleList.getDefault();
        Locale local = sysLocaleList.get(0);
        Log.e("getSystemLanguageCode=",local.getLanguage());
        // local.getLanguage() 返回的就是如 "zh", "en", "in", "ru" 这样的语言码
        if (local.getLanguage().equals("zh")) {
            return "zh";
        }
        return "en";
    }
}
