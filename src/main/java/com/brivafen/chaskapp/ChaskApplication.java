/*
 * Application object that builds the app's version label and can send the user's status to the
 * server. updateStatus builds a JSON body with a single status property and sends it
 * asynchronously, together with the stored authorization and user id. getVersion reads the
 * installed package's version name. On termination, a held database helper is released through
 * OpenHelperManager.
 */
package com.brivafen.chaskapp;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.brivafen.chaskapp.connex.FlukyApi;
import com.brivafen.chaskapp.connex.FlukyServerService;
import com.brivafen.chaskapp.dataModel.DBHelper;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.google.gson.JsonObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class ChaskApplication extends Application {

    private DBHelper dbHelper = null;

    int count = 0;

    @Override
    public void onTerminate() {
        super.onTerminate();
        // The helper is released only when one is held, so each getHelper call stays matched by
        // one releaseHelper.
        if(dbHelper != null) {
            OpenHelperManager.releaseHelper();
            dbHelper = null;
        }
    }


    final void updateStatus(String status) {

        String userId = UserPreferences.getUserId(this);
        FlukyServerService service = FlukyApi.createService();

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("status", status);
        // The call is enqueued, so this returns at once. Both callbacks are empty, so neither
        // success nor failure is reported anywhere.
        service.setUserStatus(
                UserPreferences.getAuthorization(this),
                userId,
                jsonObject).enqueue(new retrofit2.Callback<String>() {
            @Override
            public final void onResponse(retrofit2.Call<String> call, retrofit2.Response<String> response) {
            }

            @Override
            public final void onFailure(retrofit2.Call<String> call, Throwable t) {
            }
        });
    }

    public final String getVersion() {
        String version;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // For example, a versionName of 1.2 yields Version:1.2, with no space after the colon.
            version = "Version:" + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup produces Version:Unknown instead of propagating the
            // exception.
            version = "Version:" + "Unknown";
        }

        return version;
    }

}
