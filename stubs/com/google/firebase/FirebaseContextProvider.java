// Stand-in for Firebase's init provider: keeps the application Context for the other Firebase stand-ins.
package com.google.firebase;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FirebaseContextProvider extends ContentProvider {
    private static volatile Context appContext;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        return true;
    }

    public static Context getApplicationContext() {
        if (appContext == null) {
            throw new IllegalStateException("FirebaseContextProvider is not registered in the manifest");
        }
        return appContext;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
