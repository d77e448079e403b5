/*
 * Integer codes for the app language, where 0 means follow the system setting.
 */
package com.calvotor.app.language;

public class LanguageType {
    public static final int LANGUAGE_FOLLOW_SYSTEM = 0;
    public static final int LANGUAGE_EN = 1;
    public static final int LANGUAGE_CHINESE_SIMPLIFIED = 2;  //简体中文
    public static final int LANGUAGE_CHINESE_TRADITIONAL = 3;
}
