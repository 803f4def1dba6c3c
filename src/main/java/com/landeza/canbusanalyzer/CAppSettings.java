/*
 * Preference keys and accepted orientation values for the screen settings. They are kept in one
 * place so the code that writes a setting and the code that reads it use identical strings.
 */
package com.landeza.canbusanalyzer;

public class CAppSettings
{
    // Preferences keys
    public static final String KEY_PREF_SCREEN_ORIENTATION = "pref_screenOrientation";
    public static final String KEY_PREF_KEEP_SCREEN_ON = "pref_keepScreenOn";

    // Preferences values
    public static final String VALUE_SCREEN_ORIENTATION_PORTRAIT = "PORTRAIT";
    public static final String VALUE_SCREEN_ORIENTATION_LANDSCAPE = "LANDSCAPE";
    public static final String VALUE_SCREEN_ORIENTATION_SENSOR = "SENSOR";
}
