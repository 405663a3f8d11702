/*
 * The abstract activity that runs the game. onCreate builds Storage, reads saved preferences, has
 * the subclass create the constants and the game view, and starts the view's threads. It then
 * either restores the saved state bundle or goes to the intro, and after that runs the EULA hook,
 * sets up Play Services when the package is present, and asks storage for the version and the ad
 * addresses. onPause writes preferences and pauses the game; onDestroy stops the threads before it
 * releases graphics, sounds and helper resources. Game status and the rating counters live in the
 * static BaseGameConstants fields.
 */
package com.qualedex.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.qualedex.framework.Storage;
import com.qualedex.trigomania.R;

/**
 * The game's activity. It reads the preferences, creates the constants and the game view, and
 * drives the hooks that the game overrides through the activity's life.
 */
public abstract class App extends Activity implements DialogInterface.OnClickListener {

	/**
	 * onCreate reads and onPause writes this same preferences file, so both must use one name or
	 * the settings would not come back.
	 */
	private static final String PREFERENCES = "preferences";
	/**
	 * The whole app bundle sits under this single key in the instance state, where onCreate looks
	 * for it.
	 */
	private static final String STATE = "appState";

	/**
	 * Wraps switchToDesiredGameStatus so that it can be handed on wherever a Runnable is expected.
	 */
	public Runnable changeStatus = new Runnable() {
		public void run() {
			switchToDesiredGameStatus();
		}
	};

	public Storage storage;
	private BaseGameView gameView;
	private BaseGraphicsConstants gc;
	private BaseSoundConstants sc;
	private AlertDialog updateDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Storage gets two flags: whether the Play Services package is installed, and whether any
		// activity resolves a plain https view intent, that is, whether a browser exists.
		storage = new Storage(this, packageInstalled("com.google.android.gms"),
				getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://")), 0) != null);
		retrievePreferences(getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE));
		// This must run before createGameView, because the view's constructor passes getGc() and
		// getSc() to its threads, and the frame loop reads gc on every pass.
		createConstants();
		gameView = createGameView();
		// The view becomes the content before its threads start.
		setContentView(gameView);
		gameView.startThreads();

		// A bundle saved by onSaveInstanceState brings the game back; a fresh start goes to the
		// intro.
		if (savedInstanceState != null && savedInstanceState.getBundle(STATE) != null)
			restoreState(savedInstanceState.getBundle(STATE));
		else
			toIntro();

		outerShowEula();
		if (storage.playServicesAvailable)
			initPlayServices();
		storage.getVersion(getRString(R.string.app_name));
		storage.getAdUrls(getRString(R.string.app_name));
	}

	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, and that becomes
	 * false.
	 */
	private boolean packageInstalled(String name) {
		try {
			getPackageManager().getPackageInfo(name, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle(STATE, saveState());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The preferences are written and committed before the game is paused.
		SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		savePreferences(editor);
		editor.commit();
		pauseGame();
		sc.stopSounds();
	}

	@Override
	public void onResume() {
		super.onResume();
		gameView.getSoundThread().onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The threads are interrupted first, with up to two seconds' wait for each, so that the
		// loops are off gc before it is released.
		gameView.stopThreads();
		gc.releaseAll();
		// Clearing the flag records that the samples are gone; BaseSoundThread loads them again
		// whenever it finds it false.
		if (sc.soundsLoaded) {
			sc.releaseAll(true);
			sc.soundsLoaded = false;
		}
		gameView.getHelperThread().releaseAll();
	}

	@Override
	public void onBackPressed() {
		back();
	}

	public void retrievePreferences(SharedPreferences settings) {
		if (settings != null)
			storage.retrievePreferences(settings);
	}

	public void savePreferences(SharedPreferences.Editor settings) {
		storage.storePreferences(settings);
		// The rating counters are static BaseGameConstants fields and are written next to the
		// storage's own values.
		settings.putInt("rateCounter2", BaseGameConstants.rateCounter);
		settings.putBoolean("rateDialogShown2", BaseGameConstants.rateDialogShown);
	}

	public Bundle saveState() {
		Bundle state = new Bundle();
		state.putBundle("gameView", gameView.saveState());
		state.putBundle("storage", storage.saveState());
		return state;
	}

	/**
	 * A null state, or one without a part, leaves that part as it is.
	 */
	public void restoreState(Bundle state) {
		if (state == null)
			return;
		// Storage is restored before the game view.
		if (state.getBundle("storage") != null)
			storage.restoreState(state.getBundle("storage"));
		if (state.getBundle("gameView") != null)
			gameView.restoreState(state.getBundle("gameView"));
	}

	/**
	 * Must set gc and sc through setGc and setSc, because createGameView runs next and reads them.
	 */
	public abstract void createConstants();

	public abstract BaseGameView createGameView();

	public abstract void switchToDesiredGameStatus();

	public abstract void toIntro();

	public abstract void pauseGame();

	public abstract void initPlayServices();

	public abstract void outerShowEula();

	public abstract void showRateDialog();

	/**
	 * Empty here; AppWithAds overrides it to show or hide its banner.
	 */
	public void handleStatusChange() {
	}

	public void outerLoadInternalAd() {
	}

	public BaseGameView getGameView() {
		return gameView;
	}

	public BaseGraphicsConstants getGc() {
		return gc;
	}

	public void setGc(BaseGraphicsConstants gc) {
		this.gc = gc;
	}

	public BaseSoundConstants getSc() {
		return sc;
	}

	public void setSc(BaseSoundConstants sc) {
		this.sc = sc;
	}

	public String getRString(int id) {
		return getResources().getString(id);
	}

	public boolean getBrowserAvailable() {
		return storage.browserAvailable;
	}

	/**
	 * Opens the address in a browser; without one nothing happens.
	 */
	protected void openUrl(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
		}
	}

	public void showMoreGames() {
		openUrl(storage.publisher);
	}

	/**
	 * From the intro the game ends; from any other screen it goes back to the intro.
	 */
	public void back() {
		// Status 2 is the intro, so back there ends the activity.
		if (BaseGameConstants.gameStatus == 2)
			finish();
		else
			toIntro();
	}

	public void showAbout() {
		innerShowAbout();
	}

	public void innerShowAbout() {
		// The version stays empty if the lookup fails; with version name 1.0 the message is
		// aboutText followed by 1.0.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		showInfo(getRString(R.string.about), getRString(R.string.aboutText) + version);
	}

	public void showinDevelopment() {
		showInfo(getRString(R.string.app_name), getRString(R.string.inDevelopment));
	}

	public void showEula() {
		showInfo(getRString(R.string.eulaTitle), getRString(R.string.eulaText));
	}

	private void showInfo(String title, String message) {
		// The info dialogs share this activity as click listener, and onClick ignores every dialog
		// except the update dialog.
		if (!isFinishing())
			new AlertDialog.Builder(this).setTitle(title).setMessage(message)
					.setPositiveButton("O.K.", this).show();
	}

	public void showUpdateDialog() {
		if (!isFinishing())
			updateDialog = new AlertDialog.Builder(this).setTitle(R.string.updateTitle)
					.setMessage(R.string.updateText)
					.setPositiveButton(R.string.updateButton, this).show();
	}

	/**
	 * The update dialog's button opens the store page with Play Services, else the download.
	 */
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		if (dialog == updateDialog && whichButton == DialogInterface.BUTTON_POSITIVE)
			openUrl(storage.playServicesAvailable ? "market://details?id=" + getPackageName() : storage.downloadUrl);
	}
}
