package com.brivafen.chaskapp;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivafen.chaskapp.dataModel.UserPreferences;

/**
 * Container that picks either the loading screen or the search form from the stored discovering
 * flag.
 */
public final class DiscoverRootFragment extends Fragment {

	@Override
	public void s() {
		super.s();
		final FragmentManager fm = B;
		// fragment state 5: resumed
		final boolean enabled = k >= 5;
		if (enabled && !v) {
			if (fm != null) {
				// The child is rebuilt on every pass, so the choice follows the flag last written
				// by the search and cancel callbacks.
				final FragmentTransaction fTransaction = fm.a();
				final Context context = i();
				if (UserPreferences.isDiscovering(context))
					fTransaction.b(R.id.discover_root_frameLayout, new DiscoverLoadingFragment());
				else
					fTransaction.b(R.id.discover_root_frameLayout, new DiscoverFragment());
				fTransaction.c();
			}
		}
	}

	@Override
	public View a(final LayoutInflater inflater, final ViewGroup container) {
		return inflater.inflate(R.layout.fragment_discover_root, container, false);
	}
}
