package com.brivafen.chaskapp.common;

import android.content.Context;

import com.brivafen.chaskapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The languages a search can ask for: their codes (R.array.language_codes), their names in the
 * device's language in the same order, and those names sorted for display.
 */
public final class LanguageList {

    private static LanguageList instance;

    public final List<String> languageCodes;
    public final List<String> displayNames = new ArrayList<>();
    public final List<String> sortedDisplayNames;

    private LanguageList(Context context) {
        languageCodes = Arrays.asList(context.getResources().getStringArray(R.array.language_codes));
        for (String code : languageCodes) {
            displayNames.add(getDisplayName(code));
        }
        sortedDisplayNames = new ArrayList<>(displayNames);
        Collections.sort(sortedDisplayNames);
    }

    public static synchronized LanguageList getInstance(Context context) {
        if (instance == null) {
            instance = new LanguageList(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The language's name in the device's language, capitalised, e.g. "English" for "en".
     */
    public String getDisplayName(String isoCode) {
        Locale locale = new Locale(isoCode);
        String name = locale.getDisplayLanguage();
        return name.substring(0, 1).toUpperCase(Locale.getDefault()) + name.substring(1);
    }
}
