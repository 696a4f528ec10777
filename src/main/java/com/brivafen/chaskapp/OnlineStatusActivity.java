package com.brivafen.chaskapp;

import android.support.v7.app.AppCompatActivity;

import com.brivafen.chaskapp.dataModel.Contact;

/**
 * A screen during which the user counts as online: it reports online when it comes to the front
 * and offline when it leaves, which the server keeps as the last-seen time.
 */
public abstract class OnlineStatusActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        ((ChaskApplication) getApplication()).updateStatus(Contact.STATUS_ONLINE);
    }

    @Override
    protected void onPause() {
        ((ChaskApplication) getApplication()).updateStatus(Contact.STATUS_OFFLINE);
        super.onPause();
    }
}
