/*
 * Shows the fragment_welcome layout and does nothing else. It is inflated with attach set to false
 * so the fragment manager adds it to the container.
 */
package com.brivafen.chaskapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class WelcomeFragment extends Fragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        return view;
    }
}
