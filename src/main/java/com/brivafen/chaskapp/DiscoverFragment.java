/*
 * Search form where the user picks a gender, an age range and languages. Each choice is written to
 * UserPreferences when it changes, and onCreateView reads it back. The search button goes through
 * LocationPermissionClickListener, which calls startSearch directly or asks for location
 * permission; onRequestPermissionsResult then calls startSearch. startSearch sends a Search,
 * adding the last known network location when it can get one. On success, searchCallback marks the
 * user as discovering, may show an interstitial ad and replaces this fragment with
 * DiscoverLoadingFragment in the shared frame. The small listener classes keep a reference to this
 * fragment and call its package-private methods and fields.
 */
package com.brivafen.chaskapp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivafen.chaskapp.common.LanguageList;
import com.brivafen.chaskapp.connex.FlukyApi;
import com.brivafen.chaskapp.dataModel.ChaskUser;
import com.brivafen.chaskapp.dataModel.DBHelper;
import com.brivafen.chaskapp.dataModel.Search;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.edmodo.rangebar.RangeBar;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.List;

public final class DiscoverFragment extends Fragment {

	/**
	 * Request code sent with the permission request; onRequestPermissionsResult does not check it.
	 */
	static final int LOCATION_PERMISSION_REQUEST = 1;

	private FloatingActionButton femaleButton;
	private FloatingActionButton maleButton;
	private FloatingActionButton anyoneButton;
	private TextView femaleText;
	private TextView maleText;
	private TextView anyoneText;
	private Button searchButton;
	TextView ageRangeText;
	private RelativeLayout languagesLayout;
	private TextView languagesText;
	private int gender;
	int ageLow;
	int ageHigh;
	/**
	 * ISO codes of the preferred languages. displayLanguages and startSearch read it, and
	 * AcceptLanguagesClickListener replaces it.
	 */
	List<String> languages;
    /**
     * Set in onCreateView and used by the listener classes and the callbacks.
     */
    Context context;
    /**
     * Created and loaded in onCreateView so it may already be loaded when a search succeeds.
     */
    InterstitialAd interstitialAd;

	/**
	 * Handles the createConversation call that startSearch queues.
	 */
	private final retrofit2.Callback<String> searchCallback = new retrofit2.Callback<String>() {
		@Override
		public void onResponse(final retrofit2.Call<String> call, final retrofit2.Response<String> response) {
			// An error status is handled as a failed call.
			if (!response.isSuccessful()) {
				onFailure(call, new retrofit2.HttpException(response));
				return;
			}
			// Stored before the isAdded check so the flag is kept even if the fragment has been
			// detached; DiscoverRootFragment reads it on resume to choose the loading screen.
			UserPreferences.storeDiscovering(context, true);
			// The response can arrive after the fragment is detached, and getFragmentManager and
			// getResources need it attached.
			if (isAdded()) {
				showInterstitialAd();
				FragmentManager fragmentManager = getFragmentManager();
				if (fragmentManager != null) {
					FragmentTransaction fTransaction = fragmentManager.beginTransaction();
					fTransaction.replace(R.id.discover_root_frameLayout, new DiscoverLoadingFragment());
					// Allows state loss because the response can arrive after the activity has
					// saved its state.
					fTransaction.commitAllowingStateLoss();
				}
			}
		}

		@Override
		public void onFailure(final retrofit2.Call<String> call, final Throwable t) {
			if (isAdded()) {
				// Enables the button again after startSearch disabled it, so the user can retry.
				searchButton.setEnabled(true);
				Toast.makeText(context, getResources().getString(R.string.error_connecting_server), Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Saves nothing; the form is rebuilt from UserPreferences in onCreateView.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Runs whether or not permission was granted; without it, startSearch just leaves the
		// location out.
		startSearch();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_discover, container, false);
        context = getContext();

		femaleButton = (FloatingActionButton) view.findViewById(R.id.discover_female_button);
		maleButton = (FloatingActionButton) view.findViewById(R.id.discover_male_button);
		anyoneButton = (FloatingActionButton) view.findViewById(R.id.discover_anyone_button);
		femaleText = (TextView) view.findViewById(R.id.discover_female_textView);
		maleText = (TextView) view.findViewById(R.id.discover_male_textView);
		anyoneText = (TextView) view.findViewById(R.id.discover_anyone_textView);
		final RangeBar ageRangeBar = (RangeBar) view.findViewById(R.id.discover_ages_rangeBar);
		searchButton = (Button) view.findViewById(R.id.discoverButton);
		ageRangeText = (TextView) view.findViewById(R.id.discover_ageRange_textView);
		languagesLayout = (RelativeLayout) view.findViewById(R.id.discover_languages_relativeLayout);
		languagesText = (TextView) view.findViewById(R.id.discover_language_content_textView);

		femaleButton.setOnClickListener(new FemaleButtonClickListener(this));
		maleButton.setOnClickListener(new MaleButtonClickListener(this));
		anyoneButton.setOnClickListener(new AnyoneButtonClickListener(this));
		searchButton.setOnClickListener(new LocationPermissionClickListener(this));
		languagesLayout.setOnClickListener(new LanguagesClickListener(this));

		// setGender also paints the matching button and writes the value back to preferences.
		gender = UserPreferences.getPreferredGender(context);
		setGender(gender);

		ageRangeBar.setConnectingLineColor(ContextCompat.getColor(context, R.color.colorPrimary));
		ageRangeBar.setThumbColorNormal(ContextCompat.getColor(context, R.color.colorPrimary));
		// 43 ticks give indices 0 to 42, which map to ages 18 to 60 by adding 18.
		ageRangeBar.setTickCount(43);
		ageRangeBar.setTickHeight(0);
		ageRangeBar.setOnRangeBarChangeListener(new AgeRangeChangeListener(this));
		// A stored age becomes an index by subtracting 18; for example, 25 becomes 7. A result
		// outside 0 to 42 falls back to 0, the lowest age.
		ageLow = UserPreferences.getPreferredAgeLow(context) - 18;
		if (ageLow < 0 || ageLow > 42)
			ageLow = 0;
		// For example, a stored 70 gives 52, which is above 42, so it becomes 42 (shown as 60+).
		ageHigh = UserPreferences.getPreferredAgeHigh(context) - 18;
		if (ageHigh > 42 || ageHigh < 0)
			ageHigh = 42;
		ageRangeBar.setThumbIndices(ageLow, ageHigh);
		languages = UserPreferences.getPreferredLanguages(context);

		displayLanguages();

        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest.Builder builder = new AdRequest.Builder();
        ConsentInformation consentInformation = ConsentInformation.getInstance(getContext());
        ConsentStatus consentStatus = consentInformation.getConsentStatus();
        // With non-personalized consent, the "npa" extra set to "1" asks AdMob for
        // non-personalized ads.
        if (consentStatus.equals(ConsentStatus.NON_PERSONALIZED)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        interstitialAd.loadAd(builder.build());

        return view;
	}

	/**
	 * Joins the display names of the stored codes with ", "; for example, two codes give "A, B"
	 * and an empty list gives empty text.
	 */
	void displayLanguages() {
		String displayString = "";
		for (String isoCode : languages) {
			String displayName = LanguageList.getInstance(context).getDisplayName(isoCode);
			// The first name goes in without a separator in front of it.
			if (displayString.equals("")) {
				displayString = displayName;
			}
			else {
				displayString = displayString.concat(", ").concat(displayName);
			}
		}
		languagesText.setText(displayString);
	}

	/**
	 * Does nothing but show an error if there is no token. Otherwise it builds a Search from the
	 * current fields and disables the search button until searchCallback answers.
	 */
	void startSearch() {
		String token = UserPreferences.getToken(context);
		if (token != null) {
			searchButton.setEnabled(false);
			Search search = new Search();
			search.setGender(gender);
			search.setAgeMin(ageLow);
			search.setAgeMax(ageHigh);
			search.setLanguages(languages);
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Either the fine or the coarse permission is enough to read the last network
			// location; if it is null, the search is sent without coordinates.
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location != null) {
					search.setLocationLatitude(location.getLatitude());
					search.setLocationLongitude(location.getLongitude());
				}
			}
			String authorization = UserPreferences.getAuthorization(context);
			FlukyApi.createService().createConversation(authorization, search).enqueue(searchCallback);
		}
		else {
			Toast.makeText(context, getResources().getString(R.string.error_connecting_server), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Resets all three buttons to gray with normal text, then highlights only the one that
	 * matches. A value matching none leaves all gray, and the value is stored either way.
	 */
	void setGender(int gender) {
		this.gender = gender;

		femaleButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.lightGray)));
		maleButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.lightGray)));
		anyoneButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.lightGray)));
		femaleText.setTypeface(null, Typeface.NORMAL);
		maleText.setTypeface(null, Typeface.NORMAL);
		anyoneText.setTypeface(null, Typeface.NORMAL);
		if (gender == ChaskUser.FEMALE) {
			femaleButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.pinkFemale)));
			femaleText.setTypeface(null, Typeface.BOLD);
		}
		else if (gender == ChaskUser.MALE) {
			maleButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.blueMale)));
			maleText.setTypeface(null, Typeface.BOLD);
		}
		else if (gender == ChaskUser.ANYONE) {
			anyoneButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.anyone)));
			anyoneText.setTypeface(null, Typeface.BOLD);
		}
		UserPreferences.storePreferredGender(context, gender);
	}

	/**
	 * Shows the ad only when the contact table holds more than two rows; for example, 3 rows show
	 * it and 2 do not. If the ad has not loaded yet, InterstitialAdListener shows it once it
	 * loads.
	 */
	void showInterstitialAd() {
        DBHelper dbHelper = OpenHelperManager.getHelper(getActivity(), DBHelper.class);
        try {
            long count = dbHelper.getContactDao().countOf();
            if (count > 2) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
                else {
                    interstitialAd.setAdListener(new InterstitialAdListener(this));
                }
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        // Runs after the catch, so the helper is released even when counting fails.
        OpenHelperManager.releaseHelper();
    }

	/**
	 * Takes two thumb indices in any order, puts them in order and adds 18; for example, (30, 5)
	 * gives ageLow 23 and ageHigh 48. The text and stored values change only when the result stays
	 * within 18 to 60, and 60 is shown as "60+".
	 */
	final void updateAgeRange(final int age1, final int age2) {
		if (age1 >= age2) {
			ageLow = age2 + 18;
			ageHigh = age1 + 18;
		}
		else {
			ageLow = age1 + 18;
			ageHigh = age2 + 18;
		}
		if (ageLow >= 18 && ageHigh <= 60) {
			String displayAgeHigh = ageHigh >= 60 ? "60+" : String.valueOf(ageHigh);
			ageRangeText.setText(getResources().getString(R.string.discover_years, ageLow, displayAgeHigh));
			UserPreferences.storePreferredAgeLow(context, ageLow);
			UserPreferences.storePreferredAgeHigh(context, ageHigh);
		}
	}

	/**
	 * Builds the dialog's checked flags from the stored preferences, indexed like
	 * sortedDisplayNames. The same array goes to the multi-choice and accept listeners, so edits
	 * made in the dialog reach the accept handler.
	 */
	void showLanguageDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		int primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
		LanguageList languageList = LanguageList.getInstance(context);
		List<String> preferredLanguages = UserPreferences.getPreferredLanguages(context);
		boolean[] checked = new boolean[languageList.sortedDisplayNames.size()];
		for (String isoCode : preferredLanguages) {
			String displayName = languageList.getDisplayName(isoCode);
			// Uses the position in the sorted list because the dialog shows its items in that
			// order.
			int index = languageList.sortedDisplayNames.indexOf(displayName);
			checked[index] = true;
		}
		CharSequence[] items = languageList.sortedDisplayNames.toArray(new CharSequence[languageList.sortedDisplayNames.size()]);

		builder.setTitle("Select languages");
		LanguageMultiChoiceListener multiChoiceListener = new LanguageMultiChoiceListener(this, checked, primaryColor);
		// multi-choice list of languages
		builder.setMultiChoiceItems(items, checked, multiChoiceListener);

		AcceptLanguagesClickListener acceptListener = new AcceptLanguagesClickListener(this, languageList, checked);
		builder.setPositiveButton(R.string.accept, acceptListener);
		CancelLanguagesClickListener cancelListener = new CancelLanguagesClickListener(this);
		builder.setNegativeButton(R.string.cancel, cancelListener);

		final AlertDialog dialog = builder.create();
		// Buttons are colored in the show listener because AlertDialog.getButton returns them only
		// after the dialog is shown.
		dialog.setOnShowListener(new LanguageDialogShowListener(this, primaryColor));
		dialog.show();
	}
}
