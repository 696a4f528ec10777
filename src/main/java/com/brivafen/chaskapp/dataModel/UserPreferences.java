/*
 * Wraps a single private SharedPreferences file in static getters and setters for the user's
 * identity, server token, profile and search choices. Each getter has a fixed default for a
 * missing key, and each setter writes with apply(). clearSharedPreferences empties the whole file
 * at once, and DeleteAccountClickListener uses it for that after the server deletes the account.
 * Each key is always written with one type (string, long, boolean or int), and it must stay that
 * way, because reading a key with the wrong typed getter throws ClassCastException.
 */
package com.brivafen.chaskapp.dataModel;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The user's own data and search choices, kept in the app's shared preferences.
 */
public final class UserPreferences {

    /**
     * Every key below lives in this one file, which is why clear() removes them all.
     */
    private static final String PREFERENCES_NAME = "user";
    private static final String USER_ID = "userId";
    private static final String TOKEN = "token";
    private static final String ANDROID_TOKEN = "androidToken";
    private static final String NAME = "name";
    private static final String GENDER = "gender";
    private static final String USER_BIRTHDAY = "userBirthday";
    private static final String PROFILE_IMAGE_PATH = "profileImagePath";
    private static final String PROFILE_IMAGE_URL = "profileImageURL";
    private static final String DISCOVERING = "discovering";
    private static final String PREFERRED_GENDER = "preferredGender";
    private static final String PREFERRED_AGE_LOW = "preferredAgeLow";
    private static final String PREFERRED_AGE_HIGH = "preferredAgeHigh";
    private static final String PREFERRED_LANGUAGES = "preferredLanguages";

    /**
     * These are the default bounds of the preferred age range until the user stores one.
     */
    private static final int MIN_AGE = 18;
    private static final int MAX_AGE = 60;

    private UserPreferences() {
    }

    private static SharedPreferences preferences(Context context) {
        // Android returns the same cached SharedPreferences instance for a given name, so calling
        // this on every access is cheap.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static void store(Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following get sees the new value; putting a null string removes the key, so its getter
        // falls back to its default.
        preferences(context).edit().putString(key, value).apply();
    }

    public static String getUserId(Context context) {
        return preferences(context).getString(USER_ID, null);
    }

    public static void storeUserId(Context context, String userId) {
        store(context, USER_ID, userId);
    }

    public static String getToken(Context context) {
        return preferences(context).getString(TOKEN, null);
    }

    public static void storeToken(Context context, String token) {
        store(context, TOKEN, token);
    }

    /**
     * The Authorization header value for the stored token, or null without one.
     */
    public static String getAuthorization(Context context) {
        String token = getToken(context);
        // For example, the token "abc" gives "Bearer abc"; after clearSharedPreferences this
        // returns null.
        return token == null ? null : "Bearer " + token;
    }

    public static String getAndroidToken(Context context) {
        return preferences(context).getString(ANDROID_TOKEN, null);
    }

    public static void storeAndroidToken(Context context, String androidToken) {
        store(context, ANDROID_TOKEN, androidToken);
    }

    public static String getName(Context context) {
        return preferences(context).getString(NAME, null);
    }

    public static void storeName(Context context, String name) {
        store(context, NAME, name);
    }

    public static Contact.Gender getGender(Context context) {
        String gender = preferences(context).getString(GENDER, null);
        // The gender is stored by enum name; a stored string that is not a Contact.Gender constant
        // makes valueOf throw IllegalArgumentException.
        return gender == null ? null : Contact.Gender.valueOf(gender);
    }

    public static void storeGender(Context context, Contact.Gender gender) {
        // A null gender removes the key through store, so getGender returns null again.
        store(context, GENDER, gender == null ? null : gender.name());
    }

    public static long getUserBirthday(Context context) {
        // This returns 0 if no birthday was ever stored.
        return preferences(context).getLong(USER_BIRTHDAY, 0);
    }

    public static void storeUserBirthday(Context context, long birthday) {
        preferences(context).edit().putLong(USER_BIRTHDAY, birthday).apply();
    }

    public static String getProfileImagePath(Context context) {
        return preferences(context).getString(PROFILE_IMAGE_PATH, null);
    }

    public static void storeProfileImagePath(Context context, String profileImagePath) {
        store(context, PROFILE_IMAGE_PATH, profileImagePath);
    }

    public static String getProfileImageURL(Context context) {
        return preferences(context).getString(PROFILE_IMAGE_URL, null);
    }

    public static void storeProfileImageURL(Context context, String profileImageURL) {
        store(context, PROFILE_IMAGE_URL, profileImageURL);
    }

    public static boolean isDiscovering(Context context) {
        return preferences(context).getBoolean(DISCOVERING, false);
    }

    public static void storeDiscovering(Context context, boolean discovering) {
        preferences(context).edit().putBoolean(DISCOVERING, discovering).apply();
    }

    /**
     * 1 male, 2 female, 3 anyone; anyone until a choice is stored.
     */
    public static int getPreferredGender(Context context) {
        return preferences(context).getInt(PREFERRED_GENDER, ChaskUser.ANYONE);
    }

    public static void storePreferredGender(Context context, int gender) {
        preferences(context).edit().putInt(PREFERRED_GENDER, gender).apply();
    }

    public static int getPreferredAgeLow(Context context) {
        return preferences(context).getInt(PREFERRED_AGE_LOW, MIN_AGE);
    }

    public static void storePreferredAgeLow(Context context, int age) {
        preferences(context).edit().putInt(PREFERRED_AGE_LOW, age).apply();
    }

    public static int getPreferredAgeHigh(Context context) {
        return preferences(context).getInt(PREFERRED_AGE_HIGH, MAX_AGE);
    }

    public static void storePreferredAgeHigh(Context context, int age) {
        preferences(context).edit().putInt(PREFERRED_AGE_HIGH, age).apply();
    }

    /**
     * The stored language codes; until some are stored, the device's language when it is Spanish,
     * else English.
     */
    public static List<String> getPreferredLanguages(Context context) {
        String languages = preferences(context).getString(PREFERRED_LANGUAGES, null);
        // isEmpty catches both a missing key and "", which is what storing an empty list produces,
        // so an emptied list also falls back to the default.
        if (TextUtils.isEmpty(languages)) {
            List<String> defaultList = new ArrayList<>();
            // For example, a device language of "es" gives ["es"], and "fr" or "en" gives ["en"].
            defaultList.add(Locale.getDefault().getLanguage().equals("es") ? "es" : "en");
            return defaultList;
        }
        // For example, "en,es" splits to ["en", "es"]; copying into an ArrayList gives callers a
        // resizable list, since Arrays.asList is fixed-size. Codes must not contain commas, or
        // they split apart on reading.
        return new ArrayList<>(Arrays.asList(languages.split(",")));
    }

    public static void storePreferredLanguages(Context context, List<String> languages) {
        store(context, PREFERRED_LANGUAGES, TextUtils.join(",", languages));
    }

    public static void clearSharedPreferences(Context context) {
        // This also removes the user id and token, so later requests carry no authorization.
        preferences(context).edit().clear().apply();
    }
}
