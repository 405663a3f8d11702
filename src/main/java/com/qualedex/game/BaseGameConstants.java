package com.qualedex.game;

import java.util.Locale;

/**
 * Game-wide settings shared by the whole process, and the fixed-width encoders that the game
 * state strings are built from. Every encoded value has exactly the width of its type:
 * boolean 1, int 5, long 15, float 20 characters.
 */
public class BaseGameConstants {

	public static boolean SHOW_LOG = false;
	public static String LOG_NAME = "GAMESTUDIO";

	public static boolean playMusic = true;
	public static boolean playSFX = true;

	/**
	 * 2 intro, 3 game, 4 and 5 after-game screens, 7 level select, 20 blackout.
	 */
	public static int gameStatus = 2;
	public static int desiredGameStatus = 2;

	public static int rateCounter = 0;
	public static boolean rateDialogShown = false;

	private static final int INT_WIDTH = 5;
	private static final int LONG_WIDTH = 15;
	private static final int FLOAT_WIDTH = 20;

	public static String booleanToString(boolean value) {
		return value ? "1" : "0";
	}

	public static boolean stringToBoolean(String encoded, int pos, boolean defaultValue) {
		try {
			char c = encoded.charAt(pos);
			if (c == '1')
				return true;
			if (c == '0')
				return false;
		} catch (Exception e) {
		}
		return defaultValue;
	}

	/**
	 * Values outside -9999..99999 are clamped, so the result always has 5 characters.
	 */
	public static String intToString(int value) {
		return String.format(Locale.US, "%5d", Math.max(-9999, Math.min(99999, value)));
	}

	public static int stringToInt(String encoded, int pos, int defaultValue) {
		try {
			return Integer.parseInt(encoded.substring(pos, pos + INT_WIDTH).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static String longToString(long value) {
		return String.format(Locale.US, "%15d", Math.max(-99999999999999L, Math.min(999999999999999L, value)));
	}

	public static long stringToLong(String encoded, int pos, long defaultValue) {
		try {
			return Long.parseLong(encoded.substring(pos, pos + LONG_WIDTH).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Float.toString never uses a decimal comma and is at most 15 characters long, so padding it
	 * to 20 keeps every digit.
	 */
	public static String floatToString(float value) {
		String s = Float.toString(value);
		while (s.length() < FLOAT_WIDTH)
			s = " " + s;
		return s;
	}

	public static float stringToFloat(String encoded, int pos, float defaultValue) {
		try {
			return Float.parseFloat(encoded.substring(pos, pos + FLOAT_WIDTH).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Exactly two digits: negative values give "00", values above 99 give "99".
	 */
	public static String str2(long value) {
		long v = Math.max(0, Math.min(99, value));
		return (v < 10 ? "0" : "") + v;
	}

	/**
	 * Milliseconds as "MM:SS", the format of the in-game clock.
	 */
	public static String timeToString(long ms) {
		return str2(ms / 60000 % 100) + ":" + str2(ms / 1000 % 60);
	}
}
