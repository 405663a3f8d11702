package com.qualedex.framework;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;

import com.qualedex.game.App;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * Holds version and ad data fetched from the server on background threads, and saves it to
 * SharedPreferences.
 */
public class Storage {
	
	public boolean playServicesAvailable;						/* Play Services flag									*/
	public boolean browserAvailable;							/* Browser flag											*/
	/**
	 * Server-reported version code. It stays -1 until known, which never exceeds an installed
	 * versionCode, so no update dialog appears.
	 */
	public int version;											/* Latest game version									*/
	/**
	 * Exclusive upper bound for the random ad sequence number sent in getAdUrls.
	 */
	public int adSplit;											/* Highest sequence number for ad urls					*/
	public String publisher;									/* Link to publisher page								*/
	public String adUrl;										/* Internal ad url										*/
	public String targetUrl;									/* Target url											*/
	public String downloadUrl;									/* Download url											*/
	
	private static final String HOME_URL = "https://www.gamestudio.example";
	private static final String DEFAULT_PUBLISHER 		= "https://play.google.com/store/apps/dev?id=DEVELOPER_ID_PLACEHOLDER";
	private static final String DEFAULT_PUBLISHER_TV 	= "https://play.google.com/store/apps/details?id=APP_ID_PLACEHOLDER";
	private static final String DEFAULT_TARGET_URL 		= "https://play.google.com/store/apps/dev?id=DEVELOPER_ID_PLACEHOLDER";
	private static final String DEFAULT_TARGET_URL_TV	= "https://play.google.com/store/apps/details?id=APP_ID_PLACEHOLDER";
	private static final String DEFAULT_AD_URL 			= "https://www.gamestudio.example/generalad/";
	private static final String DEFAULT_NO_PLAY_AD_URL 	= "https://www.gamestudio.example/gameofthedayad/";
	private static final String DEFAULT_DOWNLOAD_URL 	= "https://www.gamestudio.example/gameofthedayad/game.apk";
	
	/**
	 * Request arrays are given this size. Only the first varCount entries are sent.
	 */
	private int maxVariables = 30;								/* Maximum number of variables per send					*/
	private int varCount1;										/* Variable count (START)								*/
	private int varCount2;										/* Variable count (AD URLs)								*/
	private int varCount3;										/* Variable count (STORE LEVEL)							*/

	private String[] varName1;									/* Array with variable names (START)					*/
	private String[] varContent1;								/* Array with variable contents	(START)					*/
	private String[] varName2;									/* Array with variable names (AD URLs)					*/
	private String[] varContent2;								/* Array with variable contents	(AD URLs)				*/
	private String[] varName3;									/* Array with variable names (STORE LEVEL)				*/
	private String[] varContent3;								/* Array with variable contents	(STORE LEVEL)			*/

	private App app;																							/* Outer class			*/
	
	/**
	 * Runs one server request off the UI thread. The flags choose what happens after the reply.
	 */
	public class StorageThread extends Thread {
		
		private String[] varName;							/* Array with variable names							*/
		private String[] varContent;						/* Array with variable contents							*/
		private int varCount;								/* Variable count										*/

		public boolean getVersion = false;					/* Flag for start										*/
		public boolean getAdURLs = false;					/* Flag for ad URLs										*/
		public boolean storeLevel = false;					/* Flag for solved level								*/

		StorageThread(String[] varName, String[] varContent, int varCount) {
			this.varName = varName;
			this.varContent = varContent;
			this.varCount = varCount;
		} // end of StorageThread
		
		public void run() {
			// With no flag set, run does nothing.
			if (getVersion || getAdURLs || storeLevel) {
				connect(varName, varContent, varCount);
				// Ad URLs take precedence when both flags are set.
				if (getAdURLs) {
					Log.i("GAMESTUDIO", "Sequence=" + varContent[2]);
					Log.i("GAMESTUDIO", "adUrl=" + adUrl);
					// Load internal ad
					app.outerLoadInternalAd();
				} else if (getVersion) {
					try {
						PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
						Log.i("GAMESTUDIO", "versionCode=" + String.valueOf(pi.versionCode) + " / StorageVersion=" + String.valueOf(version));
						// version was just updated by connect on this thread. A higher server
						// value means a newer release.
						if (pi.versionCode<version) { // New version available
							// Posted to the game view so the dialog is shown on the UI thread.
							app.getGameView().post(new ShowUpdateDialog());
						}
					} catch(Exception e) {
					}
				}
			}
		} // end of run()

	} // end of StorageThread

	/**
	 * Initialization.
	 * 
	 * @param app					outer class
	 * @param playServicesAvailable	Play Services flag
	 * @param browserAvailable		internet browser flag
	 */
	public Storage(App app, boolean playServicesAvailable, boolean browserAvailable) {
		this.app = app;
		// -1 means no server version is known yet.
		this.version = -1;
		this.adSplit = 0;
		this.playServicesAvailable = playServicesAvailable;
		this.browserAvailable = browserAvailable;
		varCount1 = 0;
		varCount2 = 0;
		varCount3 = 0;
	} // end of Storage()

	/**
	 * Returns the default publisher url.
	 * 
	 * @return default publisher url
	 */
	public String getDefaultPublisher() {
		// Play Services with a browser gives the developer page, without a browser the app details
		// page, and without Play Services the home page.
		if (playServicesAvailable) {
			if (browserAvailable) {
				return DEFAULT_PUBLISHER;
			} else {
				return DEFAULT_PUBLISHER_TV;
			}
		} else {
			return HOME_URL;
		}
	} // end of getDefaultPublisher()
	
	/**
	 * Returns the default target url.
	 * 
	 * @return default target url
	 */
	public String getDefaultTargetURL() {
		if (playServicesAvailable) {
			if (browserAvailable) {
				return DEFAULT_TARGET_URL;
			} else {
				return DEFAULT_TARGET_URL_TV;
			}
		} else {
			return DEFAULT_DOWNLOAD_URL;
		}
	} // end of getDefaultTargetURL
	
	/**
	 * Returns the default ad url.
	 * 
	 * @return default ad url
	 */
	public String getDefaultAdURL() {
		if (playServicesAvailable) {
			return DEFAULT_AD_URL;
		} else {
			return DEFAULT_NO_PLAY_AD_URL;
		}
	} // end of getDefaultAdURL
	
	/**
	 * Restore the Storage object's state.
	 * 
	 * @param inState								bundle that needs to be restored
	 */
	public void restoreState(Bundle inState) {
		// A null bundle clears both flags.
		if (inState != null) {
			playServicesAvailable 	= inState.getBoolean("playServicesAvailable", false);
			browserAvailable 		= inState.getBoolean("browserAvailable", false);
		} else {
			playServicesAvailable 	= false;
			browserAvailable 		= false;
		}
	} // end of restoreState()

	/**
	 * Save the Storage object's state.
	 * 
	 * @return bundle where to store properties
	 */
	public Bundle saveState() {
		
		// Save flags
        Bundle outState = new Bundle();
        outState.putBoolean("playServicesAvailable", playServicesAvailable);
        outState.putBoolean("browserAvailable", browserAvailable);

        return outState;

	} // end of saveState()
	
	/**
	 * Restore the values from the preferences object.
	 * 
	 * @param settings		SharedPreferences object
	 */
	public void retrievePreferences(SharedPreferences settings)  {
		// These defaults depend on playServicesAvailable and browserAvailable, so those must be
		// set first.
		version 	= settings.getInt("VERSION", -1);
		adSplit 	= settings.getInt("ADSPLIT", 0);
		publisher	= settings.getString("PUBLISHER", getDefaultPublisher());
		adUrl 		= settings.getString("adUrl", getDefaultAdURL());
		targetUrl	= settings.getString("targetUrl", getDefaultTargetURL());
		downloadUrl	= settings.getString("downloadUrl", DEFAULT_DOWNLOAD_URL);
	} // end of retrievePreferences()

	/**
	 * Store the values in the preferences editor.
	 * 
	 * @param editor		Editor object
	 */
	public void storePreferences(SharedPreferences.Editor editor)  {
		editor.putInt("VERSION", version);
		editor.putInt("ADSPLIT", adSplit);
		editor.putString("PUBLISHER", publisher);
		editor.putString("adUrl", adUrl);
		editor.putString("targetUrl", targetUrl);
		editor.putString("downloadUrl", downloadUrl);
	} // end of storePreferences()

	/**
	 * Checks the app version.
	 * 
	 * @param game						game name
	 */
	public void getVersion(String game) {

		Log.i("GAMESTUDIO", "Checking for version updates");

		// Request current game version from server

		this.varCount1 = 4;

		// New arrays are made on each call, so a thread still running from an earlier call keeps
		// its own.
		varName1 = new String[maxVariables];
		varContent1 = new String[maxVariables];

		varName1[0] = "f_request";
		varContent1[0] = "get_version";

		varName1[1] = "f_game";
		varContent1[1] = game;

		varName1[2] = "f_browseravailable";
		varContent1[2] = String.valueOf(browserAvailable);

		varName1[3] = "f_playservicesavailable";
		varContent1[3] = String.valueOf(playServicesAvailable);

		StorageThread thread = new StorageThread(varName1, varContent1, varCount1);
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.getVersion = true;
		thread.start();

	} // end of getVersion()

	/**
	 * Gets the ad and target url.
	 * 
	 * @param game						game name
	 */
	public void getAdUrls(String game) {

		Log.i("GAMESTUDIO", "Get the internal ad url");

		// Request ad urls from server

		this.varCount2 = 3;

		varName2 = new String[maxVariables];
		varContent2 = new String[maxVariables];

		varName2[0] = "f_request";
		varContent2[0] = "get_internal_ad";

		varName2[1] = "f_game";
		varContent2[1] = game;

		varName2[2] = "f_sequence";
		// Math.floor returns a double, so the value is sent as e.g. "2.0". With adSplit 4 it is
		// one of "0.0" to "3.0"; with adSplit 0 it is always "0.0".
		varContent2[2] = String.valueOf(Math.floor(Math.random() * Math.floor(adSplit)));

		StorageThread thread = new StorageThread(varName2, varContent2, varCount2);
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.getAdURLs = true;
		thread.start();

	} // end of getAdUrls()

	/**
	 * Transmits a successful solution attempt.
	 * 
	 * @param game						game name
	 * @param level						level
	 * @param playfield					playfield
	 * @param score						final score
	 */
	public void transmitSolution(String game, String level, String playfield, String score) {

		Log.i("GAMESTUDIO", "Storing solved level");

		// Send game data to server

		this.varCount3 = 5;

		varName3 = new String[maxVariables];
		varContent3 = new String[maxVariables];

		varName3[0] = "f_request";
		varContent3[0] = "store_level";

		varName3[1] = "f_game";
		varContent3[1] = game;

		varName3[2] = "f_level";
		varContent3[2] = level;

		varName3[3] = "f_playfield";
		varContent3[3] = playfield;

		varName3[4] = "f_score";
		varContent3[4] = score;

		StorageThread thread = new StorageThread(varName3, varContent3, varCount3);
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.storeLevel = true;
		thread.start();

	} // end of transmitSolution()

	/**
	 * Builds a URL-encoded query string from the variable arrays.
	 * 
	 * @param varName			array of variable names
	 * @param varContent		array of variable contents
	 * @param varCount			variable count
	 */
	private String buildString(String[] varName, String[] varContent, int varCount) {

		// Setup input data

		String param = "";

		try {

			// Names and values are UTF-8 encoded and joined with "&". If encoding fails, the part
			// built so far is returned.
			for(int i=0; i<varCount; i++) {
				if (i!=0) {
					param += "&";
				}
				param += URLEncoder.encode(varName[i], "UTF-8") + "=" + URLEncoder.encode(varContent[i], "UTF-8");
			}

		} catch (Exception e) {
			Log.i("GAMESTUDIO", "***********************");
			Log.i("GAMESTUDIO", "* URL ENCODING FAILED *");
			Log.i("GAMESTUDIO", "***********************");
			e.printStackTrace();
		}

		return param;

	} // end of buildString()

	/**
	 * Transmits the variables via an HTTPS request and gets the result.
	 * 
	 * @param varName			array of variable names
	 * @param varContent		array of variable contents
	 * @param varCount			variable count
	 * @return return chain
	 */
	private String connect(String[] varName, String[] varContent, int varCount) {

		// Connect

		String returnString = "failure";

		try {
			
			// Setup strings

			String connectString = "https://www.gamestudio.example/load_save6.php" + "?" + buildString(varName, varContent, varCount);

			URL url = new URL(connectString);

			// Setup connection

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			// Configure request
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestProperty("Content-Type", "application/w-www-form-urlencoded");

			// Get the response from the server

			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			// Every line is scanned for every marker, so a value may arrive on any line and a
			// later one replaces an earlier one.
			while((line = rd.readLine()) != null) {
				Log.i("GAMESTUDIO", "String returns: " + line);
				if (line.contains("success")) {
					returnString = "success";
				}
				// 7 is the length of "ADSPLIT"; e.g. "ADSPLIT4ENDOFADSPLIT" gives 4.
				int indexOfStartADSplit = line.indexOf("ADSPLIT");
				int indexOfEndADSplit = line.indexOf("ENDOFADSPLIT");
				if (indexOfStartADSplit != -1 && indexOfEndADSplit != -1) {
					// A non-number throws and ends the loop. Values read before it stay.
					adSplit = Integer.valueOf(line.substring(indexOfStartADSplit+7, indexOfEndADSplit));
				}
				int indexOfStartVersion = line.indexOf("VERSION");
				int indexOfEndVersion = line.indexOf("ENDOFVERSION");
				if (indexOfStartVersion != -1 && indexOfEndVersion != -1) {
					// 7 is the length of "VERSION".
					version = Integer.valueOf(line.substring(indexOfStartVersion+7, indexOfEndVersion));
				}
				int indexOfStartPublisher = line.indexOf("PUBLISHER");
				int indexOfEndPublisher = line.indexOf("ENDOFPUBLISHER");
				if (indexOfStartPublisher != -1 && indexOfEndPublisher != -1) {
					// 9 is the length of "PUBLISHER". Values are URL-decoded as UTF-8.
					publisher = URLDecoder.decode(line.substring(indexOfStartPublisher+9, indexOfEndPublisher), "UTF-8");
				}
				// "ADURL" also occurs inside "DOWNLOADURL", so indexOf takes whichever comes first
				// on the line.
				int indexOfStartAdUrl = line.indexOf("ADURL");
				int indexOfEndAdUrl = line.indexOf("ENDOFADURL");
				if (indexOfStartAdUrl != -1 && indexOfEndAdUrl != -1) {
					// 5 is the length of "ADURL".
					adUrl = URLDecoder.decode(line.substring(indexOfStartAdUrl+5, indexOfEndAdUrl), "UTF-8");
				}
				int indexOfStartTargetUrl = line.indexOf("TARGETURL");
				int indexOfEndTargetUrl = line.indexOf("ENDOFTARGETURL");
				if (indexOfStartTargetUrl != -1 && indexOfEndTargetUrl != -1) {
					// 9 is the length of "TARGETURL".
					targetUrl = URLDecoder.decode(line.substring(indexOfStartTargetUrl+9, indexOfEndTargetUrl), "UTF-8");
				}
				int indexOfStartDownloadUrl = line.indexOf("DOWNLOADURL");
				int indexOfEndDownloadUrl = line.indexOf("ENDOFDOWNLOADURL");
				if (indexOfStartDownloadUrl != -1 && indexOfEndDownloadUrl != -1) {
					// 11 is the length of "DOWNLOADURL".
					downloadUrl = URLDecoder.decode(line.substring(indexOfStartDownloadUrl+11, indexOfEndDownloadUrl), "UTF-8");
				}
			}

		} catch (Exception e) {
			Log.i("GAMESTUDIO", "***********************************");
			Log.i("GAMESTUDIO", "* Could not get the response data *");
			Log.i("GAMESTUDIO", "***********************************");
			e.printStackTrace();
		}

		// Returns "success" if any line contained it, otherwise "failure".
		return returnString;

	} // end of connect()
	
	/**
	 * Runs on the UI thread through post from StorageThread.
	 */
	class ShowUpdateDialog implements Runnable {
	    public void run() {
	    	app.showUpdateDialog();
	    } // end of run()
	} // end of class ShowUpdateDialog
	
} // end of class Storage
