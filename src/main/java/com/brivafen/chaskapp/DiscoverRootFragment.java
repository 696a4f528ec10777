/*
 * Container for the discover tab. On each resume while visible, it fills discover_root_frameLayout
 * with DiscoverLoadingFragment if UserPreferences says a search is running, and with
 * DiscoverFragment otherwise. Swapping children on every resume keeps the shown screen in line
 * with the stored flag.
 */
package com.brivafen.chaskapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivafen.chaskapp.dataModel.UserPreferences;

public final class DiscoverRootFragment extends Fragment {

	@Override
	public void onResume() {
		super.onResume();
		final FragmentManager fm = getFragmentManager();
		// A hidden fragment keeps its current child.
		if (isResumed() && !isHidden()) {
			if (fm != null) {
				final FragmentTransaction fTransaction = fm.beginTransaction();
				final Context context = getActivity();
				if (UserPreferences.isDiscovering(context))
					fTransaction.replace(R.id.discover_root_frameLayout, new DiscoverLoadingFragment());
				else
					fTransaction.replace(R.id.discover_root_frameLayout, new DiscoverFragment());
				// A plain commit is used here because it runs after state has been restored.
				fTransaction.commit();
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_discover_root, container, false);
	}
}
