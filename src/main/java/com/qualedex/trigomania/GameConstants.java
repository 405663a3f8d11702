/*
 * Collects fixed tuning values, identifiers and layout sizes for the game, together with mutable
 * static settings shared across the app: current mode, per-mode level, last mode and level, skin
 * and highscore flags. Several identifier groups reuse the same integers, so a value only has
 * meaning within its group. The static helpers read these fields and gameStatus, which is not
 * declared here and is reached through BaseGameConstants, to tell whether a tutorial is running
 * and which button set applies.
 */
package com.qualedex.trigomania;

import com.qualedex.game.BaseGameConstants;

public class GameConstants extends BaseGameConstants {
	
	public static boolean SHOW_LOG = true;
	public static String LOG_NAME = "TRIGOMANIA";
	
	public static final String GAME_NAME = "Trigo";
	
	public static final String CLASSIC_HIGHSCORE_FILE = "trigo_classic_highscores.txt";
	public static final String CHALLENGE_HIGHSCORE_FILE = "trigo_challenge_highscores.txt";
	public static final String TIME_HIGHSCORE_FILE = "trigo_time_highscores.txt";
	public static final int NUMBER_OF_HIGHSCORES = 6;
	public static final int MAX_SCORE_NUMBERS = 5;
	public static final int MAX_HIGHSCORE_NAME_LENGTH = 20;
	
	/**
	 * ExtrasElement draws a malus at or above JOKER_MALUS with two digits and a smaller one with a
	 * single digit.
	 */
	public static final int JOKER_MALUS = 10;
	public static final int RESHUFFLE_MALUS = 5;
	public static final int SCORE_FIELD_COMPLETE = 100;
	public static final int SCORE_ONE_TILE = 5;
	
	/* Button constants */
	public static final int BUTTON_MUSIC = 0;
	public static final int BUTTON_SFX = 1;
	public static final int BUTTON_ABOUT = 2;
	public static final int BUTTON_MORE_GAMES = 3;
	public static final int BUTTON_BACK = 4;
	public static final int CONTROL_BUTTONS = 5;
	
	/**
	 * These share the values 2 to 4 with BUTTON_ABOUT, BUTTON_MORE_GAMES and BUTTON_BACK, so the
	 * two sets cannot be told apart by value.
	 */
	public static final int BUTTON_UNDO = 2;
	public static final int BUTTON_PAUSE = 3;
	public static final int BUTTON_SAVE = 4;
	
	/* various constants */
	public static final float SQUARE_MAXIMUM_REFILL = 4f;
	public static final int SQUARE_MULTIPLIER = 100;
	public static final int MAX_INITIAL_FILL_PERCENTAGE = 25;
	public static final float INITIAL_REFILL_DELTA = 0.1f;
	public static final float INITIAL_REFILL_FACTOR = 3f;
	public static final float REFILL_REDUCTION = 0.9f;
	public static final int jokerProbability = 10;
	
	public static final long TIME_BETWEEN_CHALLENGE_TRIANGLES = 10000;
	
	/* Game dimension constants */
	public static final int MAX_EXTRAS_COLUMNS = 2;
	/**
	 * ExtrasElement divides the extras area by these with integer division, which gives two cells
	 * side by side.
	 */
	public static final int MAX_EXTRAS_ROWS = 1;

	public static final int MAX_COLUMNS = 4;
	public static final int MAX_ROWS = 4;

	public static final int MAX_BOARD_COLUMNS = 3;
	public static final int MAX_BOARD_ROWS = 2;
	public static final int TRIANGLES_PER_SQUARE = 8;
	public static final int MAX_NUMBER_OF_SQUARES = 13;
	
	/* color constants */
	public static final int COLOR_JOKER = 100; /* fake color number */
	/**
	 * Real colours run from 1 to MAX_COLOR, and COLOR_JOKER lies well outside that range.
	 */
	public static final int COLOR_EMPTY = 0;
	public static final int COLOR_RED = 1;
	public static final int COLOR_GREEN = 2;
	public static final int COLOR_BLUE = 3;
	public static final int COLOR_YELLOW = 4;
	public static final int MAX_COLOR = 4;
	
	
	/* game state constants */
	public static final int IN_AFTER_GAME1 = 4;
	public static final int IN_AFTER_GAME2 = 5;
	public static final int IN_NAME_ENTRY = 6;
	public static final int IN_LEVEL_SELECT = 7;
	public static final int IN_OPTIONS = 8;
	public static final int IN_TUTORIAL = 12;

	/* game mode constants */
	public static final int TIME_MODE = 0;
	public static final int CHALLENGE_MODE = 1;
	public static final int CLASSIC_MODE = 2;
	public static final int GAME_MODES = 3;
	public static final int DEFAULT_GAME_MODE = TIME_MODE;
	
	/* alarm constants */
	public static final long ALARM_DURATION_TUTORIAL = 2000;
	public static final long ALARM_DURATION_EASY = 2000;
	public static final long ALARM_DURATION_MEDIUM = 1500;
	public static final long ALARM_DURATION_HARD = 1000;
	/**
	 * Full length of a delay countdown; ExtrasElement draws the remaining share of it as an arc.
	 */
	public static final long DELAY_MILLISECONDS = 10000;
	
	
	/* corner constants */
	public static final int CORNER_LEFT = 0;
	public static final int CORNER_UP = 1;
	public static final int CORNER_RIGHT = 2;
	public static final int CORNER_DOWN = 3;
	public static final int CORNER_UNDEFINED = 5;
	
	/* pebbles */
	public static final int PEBBLES_NONE = 0;
	public static final int PEBBLES_ONE_WHITE = 1;
	public static final int PEBBLES_TWO_WHITE = 2;
	public static final int PEBBLES_THREE_WHITE = 3;
	public static final int MAX_PEBBLE = 3;
	
	/* game parameters */
	public static int gameMode = DEFAULT_GAME_MODE;
	/**
	 * Each mode keeps its own level, and inTutorial compares the level of the current gameMode
	 * with TUTORIAL_LEVEL, which is 0, so level 0 in any mode counts as the tutorial.
	 */
	public static int CLASSIC_LEVEL = 0;
	public static int CHALLENGE_LEVEL = 0;
	public static final int TUTORIAL_LEVEL = 0;
	public static int TIME_LEVEL = 0;
	public static final int MAX_LEVEL = 4;
	public static int LAST_MODE = DEFAULT_GAME_MODE;
	public static int LAST_LEVEL = 0;
	public static boolean lastScoreWasHighscore = false;
	public static boolean highscoreDisplayed = true;
	
	public static int skin = 1;
	
	public static final boolean inTutorial() {
		return (
				(gameMode == CHALLENGE_MODE && CHALLENGE_LEVEL == TUTORIAL_LEVEL)
				|| (gameMode == TIME_MODE && TIME_LEVEL == TUTORIAL_LEVEL)
				|| (gameMode == CLASSIC_MODE && CLASSIC_LEVEL == TUTORIAL_LEVEL));
	}
	
	public static final boolean buttonSet1Active() {
		return (gameStatus == 2
				|| gameStatus == IN_LEVEL_SELECT
				|| gameStatus == IN_OPTIONS);
	}
	
	/**
	 * True only outside the set-1 states and only in classic mode, so set 1 and set 3 are never
	 * active together.
	 */
	public static final boolean buttonSet3Active() {
		return ((!buttonSet1Active())
				&& (gameMode == CLASSIC_MODE));
	}
}
