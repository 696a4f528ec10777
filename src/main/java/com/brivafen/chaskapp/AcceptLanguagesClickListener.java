/*
 * Runs when Accept is pressed in the language dialog and turns the checked flags into language
 * codes. The codes are saved as the preferred languages and the fragment's language text is
 * refreshed. The checked array is the one the dialog and LanguageMultiChoiceListener change, and
 * its positions follow sortedDisplayNames order.
 */
package com.brivafen.chaskapp;

import android.content.DialogInterface;

import com.brivafen.chaskapp.common.LanguageList;
import com.brivafen.chaskapp.dataModel.UserPreferences;

import java.util.ArrayList;
import java.util.List;

final class AcceptLanguagesClickListener implements DialogInterface.OnClickListener {
    final DiscoverFragment fragment;
    final LanguageList languageList;
    /**
     * Shared with the dialog, so by the time Accept fires it holds the user's final selection.
     */
    final boolean[] checked;

    AcceptLanguagesClickListener(DiscoverFragment fragment, LanguageList languageList, boolean[] checked) {
        this.fragment = fragment;
        this.languageList = languageList;
        this.checked = checked;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        List<String> preferredLanguages = new ArrayList<>();
        for (int j = 0; j < checked.length; j++) {
            if (checked[j]) {
                String displayName = languageList.sortedDisplayNames.get(j);
                // Checked positions follow the sorted order, but languageCodes lines up with the
                // unsorted displayNames list, so each name is looked up there again to find its
                // code.
                int index = languageList.displayNames.indexOf(displayName);
                String isoCode = languageList.languageCodes.get(index);
                preferredLanguages.add(isoCode);
            }
        }
        // Set before displayLanguages runs, because that method reads fragment.languages.
        fragment.languages = preferredLanguages;
        UserPreferences.storePreferredLanguages(this.fragment.context, this.fragment.languages);
        this.fragment.displayLanguages();
    }
}
