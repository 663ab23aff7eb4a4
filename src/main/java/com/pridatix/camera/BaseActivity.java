/*
 * Common base for the app's activities. onCreate fetches analytics, the shared AdTimer,
 * preferences and display metrics, and the class adds toasts, analytics logging, ad loading and
 * alert dialogs. Interstitials share one field. loadStartAd loads only when the timer is due and
 * reports through onStartAdLoaded. showInterstitialIfDue shows only after markAdShown has set the
 * timer's flag and the interval has passed, then records the time and clears the flag. The resume
 * listener reloads after each close and drops the ad on failure. Subclasses override the empty
 * onAdClosed, onStartAdLoaded and onDialogCancelled hooks.
 */
package com.pridatix.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridatix.fisheye.R;

public class BaseActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		analytics = FirebaseAnalytics.getInstance(this);
		adTimer = AdTimer.getInstance();
		settings = UserPrefs.getInstance(appContext);
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}

	@Override
	protected void onDestroy() {
		// Banner teardown errors are ignored so super.onDestroy still runs.
		try {
			if(bannerAd != null){
				bannerAd.destroy();
				bannerAd = null;
			}
		} catch(Exception e){
		}
		super.onDestroy();
	}

	/**
	 * Sets the flag that showInterstitialIfDue needs before it will show an ad.
	 */
	public void markAdShown(){
		adTimer.setAdShown(true);
	}
	Context appContext;
	FirebaseAnalytics analytics;

	AdTimer adTimer;
	/**
	 * Shows a short toast using the application context.
	 */
	void showToast(int textId) {
		Context context = getApplicationContext();
		CharSequence text = getResources().getText(textId);
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Every event is logged under the one name custom, with the kind and detail as bundle params.
	 */
	public void logEvent(String name, String value) {
		Bundle bundle = new Bundle();
		bundle.putString("name",	name);
		bundle.putString("value", value);
		analytics.logEvent("custom", bundle);
	}

	public void logButton(String name){
		logEvent("button", name);
	}

	public void logError(String error){
		logEvent("error", error);
	}

	/**
	 * Returns true when a load was attempted, even if it then failed; a start ad is attempted only
	 * when due, a resume ad always. Either kind replaces the single interstitialAd field and picks
	 * its ad unit and listener by kind.
	 */
	private boolean loadInterstitial(final boolean toStart){
		boolean loaded = false;
		if(!toStart || adTimer.isAdDue()){
			loaded = true;
			try {
				AdRequest.Builder adBuilder = buildAdRequest();
				interstitialAd = new InterstitialAd(this);
				interstitialAd.setAdUnitId(getResources().getString(
						toStart ? R.string.ad_start : R.string.ad_resume));
				interstitialAd.setAdListener(toStart ? startAdListener : resumeAdListener);
				interstitialAd.loadAd(adBuilder.build());
			} catch(Exception e) {
				Log.e("BaseActivity", "Cannot load interstitial", e);
				logError("load_interstitial");
				interstitialAd = null;
			}
		}
		return loaded;
	}

	public boolean loadStartAd(){
		return loadInterstitial(true);
	}

	public boolean loadInterstitialAd(){
		return loadInterstitial(false);
	}

	public boolean showInterstitialForce(){
		return showInterstitial(true);
	}

	public boolean showInterstitialIfDue(){
		return showInterstitial(false);
	}

	/**
	 * Shows when forced, or when the ad is due and the flag is set. With no ad object, an unforced
	 * call only starts a load and returns false. An ad that is still loading also returns false. A
	 * shown ad, forced or not, resets the timer and clears the flag.
	 */
	private boolean showInterstitial(boolean forceShow){
		boolean show = false;
		if(forceShow || adTimer.isAdShown() && adTimer.isAdDue()){
			if(interstitialAd == null) {
				if(!forceShow) {
					loadInterstitialAd();
				}
			} else if(interstitialAd.isLoaded()){
				interstitialAd.show();
				show = true;
				adTimer.setLastAdTime(System.currentTimeMillis());
				adTimer.setAdShown(false);
			}
		}
		return show;
	}

	public void onAdClosed(){
	}

	public void onStartAdLoaded(boolean loaded){
	}

	public void loadBannerAd() {
		long timeNow = System.currentTimeMillis();
		// Loads at most once per activity, since bannerAd stays set, and only when the ad box
		// dimension is at least 50 px. The layout must contain an ad_view.
		if(bannerAd == null &&
				timeNow >= 0 && getResources().getDimension(R.dimen.ad_box_height) >= 50) {
			bannerAd = findViewById(R.id.ad_view);
			try {
				bannerAd.loadAd(buildAdRequest().build());
			} catch (Exception e) {
				Log.e("BaseActivity", "Cannot load banner", e);
				logError("load_banner");
			}
		}
	}

	AdListener resumeAdListener = new AdListener() {
		@Override
		public void onAdLoaded() {
		}
		@Override
		public void onAdFailedToLoad(int errorCode) {
			// A null ad makes the next unforced show start a fresh load.
			interstitialAd = null;
		}

		@Override
		public void onAdOpened() {
		}

		@Override
		public void onAdClosed() {
			// Loads the next resume ad as soon as one is closed.
			loadInterstitialAd();
		}

		@Override
		public void onAdLeftApplication() {
		}
	};

	AdListener startAdListener = new AdListener(){
		@Override
		public void onAdLoaded() {
			onStartAdLoaded(true);
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			// A failed start-ad load is reported to subclasses as onStartAdLoaded(false).
			onStartAdLoaded(false);
		}

		@Override
		public void onAdOpened() {
		}

		@Override
		public void onAdClosed() {
			BaseActivity.this.onAdClosed();
		}

		@Override
		public void onAdLeftApplication() {
		}
	};

	/**
	 * Both interstitial and banner loads start from this builder, which registers the listed test
	 * device ids.
	 */
	private AdRequest.Builder buildAdRequest() {
		return new AdRequest.Builder()
				.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.addTestDevice("23892CE53AA26EE99EC3329C132923C3")
				.addTestDevice("C3F02501BCDE593503A45EF402AB18C5")
				.addTestDevice("0446E0B0BF0DA7BF735132865C6E0775")
				.addTestDevice("AC04B4AC9B45E980E2C53435F10E66D7")
				.addTestDevice("0ABA7D9239A4F28A1247A7D8BE56AFF6")
				.addTestDevice("D8FE0134E596DF88AB0E93D52BA58EAC")
				.addTestDevice("97AF560708C0DD5CE921AACE01D27598")
				.addTestDevice("2E35D1FC5BDC1A1C4711B69194FEAA36")
				.addTestDevice("7518F041C1A4D41E235F0730D3AF8C68")
				.addTestDevice("D211657B37DC85D9C265014263895B66")
				.addTestDevice("D8DEB9BAAC9B7893BBCC353346F7911C")
				.addTestDevice("EAFD778DC1C5EEBF0DACAF089372915B")
				.addTestDevice("747F78D880C09BCEE179393A9FDED33C")
				;
	}

	/**
	 * Message and flags live in the arguments bundle, so they survive fragment re-creation. Flag
	 * bit 1 adds a button that opens this app's system settings page.
	 */
	public static class AlertFragment extends DialogFragment {
		public static AlertFragment newInstance(String message) {
			return newInstance(message, 0);
		}

		public static AlertFragment newInstance(String message, int flags) {
			AlertFragment fragment = new AlertFragment();
			Bundle args = new Bundle();
			args.putString("message", message);
			args.putInt("flags", flags);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The host must be a BaseActivity; both buttons and cancel report the fragment's tag
			// to onDialogCancelled.
			final BaseActivity activity = (BaseActivity) getActivity();
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity)
					.setMessage(getArguments().getString("message"))
					.setPositiveButton(R.string.dismiss,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									activity.onDialogCancelled(getTag());
								}
							});
			if((getArguments().getInt("flags") & 1) != 0){
				alertBuilder.setNeutralButton(R.string.settings,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent();
						i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						i.setData(Uri.fromParts("package", activity.getPackageName(), null));
						activity.startActivity(i);
						activity.onDialogCancelled(getTag());
					}
				});
			}
			return alertBuilder.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			((BaseActivity)getActivity()).onDialogCancelled(getTag());
		}
	}

	void onDialogCancelled(String tag) {
	}

	/**
	 * The tag given here is what onDialogCancelled receives when the dialog closes.
	 */
	void showMessage(String tag, int messageId) {
		AlertFragment dialog = AlertFragment.newInstance(getString(messageId));
		dialog.show(getFragmentManager(), tag);
	}

	void showMessageWithSettings(String tag, int messageId) {
		AlertFragment dialog = AlertFragment.newInstance(getString(messageId), 1);
		dialog.show(getFragmentManager(), tag);
	}
	UserPrefs settings;
	DisplayMetrics metrics;
	AdView bannerAd;
	InterstitialAd interstitialAd;
}
