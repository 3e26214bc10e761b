/*
 * Persists app settings: the resolution index, the sound, recorder and privacy switches, and the
 * chosen Locale. Each setting lives in its own private preferences file under its own key. Every
 * setter writes with apply, which updates the in-memory value at once and writes to disk in the
 * background, so a getter called right after sees the new value. When nothing has been stored, the
 * getters return fixed defaults, and the class itself keeps no state.
 */
package com.teltaro.camerahd.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.Locale;

public class SharedPreferencesUtils {
    /**
     * These are file names: each setting has a separate preferences file.
     */
    private static final String RESOLUTION_SP = "RESOLUTION_SP";
    private static final String SOUND_SP = "SOUND_SP";
    private static final String RECORDER_SP = "RECORDER_SP";
    private static final String PRIVACY_SP = "PRIVACY_SP";
    private static final String LOCALE_SP = "LOCALE_SP";

    /**
     * These are the keys used inside each file.
     */
    private static final String RESOLUTION_SP_KEY = "RESOLUTION_SP_KEY";
    private static final String SOUND_SP_KEY = "SOUND_SP_KEY";
    private static final String RECORDER_SP_KEY = "RECORDER_SP_KEY";
    private static final String PRIVACY_SP_KEY = "PRIVACY_SP_KEY";
    private static final String LOCALE_SP_KEY = "LOCALE_SP_KEY";

    /**
     * The constructor throws, so the class cannot be instantiated even through reflection, and
     * only its static methods are usable.
     */
    private SharedPreferencesUtils() {
        throw new AssertionError();
    }

    /**
     * Returns the stored resolution index, or 0 when none was saved.
     */
    public static int getSupportResolution(@NonNull Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(RESOLUTION_SP, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(RESOLUTION_SP_KEY, 0);
    }

    public static void setSupportResolution(@NonNull Context context, int index) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(RESOLUTION_SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(RESOLUTION_SP_KEY, index);
        editor.apply();
    }

    public static void setSoundSwitch(@NonNull Context context, boolean flag) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SOUND_SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SOUND_SP_KEY, flag);
        editor.apply();
    }

    /**
     * Defaults to true, so sound counts as on until switched off.
     */
    public static boolean getSoundSwitch(@NonNull Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SOUND_SP, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(SOUND_SP_KEY, true);
    }

    public static void setRecorderSwitch(@NonNull Context context, boolean flag) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(RECORDER_SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(RECORDER_SP_KEY, flag);
        editor.apply();
    }

    /**
     * Also defaults to true when never set.
     */
    public static boolean getRecorderSwitch(@NonNull Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(RECORDER_SP, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(RECORDER_SP_KEY, true);
    }

    public static void setPrivacySwitch(@NonNull Context context, boolean flag) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PRIVACY_SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PRIVACY_SP_KEY, flag);
        editor.apply();
    }

    /**
     * Unlike the other switches, this one defaults to false until set.
     */
    public static boolean getPrivacySwitch(@NonNull Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PRIVACY_SP, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(PRIVACY_SP_KEY, false);
    }

    /**
     * Parses the JSON text written by setLocale back into a Locale through Gson. When the key is
     * absent, the fallback passed to Gson is the string form of Locale.ENGLISH.
     */
    public static Locale getLocale(@NonNull Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(LOCALE_SP, Context.MODE_PRIVATE);
        String string = sharedPreferences.getString(LOCALE_SP_KEY, String.valueOf(Locale.ENGLISH));
        Gson gson = new Gson();
        return gson.fromJson(string, Locale.class);
    }

    public static void setLocale(@NonNull Context context, Locale locale) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(LOCALE_SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        // Stored as Gson JSON so that getLocale can rebuild the object with the same library.
        String languageStr = gson.toJson(locale);
        editor.putString(LOCALE_SP_KEY, languageStr);
        editor.apply();
    }
}
