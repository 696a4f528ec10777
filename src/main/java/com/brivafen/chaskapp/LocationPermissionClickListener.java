/*
 * Search button handler. It collects whichever location permissions are not yet granted and asks
 * for them. If nothing is missing, it calls startSearch directly. If it asks, the search starts
 * later from DiscoverFragment.onRequestPermissionsResult, so each tap starts exactly one search.
 */
package com.brivafen.chaskapp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import java.util.ArrayList;

final class LocationPermissionClickListener implements View.OnClickListener {
    final DiscoverFragment fragment;

    LocationPermissionClickListener(DiscoverFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        Context context = fragment.context;
        boolean permissionGranted = true;
        ArrayList<String> permissions = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Asking for only the missing permissions means a single one is requested when the other
        // is already granted.
        if (!permissions.isEmpty()) {
            permissionGranted = false;
            String[] permissionsToAsk = new String[permissions.size()];
            permissions.toArray(permissionsToAsk);
            fragment.requestPermissions(permissionsToAsk, DiscoverFragment.LOCATION_PERMISSION_REQUEST);
        }
        if (permissionGranted) {
            fragment.startSearch();
        }
    }
}
