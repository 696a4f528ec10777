package com.brivafen.chaskapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import de.a.a.b_2;
import de.a.a.b_2$1;
import de.a.a.b_2$2;
import de.a.a.b_2$3;

/**
 * Hosts the about screen: app version, privacy policy link and a licenses dialog.
 */
public class AboutActivity extends android.support.v7.app.e {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Skipped when the layout has no toolbar view.
            a(toolbar);
        }

        android.support.v7.app.a_2 actionBar = f().a();
        if (actionBar != null) {
            actionBar.a(true);
        }

        TextView version = (TextView) findViewById(R.id.about_version);
        // The text comes already prefixed, e.g. "Version:1.2" for versionName 1.2.
        String appVersion = ((ChaskApplication) getApplication()).getVersion();
        version.setText(appVersion);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home arrow closes this screen, returning to whatever started it.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void openPrivacyPolicy(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.iubenda.com/privacy-policy/YOUR_POLICY_ID"));
        startActivity(browserIntent);
    }

    public void openLicenses(View view) {
        b_2.a_2 builder = new b_2.a_2(AboutActivity.this);
        // The notices come from the raw resource; with e_3 cleared, the second branch below is the
        // one taken.
        builder.d = R.raw.notices;
        builder.e_3 = null;

        String notices;
        if (builder.e_3 != null) {
            notices = b_2.a(builder.a, builder.e_3, builder.h, builder.i, builder.g);
        } else if (builder.d != null) {
            notices = b_2.a(builder.a, b_2.a(builder.a, builder.d.intValue()), builder.h, builder.i, builder.g);
        } else {
            if (builder.f == null) {
                throw new IllegalStateException("Notices have to be provided, see setNotices");
            }
            notices = builder.f;
        }

        b_2 licensesDialog = new b_2(builder.a, notices, builder.b_3, builder.c, builder.j, builder.k, (byte) 0);
        WebView webView = b_2.a(licensesDialog.b_3);
        // With no base URL, the notices HTML is loaded as standalone text/html in UTF-8.
        webView.loadDataWithBaseURL(null, licensesDialog.d_3, "text/html", "utf-8", null);

        AlertDialog.Builder alertBuilder;
        // A theme id of 0 means none, and the dialog keeps the unwrapped context's theme.
        if (licensesDialog.f != 0) {
            alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(licensesDialog.b_3, licensesDialog.f));
        } else {
            alertBuilder = new AlertDialog.Builder(licensesDialog.b_3);
        }
        alertBuilder.setTitle(licensesDialog.c).setView(webView)
                .setPositiveButton(licensesDialog.e_3, new b_2$1(licensesDialog));
        AlertDialog dialog = alertBuilder.create();
        // Both listeners are attached before show() so the show listener runs for this very
        // display.
        dialog.setOnDismissListener(new b_2$2(licensesDialog));
        dialog.setOnShowListener(new b_2$3(licensesDialog, dialog));
        dialog.show();
    }
}
