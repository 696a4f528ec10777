/*
 * Waiting screen shown while a search runs. It animates a loading circle and has a cancel button
 * that sends cancelSearch. A successful cancel clears the discovering flag and switches back to
 * DiscoverFragment. While the fragment is resumed, a NEW_CONTACT_ACTION broadcast also switches
 * back and moves the pager to its first page. Every switch replaces the fragment in
 * discover_root_frameLayout, the container DiscoverRootFragment and DiscoverFragment also use.
 */
package com.brivafen.chaskapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brivafen.chaskapp.common.BroadcastActions;
import com.brivafen.chaskapp.connex.FlukyApi;
import com.brivafen.chaskapp.dataModel.UserPreferences;

public final class DiscoverLoadingFragment extends Fragment {

	private Context context;
	private Button cancelButton;

	/**
	 * Saves nothing; DiscoverRootFragment picks the screen again from the stored discovering flag.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_discover_loading, container, false);
		context = getContext();

		cancelButton = (Button) v.findViewById(R.id.discover_loading_cancel_button);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so cancel cannot be sent twice while a request is pending; onFailure
				// enables it again.
				cancelButton.setEnabled(false);
				String authorization = UserPreferences.getAuthorization(context);
				FlukyApi.createService().cancelSearch(authorization).enqueue(searchCallback);
			}
		});

		TextView loadingCircle = (TextView) v.findViewById(R.id.loadingCircle);
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.discovering);
		// Keeps spinning until this fragment is replaced.
		animation.setRepeatCount(Animation.INFINITE);
		loadingCircle.startAnimation(animation);

		return v;
	}

	/**
	 * Handles the cancelSearch response.
	 */
	private final retrofit2.Callback<String> searchCallback = new retrofit2.Callback<String>() {
		@Override
		public void onResponse(final retrofit2.Call<String> call, final retrofit2.Response<String> response) {
			// The discovering flag is cleared only when this check passes. An error status is
			// handled as a failed call.
			if (response.isSuccessful()) {
				UserPreferences.storeDiscovering(context, false);
				if (isAdded())
					showDiscoverFragment();
			} else {
				onFailure(call, new retrofit2.HttpException(response));
			}
		}

		@Override
		public void onFailure(final retrofit2.Call<String> call, final Throwable t) {
			if (isAdded()) {
				// Lets the user try cancelling again.
				cancelButton.setEnabled(true);
				Toast.makeText(context, getResources().getString(R.string.error_connecting_server), Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public final void onPause() {
		// Unregisters the receiver registered in onResume(), so it only listens between these two calls.
		context.unregisterReceiver(discoverReceiver);
		super.onPause();
	}

	@Override
	public final void onResume() {
		IntentFilter intentFilter = new IntentFilter(BroadcastActions.NEW_CONTACT_ACTION);
		// Priority decides the order in which receivers get an ordered broadcast; higher values go
		// first.
		intentFilter.setPriority(3);
		context.registerReceiver(discoverReceiver, intentFilter);
		super.onResume();
	}

	private final BroadcastReceiver discoverReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The receiver is registered only between onResume and onPause, so the fragment is
			// attached and getActivity is available here.
			showDiscoverFragment();
			ViewPager mViewPager = (ViewPager) getActivity().findViewById(R.id.pager);
			mViewPager.setCurrentItem(0);
		}
	};

	final void showDiscoverFragment() {
		final FragmentTransaction fTransaction = getFragmentManager().beginTransaction();
		fTransaction.replace(R.id.discover_root_frameLayout, new DiscoverFragment());
		// Allows state loss because a callback or broadcast can arrive after state has been saved.
		fTransaction.commitAllowingStateLoss();
	}
}
