/*
 * Drives the game's screen states through static fields shared in GameConstants. Each transition
 * method sets gameStatus, resets the game thread's clock and calls handleStatusChange. When an
 * interstitial ad comes first, toIntro and setPlayerName instead store the next state in
 * desiredGameStatus and call displayInterstitial, and switchToDesiredGameStatus moves to that
 * state when it is called. Settings and progress round-trip through saveState/restoreState bundles
 * and through SharedPreferences. Each game mode has its own highscore table, kept in a private
 * file; after a game, the name-entry dialog hands the name to setPlayerName, which stores the
 * score in the table of the current mode.
 */
package com.qualedex.trigomania;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualedex.framework.Highscore;
import com.qualedex.framework.PointHighscore;
import com.qualedex.framework.TimeHighscore;
import com.qualedex.gameWithAds.AppWithAds;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Implements OnEditorActionListener so that the Enter key in the name field reaches
 * onEditorAction.
 */
public class Trigo extends AppWithAds implements TextView.OnEditorActionListener {

	/**
	 * onClick compares incoming dialogs against this one to tell name entry apart from dialogs
	 * that the superclass handles.
	 */
	public Dialog textEntryDialog;
	private EditText textEntryLine;
	/**
	 * Set by the first toLevelSelect call and persisted in preferences, so the long instructions
	 * appear once across runs.
	 */
	private boolean instructionsShown;
	/**
	 * restoreState reopens the name dialog when this was saved as false.
	 */
	public boolean nameEntered;
	public String playerName;
	/**
	 * Points to one of the three tables, chosen by setHighscore from gameMode; setPlayerName
	 * writes scores into it.
	 */
	public Highscore highscore;

	private boolean shouldDisplayInterstitial;

	private PointHighscore challenge_highscore, classic_highscore;
	private TimeHighscore time_highscore;
	/**
	 * Filled asynchronously by the review-flow request; it stays null until that completes or if
	 * it fails, and showRateDialog then does nothing.
	 */
	private ReviewInfo reviewInfo;
	private ReviewManager manager;
	
	@Override
	public GameView getGameView() {
		return (GameView)super.getGameView();
	}

	@Override
	public void switchToDesiredGameStatus() {
		// Acts only when the desired state differs from the current one, so repeated calls after a
		// switch do nothing.
		if (GameConstants.desiredGameStatus!=GameConstants.gameStatus){
			if (GameConstants.desiredGameStatus == GameConstants.IN_AFTER_GAME2){
				toAfterGame2();
			} else
			if (GameConstants.desiredGameStatus == GameConstants.IN_AFTER_GAME1){
				// For example, setPlayerName sets the desired state to IN_AFTER_GAME2; this method
				// then calls toAfterGame2, and the copy below makes both fields equal.
				toAfterGame1();
			} else
			if (GameConstants.desiredGameStatus == 2){
				innerToIntro();
			} else if (GameConstants.desiredGameStatus == 3){
				// Starts a fresh game (restored is false) in the stored gameMode.
				toGame(GameConstants.gameMode, false);
			} else innerToIntro();
			// Read after the transition, so this copies the state that the transition just set.
			GameConstants.desiredGameStatus = GameConstants.gameStatus;
		}
	}	
	
	@Override
	public GraphicsConstants getGc() {
		return (GraphicsConstants)super.getGc();
	}
	
	@Override
	public SoundConstants getSc() {
		return (SoundConstants)super.getSc();
	}	

	@Override
	public void restoreState(Bundle savedState) {
		// The superclass state is nested under "super", matching saveState.
		super.restoreState(savedState.getBundle("super"));

		// A missing status defaults to 2, which leads to the intro path below.
		GameConstants.gameStatus = savedState.getInt("gameStatus", 2);
		
		GameConstants.gameMode = savedState.getInt("gameMode", GameConstants.DEFAULT_GAME_MODE);
		GameConstants.CHALLENGE_LEVEL = savedState.getInt("tournamentLevel", 0);
		GameConstants.CLASSIC_LEVEL = savedState.getInt("contLevel", 0);
		GameConstants.TIME_LEVEL = savedState.getInt("timeLevel", 0);
		GameConstants.LAST_LEVEL = savedState.getInt("lastLevel", 0);
		GameConstants.LAST_MODE = savedState.getInt("lastMode", GameConstants.DEFAULT_GAME_MODE);
		
		GameConstants.skin = savedState.getInt("skin", 0);
		instructionsShown = savedState.getBoolean("instructionsShown", false);
		playerName = savedState.getString("playerName");
		GameConstants.playMusic = savedState.getBoolean("playMusic", true);
		GameConstants.playSFX = savedState.getBoolean("playSFX", true);
		GameConstants.rateCounter = savedState.getInt("rateCounter2", 0);
		GameConstants.rateDialogShown = savedState.getBoolean("rateDialogShown", false);
		
		// The tables are dereferenced here, so createConstants must already have built them.
		challenge_highscore.restoreState(savedState.getBundle("ch_highscore"));
		time_highscore.restoreState(savedState.getBundle("tm_highscore"));
		classic_highscore.restoreState(savedState.getBundle("cl_highscore"));
		// Runs after gameMode is restored, so highscore points to that mode's table.
		setHighscore();
		
		getGc().story.restoreState(savedState.getBundle("story"));

		Log.i(GameConstants.LOG_NAME, "Restore State - Game Status: " + String.valueOf(GameConstants.gameStatus));

		// Defaults to true, so the name dialog reopens only when false was explicitly saved.
		nameEntered = savedState.getBoolean("nameEntered", true);
		
		if (GameConstants.gameStatus == GameConstants.IN_AFTER_GAME1) {
			toAfterGame1();
		} else if (GameConstants.gameStatus == GameConstants.IN_AFTER_GAME2) {
			if (!nameEntered)
				showTextEntryDialog(playerName, getGameView().game.getScore());
			toAfterGame2();
		} else if (GameConstants.gameStatus == 3) {
			// Only sets the status and resets the clock; the game view's existing game is resumed
			// rather than restarted.
			toGameAfterRestore();
		} else if (GameConstants.gameStatus == 2) {
			// Here gameStatus is not 3, so toIntro skips the interstitial and goes straight to
			// innerToIntro; the final else does the same for an unknown status.
			toIntro();
		} else toIntro();

	}
	
	@Override
	public Bundle saveState() {
		Bundle savedState = new Bundle();
		// Every key written here must match the key read in restoreState, or that value falls back
		// to its default on restore.
		savedState.putBundle("super", super.saveState());

		savedState.putInt("gameStatus", GameConstants.gameStatus);
		
		savedState.putInt("gameMode", GameConstants.gameMode);
		savedState.putInt("tournamentLevel", GameConstants.CHALLENGE_LEVEL);
		savedState.putInt("contLevel", GameConstants.CLASSIC_LEVEL);
		savedState.putInt("timeLevel", GameConstants.TIME_LEVEL);
		savedState.putInt("lastLevel", GameConstants.LAST_LEVEL);
		savedState.putInt("lastMode", GameConstants.LAST_MODE);
		
		savedState.putInt("skin", GameConstants.skin);
		savedState.putBoolean("instructionsShown", instructionsShown);
		savedState.putString("playerName", playerName);
		savedState.putBoolean("playMusic", GameConstants.playMusic);
		savedState.putBoolean("playSFX", GameConstants.playSFX);
		savedState.putInt("rateCounter2", GameConstants.rateCounter);
		savedState.putBoolean("rateDialogShown", GameConstants.rateDialogShown);

		Log.i(GameConstants.LOG_NAME, "saveState() - Game Status: " + String.valueOf(GameConstants.gameStatus));
		
		savedState.putBundle("ch_highscore", challenge_highscore.saveState());
		savedState.putBundle("tm_highscore", time_highscore.saveState());
		savedState.putBundle("cl_highscore", classic_highscore.saveState());

		savedState.putBoolean("nameEntered", nameEntered);
		
		savedState.putBundle("story", getGc().story.saveState());

		return savedState;
	}

	private synchronized void stopSounds() {
		getSc().stopSounds();
	}

	@Override
	public boolean shouldDisplayAd() {
		// Ads are shown only in status 2, the state that innerToIntro sets.
		return (GameConstants.gameStatus == 2);
	}

	@Override
	public GameView createGameView() {
		return new GameView(this, this);
	}

	public synchronized void toAfterGame1() {
		GameConstants.gameStatus = GameConstants.IN_AFTER_GAME1;

		getGameView().getGameThread().resetTime();
		handleStatusChange();
	}

	public synchronized void toAfterGame2() {
		GameConstants.gameStatus = GameConstants.IN_AFTER_GAME2;

		getGameView().getGameThread().resetTime();
		handleStatusChange();
	}

	public synchronized void toLevelSelect() {
		// the long instruction text is shown only the first time
		if (!instructionsShown) {
			// 1 selects the long instruction text and 0 selects none.
			getGc().story.displayText = 1;
			instructionsShown = true;
		} else {
			getGc().story.displayText = 0;
		}
		GameConstants.gameStatus = GameConstants.IN_LEVEL_SELECT;

		getGameView().getGameThread().resetTime();
		handleStatusChange();

		if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "toLevelSelect executed");
	}

	@Override
	public synchronized void toIntro() {
		// Evaluated before anything changes the status: leaving status 3, the state toGame sets
		// for a new game, triggers an interstitial.
		shouldDisplayInterstitial = (GameConstants.gameStatus == 3);
		stopSounds();
		if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "Sounds stopped");

		if (shouldDisplayInterstitial)
		{
			// The intro is deferred; switchToDesiredGameStatus performs it once it is called after
			// the ad.
			GameConstants.desiredGameStatus = 2;

			displayInterstitial();

		}
		else
		{
			innerToIntro();
		}
	}

	public synchronized void innerToIntro() {
		stopSounds();
		getGc().story.displayText = 0;
		// Clears text left from earlier screens so that the intro starts blank.
		getGc().clearParchmentText();
		getSc().playMusic[0] = true;
		GameConstants.gameStatus = 2;
		getGameView().getGameThread().resetTime();
		getGameView().getGameThread().initIntro();

		//Do not show this dialog by default. Wait until the rate counter exceeds 10 ... then show it.
		if (GameConstants.rateCounter>10 && !GameConstants.rateDialogShown) {
			// The flag is set before the call, so the rate dialog is attempted only once even when
			// showRateDialog shows nothing; for example, a counter of 11 triggers it once.
			GameConstants.rateDialogShown = true;
			showRateDialog();
		}
		handleStatusChange();
	}

	public synchronized void toGame(int gameMode, boolean restored) {
		// Reset so that the new game can display its highscore again.
		GameConstants.highscoreDisplayed = false;
		stopSounds();
		getGc().story.displayText = 0;
		
		// A tutorial, or a game that is not being restored, plays at status 3; a restored game
		// outside the tutorial goes straight to IN_AFTER_GAME2, and its existing score is marked
		// as saved.
		if (GameConstants.inTutorial() || !restored){
			GameConstants.gameStatus = 3;
		} else {
			GameConstants.gameStatus = GameConstants.IN_AFTER_GAME2;
			if (getGameView().game!=null)
				getGameView().game.scoreSaved = true;
		}

		getGameView().getGameThread().resetTime();
		// startGame must leave game non-null, because the next line dereferences it.
		getGameView().startGame(gameMode, restored);
		if (getGameView().game.isGameOver())
			getGc().story.displayText = Story.HIGHSCORE_TEXT;

		// Only a hint; the VM may ignore it.
		System.gc();
		handleStatusChange();
	}

	public synchronized void toGameAfterRestore() {
		stopSounds();
		GameConstants.gameStatus = 3;
		getGameView().getGameThread().resetTime();
		handleStatusChange();
	}

	@Override
	public void retrievePreferences(SharedPreferences settings) {
		super.retrievePreferences(settings);

		// With null settings, defaults are applied, but the level fields keep whatever values they
		// already hold.
		if (settings != null) {
			instructionsShown = settings.getBoolean("instructionsShown", false);
			playerName = settings.getString("playerName", getRString(R.string.stranger));
			GameConstants.playMusic = settings.getBoolean("playMusic", true);
			GameConstants.playSFX = settings.getBoolean("playSFX", true);
			GameConstants.rateCounter = settings.getInt("rateCounter2", 0);
			// Read under the key "rateDialogShown2", while the state bundle uses
			// "rateDialogShown".
			GameConstants.rateDialogShown = settings.getBoolean("rateDialogShown2", false);
			// The skin defaults to 1 here but to 0 in restoreState.
			GameConstants.skin = settings.getInt("skin", 1);
			GameConstants.gameMode = settings.getInt("gameMode", GameConstants.DEFAULT_GAME_MODE);
			GameConstants.CHALLENGE_LEVEL = settings.getInt("tournamentLevel", 0);
			GameConstants.CLASSIC_LEVEL = settings.getInt("contLevel", 0);
			GameConstants.TIME_LEVEL = settings.getInt("timeLevel", 0);
			GameConstants.LAST_LEVEL = settings.getInt("lastLevel", 0);
			GameConstants.LAST_MODE = settings.getInt("lastMode", GameConstants.DEFAULT_GAME_MODE);
		} else {
			instructionsShown = false;
			playerName = getRString(R.string.stranger);
			GameConstants.playMusic = true;
			GameConstants.playSFX = true;
			GameConstants.rateCounter = 0;
			GameConstants.rateDialogShown = false;
			GameConstants.skin = 1;
			GameConstants.gameMode = GameConstants.DEFAULT_GAME_MODE;
		}
		Log.i(GameConstants.LOG_NAME, "Retrieved Preferences");
	}

	@Override
	public void createConstants() {
		// Order matters: the highscore tables must exist before loadHighscores fills them, and
		// restoreState later relies on all three objects.
		setSc(new SoundConstants());
		getSc().init(this);
		Log.i(GameConstants.LOG_NAME, "SoundConstants Initiated");

		setGc(new GraphicsConstants());
		int orientation = this.getResources().getConfiguration().orientation;
		// Passes true when the current configuration is portrait.
		getGc().init(this, orientation == Configuration.ORIENTATION_PORTRAIT);
		Log.i(GameConstants.LOG_NAME,"GraphicsConstants Initiated");

		// Each table is built empty at the configured capacity, and loadHighscores then fills it
		// from file.
		challenge_highscore = new PointHighscore(4, GameConstants.NUMBER_OF_HIGHSCORES);
		classic_highscore = new PointHighscore(4, GameConstants.NUMBER_OF_HIGHSCORES);
		time_highscore = new TimeHighscore(4, GameConstants.NUMBER_OF_HIGHSCORES);
		loadHighscores();
		Log.i(GameConstants.LOG_NAME,"Highscores loaded");
	}

	@Override
	public void outerShowEula() {
		checkAge();
		// The EULA is shown only when getBrowserAvailable() returns false.
		if (!getBrowserAvailable())
			showEula();
	}
	
	@Override
	public void initPlayServices() {
		initialitzeRateDialog();
	}	
	
	private void initialitzeRateDialog(){
		// The request completes asynchronously, so the listener may set reviewInfo after this
		// method has returned.
		ReviewManager manager = ReviewManagerFactory.create(this);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				// We can get the ReviewInfo object
				reviewInfo = task.getResult();
			} else {
				// There was some problem, no review info available.
				reviewInfo=null;
			}
		});		
		this.manager=manager;
	}
	
	@Override
	public void showRateDialog()
	{
		// All of the following must hold: the activity is not finishing, a browser is available,
		// and both review objects exist; otherwise nothing is shown and nothing else is tried.
		if (!isFinishing())
		{
			if (getBrowserAvailable())
			{
				if ((manager!=null)&&(reviewInfo!=null))
				{
					Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
					flow.addOnCompleteListener(task -> {
						// Nothing to do once the flow has finished.
					});
				}
			}
		}
	}	
	
	/**
	 * Scans the whole inserted text. Any character below 0x21, such as a space or a control
	 * character, drops the entire insertion by returning "", while null keeps the input unchanged;
	 * pasting "A B" inserts nothing, but "AB" passes.
	 */
	public class AndroidCanInputFilter implements InputFilter{

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			int hasNewLine = 0;
			int allOk = 1;
			for (int stride=0; stride<source.length(); stride++){
				if (source.charAt(stride)=='\n')
					hasNewLine=1;
				if (source.charAt(stride)<0x21)
					allOk=0;
			}
			// a newline confirms the entered name
			if (hasNewLine==1)
			{
				// Takes the same path as the OK button, so the name is stored through
				// setPlayerName before the dialog closes.
				onClick(textEntryDialog, DialogInterface.BUTTON_POSITIVE);
				textEntryDialog.dismiss();
				return null;
			}
			
			return (allOk==0)?"":null;
		}
	}	
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// Only the OK button of the name dialog is handled here; every other dialog or button goes
		// to the superclass.
		if (whichButton == DialogInterface.BUTTON_POSITIVE) {
			if (dialog == textEntryDialog){
				setPlayerName(textEntryLine.getText().toString());
			} else {
				super.onClick(dialog, whichButton);
			}
		} else {
			super.onClick(dialog, whichButton);
		} 
	}
	
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    	// A null event, as sent for some keyboard actions, is not handled and returns false.
    	if (event != null) {
    		if (event.getAction() == KeyEvent.ACTION_DOWN) {
    			// Only the key-down event is handled, so one press stores the name once.
    			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
    				if(GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME,"Editor Text Entry - Enter key pressed");
    				setPlayerName(textEntryLine.getText().toString());
    				// The dialog cannot be cancelled, so closing it here is one of the ways it
    				// ends.
    				textEntryDialog.dismiss();
    				return true;
    			}
    		}
    	}
    	return false;
    }	

	public void showTextEntryDialog(String defaultName, long myTime) {
		// A new field is built on each call, and the textEntryLine field is replaced with it.
		textEntryLine = new EditText(this);
		// The character filter runs before the length limit.
		InputFilter[] filters = {new AndroidCanInputFilter(),
				new InputFilter.LengthFilter(GameConstants.MAX_HIGHSCORE_NAME_LENGTH)};
		textEntryLine.setFilters(filters);
		textEntryLine.setMaxLines(1);
		textEntryLine.setIncludeFontPadding(true);
		textEntryLine.setFocusable(true);
		textEntryLine.setClickable(true);
		textEntryLine.setText(defaultName);
		textEntryLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		textEntryLine.setPadding(getGc().padding, getGc().padding, getGc().padding, getGc().padding);
		textEntryLine.setGravity(Gravity.LEFT);
		textEntryLine.setOnEditorActionListener(this);
		textEntryLine.setSelectAllOnFocus(true);
		// The title shows the score passed in; with setCancelable(false), only OK, Enter or a
		// typed newline can close the dialog.
		textEntryDialog = new AlertDialog.Builder(this)
				.setTitle(getGc().story.pointsToString(myTime) + "! " + getRString(R.string.greatTime))
				.setPositiveButton("O.K.", this)
				.setCancelable(false)
				.setMessage(getRString(R.string.enterYourName))
				.setView(textEntryLine).create();

		// Avoids showing a window on an activity that is finishing; requestFocus still runs.
		if (!isFinishing())
			textEntryDialog.show();
		textEntryLine.requestFocus();
	}

	public synchronized void setHighscore(){
		// If gameMode matches none of the three modes, highscore keeps its previous table.
		if (GameConstants.gameMode == GameConstants.CHALLENGE_MODE)
			highscore=challenge_highscore;
		else if (GameConstants.gameMode == GameConstants.CLASSIC_MODE)
			highscore=classic_highscore;
		else if (GameConstants.gameMode == GameConstants.TIME_MODE)
			highscore=time_highscore;
	}

	public void setPlayerName(String myName) {
		playerName = myName;
		if (GameConstants.SHOW_LOG) {
			Log.i(GameConstants.LOG_NAME,"Storing Highscore for " + myName 
					+ " - Level=" +String.valueOf(getGameView().game.getInitialLevel())
					+ " - Score " + String.valueOf(getGameView().game.getScore()));
		}
		// Requires a non-null highscore table and game; the score is filed under the game's
		// initial level.
		highscore.storeScore(getGameView().game.getInitialLevel(),
				getGameView().game.getScore(), myName);
		nameEntered = true;
		// Only the current mode's file is written.
		saveHighscores();
		//go to the second after-game status once the interstitial is done
		GameConstants.desiredGameStatus=GameConstants.IN_AFTER_GAME2;
		displayInterstitial();
	}

	/**
	 * Writes the current mode's table as a single string into that mode's private file; any
	 * exception makes the method return false.
	 */
	public boolean saveHighscores() {
		boolean retVal = false;
		try {
			String fileName="";
			if (GameConstants.gameMode == GameConstants.CHALLENGE_MODE)
				fileName="trigo_challenge_highscores.txt";
			else if (GameConstants.gameMode == GameConstants.CLASSIC_MODE)
				fileName="trigo_classic_highscores.txt";
			else if (GameConstants.gameMode == GameConstants.TIME_MODE)
				fileName="trigo_time_highscores.txt";

			// loadHighscores reads from file-name constants in GameConstants, so these literal
			// names must refer to the same files for scores to reload.
			FileOutputStream os = openFileOutput(fileName, Context.MODE_PRIVATE);
			OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
			
			if (GameConstants.gameMode == GameConstants.CHALLENGE_MODE)
				writer.write(challenge_highscore.toString());
			else if (GameConstants.gameMode == GameConstants.CLASSIC_MODE)
				writer.write(classic_highscore.toString());
			else if (GameConstants.gameMode == GameConstants.TIME_MODE)
				writer.write(time_highscore.toString());
			// The writer is closed first so that its buffered text reaches the stream.
			writer.close();
			os.close();
			retVal = true;
		} catch (Exception e) {
		}
		return retVal;
	}

	public boolean loadHighscores() {
		boolean retVal = false;
		// Every mode's table is read, because saveHighscores writes the current mode's file whole
		// and a table left at its defaults would wipe that mode's earlier scores.
		String[] fileNames = {GameConstants.TIME_HIGHSCORE_FILE, GameConstants.CHALLENGE_HIGHSCORE_FILE, GameConstants.CLASSIC_HIGHSCORE_FILE};
		Highscore[] tables = {time_highscore, challenge_highscore, classic_highscore};
		// Index 0 is the time table, 1 the challenge table and 2 the classic table, in the order
		// of both arrays above.
		for (int mode = 0; mode < 3; mode++) {
		try {
			// A missing file, as on first run, lands in the catch, leaving the table as
			// constructed.
			FileInputStream is = openFileInput(fileNames[mode]);
			InputStreamReader insp = new InputStreamReader(is, "UTF-8");
			// Only the first line is read; an empty file passes null to fromString.
			final String string = new BufferedReader(insp).readLine();
			
			tables[mode].fromString(string);
			
			insp.close();
			is.close();
			// The result tells whether the current mode's table was read.
			if (mode == GameConstants.gameMode)
				retVal = true;
		} catch (Exception e) {
		}
		}
		return retVal;
	}

	@Override
	public void savePreferences(SharedPreferences.Editor settings) {
		// Writes the keys that retrievePreferences reads.
		super.savePreferences(settings);
		settings.putBoolean("instructionsShown", instructionsShown);
		settings.putBoolean("playMusic", GameConstants.playMusic);
		settings.putBoolean("playSFX", GameConstants.playSFX);
		settings.putInt("skin", GameConstants.skin);
		settings.putInt("gameMode", GameConstants.gameMode);
		settings.putString("playerName", playerName);
		settings.putInt("tournamentLevel", GameConstants.CHALLENGE_LEVEL);
		settings.putInt("contLevel", GameConstants.CLASSIC_LEVEL);
		settings.putInt("timeLevel", GameConstants.TIME_LEVEL);
		settings.putInt("lastLevel", GameConstants.LAST_LEVEL);
		settings.putInt("lastMode", GameConstants.LAST_MODE);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getGameView().game!=null)
			getGameView().game.onResume();
		// Returning to a running game in status 3 pauses it automatically, unless it is already
		// paused or button set 1 is active.
		if ((getGameView().game!=null)
				&&!GameConstants.buttonSet1Active()
				&& (!getGameView().game.isPaused)
				&&(GameConstants.gameStatus==3))
			getGameView().game.pause();
	}
	
	@Override
	protected synchronized void onDestroy() {
		super.onDestroy();
		// Cleared after the superclass has finished its own teardown.
		this.changeStatus = null;
		
		Log.i(GameConstants.LOG_NAME, "****************************");
		Log.i(GameConstants.LOG_NAME, "*** TRIGOMANIA DESTROYED ***");
		Log.i(GameConstants.LOG_NAME, "****************************");
	}	

	/**
	 * Levels 3, 2 and 1 have their own strings; any other value, including negative values, maps
	 * to level0.
	 */
	public String levelString(int level) {
		if (level==3) {
			return getRString(R.string.level3);
		} else if (level==2) {
			return getRString(R.string.level2);
		} else if (level==1) {
			return getRString(R.string.level1);
		} else return getRString(R.string.level0);
	}
	
	@Override
	public void pauseGame() {
		// Pauses in status 3 or in the tutorial, with the same button-set and not-already-paused
		// checks as onResume.
		if (((GameConstants.gameStatus==3)||(GameConstants.gameStatus==GameConstants.IN_TUTORIAL))
				&& !GameConstants.buttonSet1Active()
				&& (getGameView().game!=null)
				&& (!getGameView().game.isPaused))
			getGameView().game.pause();		
	}
}
