/*
 * Adds ads to the game activity: a WebView banner for the house ad pinned at the top centre, an
 * interstitial shown between screens, and the age and consent flow. The age answer is kept in
 * preferences and in the instance state next to App's own values. checkAge either asks for the age
 * or reuses a valid answer; actionAgeVerificationStatus then sets child-directed tagging and
 * requests a consent update. Only after the consent form is dismissed or the update fails does
 * initializeAds start the Mobile Ads SDK and load the first interstitial. Each interstitial that
 * closes is followed by loading the next.
 */
package com.qualedex.gameWithAds;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.qualedex.game.App;
import com.qualedex.game.BaseGameConstants;

/**
 * The game's activity with ads: the house ad banner on the intro, an interstitial between
 * screens, the age question and the ad consent that decide what the ads may use.
 */
public abstract class AppWithAds extends App {

	/**
	 * Passed as the ad unit to InterstitialAd.load.
	 */
	private static final String INTERSTITIAL_AD_UNIT = "trigo_interstitial";
	/**
	 * The banner size in dp, turned into pixels in onCreate; at density 2, 320 by 50 dp gives 640
	 * by 100 pixels.
	 */
	private static final int BANNER_WIDTH_DP = 320;
	private static final int BANNER_HEIGHT_DP = 50;

	public AgeVerification ageVerification;
	public ConsentInformation consentInformation;
	public WebView adView;
	private InterstitialAd interstitialAd;
	/**
	 * Both the consent-failure path and the form-dismissed path reach initializeAds, and this flag
	 * lets the SDK start and the first load happen only once per activity.
	 */
	private boolean adsInitialized = false;

	public abstract boolean shouldDisplayAd();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate, because App.onCreate calls retrievePreferences and
		// restoreState, which this class overrides to fill ageVerification.
		ageVerification = new AgeVerification(this);
		super.onCreate(savedInstanceState);

		// The house ad: a click opens its target.
		adView = new WebView(this);
		// The listener returns true for every event, so the WebView never handles touches itself;
		// only a finger lifting opens storage.targetUrl.
		adView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
					openUrl(storage.targetUrl);
				return true;
			}
		});
		int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BANNER_HEIGHT_DP, getResources().getDisplayMetrics()));
		int width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BANNER_WIDTH_DP, getResources().getDisplayMetrics()));
		// addContentView lays the banner over the game view that App.onCreate set as content.
		addContentView(adView, new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		// App.onCreate ran before adView existed, so the banner's visibility is set now.
		handleStatusChange();
	}

	@Override
	public void retrievePreferences(SharedPreferences settings) {
		super.retrievePreferences(settings);
		if (settings != null)
			ageVerification.getFromPreferences(settings);
	}

	@Override
	public void savePreferences(SharedPreferences.Editor settings) {
		super.savePreferences(settings);
		ageVerification.saveToPreferences(settings);
	}

	@Override
	public Bundle saveState() {
		Bundle state = super.saveState();
		state.putBundle("ageVerification", ageVerification.saveState());
		return state;
	}

	@Override
	public void restoreState(Bundle state) {
		super.restoreState(state);
		if (state != null && state.getBundle("ageVerification") != null)
			ageVerification.restoreState(state.getBundle("ageVerification"));
	}

	@Override
	public void handleStatusChange() {
		// adView is null until onCreate has built it after super.onCreate.
		if (adView != null)
			adView.setVisibility(shouldDisplayAd() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Called on the helper thread when the banner is shown where it should not be.
	 */
	public void handleHardChange() {
		// Views may only be changed on the UI thread, hence runOnUiThread.
		runOnUiThread(new Runnable() {
			public void run() {
				adView.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void outerLoadInternalAd() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (adView != null)
					adView.loadUrl(storage.adUrl);
			}
		});
	}

	/**
	 * Shows an interstitial if one is loaded; either way the game then moves on to the desired
	 * status on the UI thread.
	 */
	public void displayInterstitial() {
		runOnUiThread(new Runnable() {
			public void run() {
				// With no interstitial loaded, the status switch happens at once.
				if (interstitialAd == null) {
					switchToDesiredGameStatus();
					return;
				}
				// Status 20 is the blackout while the ad covers the screen.
				BaseGameConstants.gameStatus = 20;
				// Dismissal and failure to show both lead to afterInterstitial, so either way the
				// game moves on from the blackout.
				interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
						afterInterstitial();
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError error) {
						afterInterstitial();
					}
				});
				interstitialAd.show(AppWithAds.this);
			}
		});
	}

	private void afterInterstitial() {
		// The shown ad is dropped so that displayInterstitial cannot show it again; the next one
		// is then requested.
		interstitialAd = null;
		switchToDesiredGameStatus();
		loadInterstitial();
	}

	private void loadInterstitial() {
		// A loaded ad replaces the field, and a failed load clears it, so displayInterstitial then
		// switches status directly.
		InterstitialAd.load(this, INTERSTITIAL_AD_UNIT, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd ad) {
				interstitialAd = ad;
			}

			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				if (BaseGameConstants.SHOW_LOG)
					Log.i(BaseGameConstants.LOG_NAME, "No interstitial: " + error.getMessage());
				interstitialAd = null;
			}
		});
	}

	/**
	 * Asks for the age unless a still-valid answer is stored.
	 */
	public void checkAge() {
		// A valid stored answer skips the question and goes straight on to consent.
		if (!ageVerification.confirmationIsValid())
			ageVerification.checkAge();
		else
			actionAgeVerificationStatus(ageVerification.userIsAdult());
	}

	/**
	 * Children get child-directed ads; then the consent is updated and asked for if required.
	 */
	public void actionAgeVerificationStatus(boolean isAdult) {
		MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
				.setTagForChildDirectedTreatment(isAdult
						? RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE
						: RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
				.build());
		consentInformation = UserMessagingPlatform.getConsentInformation(this);
		// Under-age users are tagged for the consent request as well; success goes on to the form,
		// while failure starts the ads without it.
		consentInformation.requestConsentInfoUpdate(this,
				new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(!isAdult).build(),
				new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
					public void onConsentInfoUpdateSuccess() {
						loadConsentForm(false);
					}
				},
				new ConsentInformation.OnConsentInfoUpdateFailureListener() {
					public void onConsentInfoUpdateFailure(FormError error) {
						initializeAds();
					}
				});
	}

	/**
	 * Shows the consent form when required, or always when the user asked for it.
	 */
	public void loadConsentForm(boolean userInitiated) {
		ConsentForm.OnConsentFormDismissedListener listener = new ConsentForm.OnConsentFormDismissedListener() {
			public void onConsentFormDismissed(FormError error) {
				initializeAds();
			}
		};
		// A user request always shows the privacy options form; otherwise the form appears only
		// when consent requires it. Both paths call initializeAds on dismissal.
		if (userInitiated)
			UserMessagingPlatform.showPrivacyOptionsForm(this, listener);
		else
			UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, listener);
	}

	private void initializeAds() {
		if (!adsInitialized) {
			adsInitialized = true;
			MobileAds.initialize(this);
			loadInterstitial();
		}
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	@Override
	public void showAbout() {
		// Replaces App's plain about message with the AboutDialog list.
		new AboutDialog(this, this).show();
	}
}
