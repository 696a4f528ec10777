package com.brivafen.chaskapp;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.brivafen.chaskapp.connex.FlukyApi;
import com.brivafen.chaskapp.connex.FlukyServerService;
import com.brivafen.chaskapp.dataModel.DBHelper;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.google.gson.m;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class ChaskApplication extends Application {

    private DBHelper dbHelper = null;

    int count = 0;

    @Override
    public void onTerminate() {
        super.onTerminate();
        if(dbHelper != null) {
            OpenHelperManager.releaseHelper();
            dbHelper = null;
        }
    }


    /**
     * Both the response and any failure are ignored, so callers get no sign that the status
     * reached the server.
     */
    final void updateStatus(String status) {

        String userId = UserPreferences.getUserId(this);
        FlukyServerService service = FlukyApi.createService();

        m jsonObject = new m();
        jsonObject.a("status", status);
        service.setUserStatus(
                UserPreferences.getAuthorization(this),
                userId,
                jsonObject).a(new retrofit2.d<String>() {
            @Override
            public final void a(retrofit2.l<String> response) {
            }

            @Override
            public final void a(Throwable t) {
            }
        });
    }

    public final String getVersion() {
        String version;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // There is no separator after the colon: versionName 2.0 gives "Version:2.0".
            version = "Version:" + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package entry still yields a label, "Version:Unknown", never null.
            version = "Version:" + "Unknown";
        }

        return version;
    }

}
