/*
 * Shows the about screen. It sets up the toolbar with an up button and fills in the version label
 * from the application object. It also offers two click handlers: one opens a privacy policy page
 * in a browser, and one shows the library license notices in a dialog.
 */
package com.brivafen.chaskapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.psdev.licensesdialog.LicensesDialog;

public class AboutActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        android.support.v7.app.ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView version = (TextView) findViewById(R.id.about_version);
        // This cast throws if the running application object is not a ChaskApplication.
        String appVersion = ((ChaskApplication) getApplication()).getVersion();
        version.setText(appVersion);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up button closes this screen, returning to whatever screen lies beneath
        // it.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The View parameter is unused; it only fits the click-handler signature.
     */
    public void openPrivacyPolicy(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.iubenda.com/privacy-policy/YOUR_POLICY_ID"));
        startActivity(browserIntent);
    }

    public void openLicenses(View view) {
        LicensesDialog.Builder builder = new LicensesDialog.Builder(AboutActivity.this);
        // The notices come from the raw resource.
        builder.setNotices(R.raw.notices);

        LicensesDialog licensesDialog = builder.build();
        licensesDialog.show();
    }
}
