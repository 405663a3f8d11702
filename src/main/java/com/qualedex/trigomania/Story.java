/*
 * Builds the seven lines of text shown on a text screen: given an index it fills a caller's array
 * with string resources for the intro, the end of a game, one of the tutorial pages or a
 * high-score table, and returns a number that differs for known and unknown indexes. It also holds
 * a tutorial switch, one flag per tutorial slot and a displayText value, all of which round-trip
 * through an Android Bundle. The text methods read strings, game mode, level and high scores
 * through the Trigo reference, so they must run before destroy clears it.
 */
package com.qualedex.trigomania;

import android.os.Bundle;

public class Story {
    /**
     * Index that makes setText build the high-score table rather than a fixed resource text; it
     * lies far above the 1 to 126 range used by the other indexes.
     */
    public static final int HIGHSCORE_TEXT = 1000;
    /**
     * Tutorial slot numbers; both fall inside the tutorialShown bounds of 0 to 4.
     */
    public static final int TUTORIAL_NO_MORE_BOARD_TILES = 0;
    public static final int TUTORIAL_TILE_TO_RED = 1;
    /**
     * Length of tutorialShown and the number of TT keys written and read, so changing it changes
     * both loops together; a bundle written with fewer keys restores the missing slots as false.
     */
    private static final int TUTORIAL_TEXTS = 5;
    /**
     * Carried through saveState and restoreState; nextText clears a positive value and leaves zero
     * or negative values as they are.
     */
    public int displayText;
    public boolean tutorialOn;
    public boolean[] tutorialShown;
    /**
     * Source of every string, of the game view and of the high-score table used by setText;
     * destroy sets it to null.
     */
    Trigo app;
    /**
     * Scratch digit for pointsToString, kept as a field so each call overwrites it.
     */
    private int number;

    /**
     * Starts with the tutorial on, no slot marked shown and displayText at 0, the same values
     * restoreState falls back to for a missing key.
     */
    Story(Trigo theApp) {
        app = theApp;
        displayText = 0;
        tutorialOn = true;
        tutorialShown = new boolean[TUTORIAL_TEXTS];
        for (int i = 0; i < TUTORIAL_TEXTS; i++) {
            tutorialShown[i] = false;
        }
    }

    /**
     * Packs the tutorial switch, the flags as keys TT0 to TT4 and displayText into a new Bundle;
     * the key names must match restoreState exactly, since a renamed key silently restores its
     * default.
     */
    public Bundle saveState() {
        Bundle b = new Bundle();
        b.putBoolean("tutorialOn", tutorialOn);
        for (int i = 0; i < TUTORIAL_TEXTS; i++) {
            b.putBoolean("TT" + String.valueOf(i), tutorialShown[i]);
        }
        b.putInt("displayText", displayText);
        return b;
    }

    /**
     * Reads the keys written by saveState with defaults equal to the constructor values, so an
     * empty Bundle returns the object to its fresh state; tutorialShown must already exist, which
     * the constructor ensures.
     */
    public void restoreState(Bundle map) {
        tutorialOn = map.getBoolean("tutorialOn", true);
        for (int i = 0; i < TUTORIAL_TEXTS; i++) {
            tutorialShown[i] = map.getBoolean("TT" + String.valueOf(i), false);
        }
        displayText = map.getInt("displayText", 0);
    }

    /**
     * Releases the app reference; flags can still be saved afterwards, but no text can be built.
     */
    public void destroy() {
        app = null;
    }

    /**
     * Only a positive value is cleared: 3 becomes 0, while 0 or -1 stays unchanged.
     */
    public void nextText() {
        if (displayText > 0) {
            displayText = 0;
        }
    }

    /**
     * Writes storyText[0] to storyText[6], so the caller's array needs at least seven slots;
     * returns 17 for every known index and 80 for an unknown one. Index 1 and the tutorial indexes
     * map one-to-one to resources, index 2 picks an ending by game mode, and HIGHSCORE_TEXT builds
     * rows from live game data. Tutorial indexes are only 100 to 102 and 110 to 126, so 103 to 109
     * land in the placeholder branch.
     */
    public int setText(String[] storyText, int index, String extraText) {
        if (index == 1) {
            storyText[0] = app.getRString(R.string.intro1_1);
            storyText[1] = app.getRString(R.string.intro1_2);
            storyText[2] = app.getRString(R.string.intro1_3);
            storyText[3] = app.getRString(R.string.intro1_4);
            storyText[4] = app.getRString(R.string.intro1_5);
            storyText[5] = app.getRString(R.string.intro1_6);
            storyText[6] = app.getRString(R.string.intro1_7);
            return 17;
        } else if (index == 2) {
            // The ending depends on the global game mode at call time, not on any state here: time
            // mode, challenge mode and every other mode each get their own seven resources.
            if (GameConstants.gameMode == GameConstants.TIME_MODE) {
                storyText[0] = app.getRString(R.string.gameSolved_1);
                storyText[1] = app.getRString(R.string.gameSolved_2);
                storyText[2] = app.getRString(R.string.gameSolved_3);
                storyText[3] = app.getRString(R.string.gameSolved_4);
                storyText[4] = app.getRString(R.string.gameSolved_5);
                storyText[5] = app.getRString(R.string.gameSolved_6);
                // extraText is appended only to the last line, and in all three modes.
                storyText[6] = app.getRString(R.string.gameSolved_7) + extraText;
            } else if (GameConstants.gameMode == GameConstants.CHALLENGE_MODE) {
                storyText[0] = app.getRString(R.string.blownUp_1);
                storyText[1] = app.getRString(R.string.blownUp_2);
                storyText[2] = app.getRString(R.string.blownUp_3);
                storyText[3] = app.getRString(R.string.blownUp_4);
                storyText[4] = app.getRString(R.string.blownUp_5);
                storyText[5] = app.getRString(R.string.blownUp_6);
                storyText[6] = app.getRString(R.string.blownUp_7) + extraText;
            } else {
                storyText[0] = app.getRString(R.string.gameOver_1);
                storyText[1] = app.getRString(R.string.gameOver_2);
                storyText[2] = app.getRString(R.string.gameOver_3);
                storyText[3] = app.getRString(R.string.gameOver_4);
                storyText[4] = app.getRString(R.string.gameOver_5);
                storyText[5] = app.getRString(R.string.gameOver_6);
                storyText[6] = app.getRString(R.string.gameOver_7) + extraText;
            }
            return 17;
        } else if (index == 100) {
            storyText[0] = app.getRString(R.string.tutorial0_1);
            storyText[1] = app.getRString(R.string.tutorial0_2);
            storyText[2] = app.getRString(R.string.tutorial0_3);
            storyText[3] = app.getRString(R.string.tutorial0_4);
            storyText[4] = app.getRString(R.string.tutorial0_5);
            storyText[5] = app.getRString(R.string.tutorial0_6);
            storyText[6] = app.getRString(R.string.tutorial0_7);
            return 17;
        } else if (index == 101) {
            storyText[0] = app.getRString(R.string.tutorial1_1);
            storyText[1] = app.getRString(R.string.tutorial1_2);
            storyText[2] = app.getRString(R.string.tutorial1_3);
            storyText[3] = app.getRString(R.string.tutorial1_4);
            storyText[4] = app.getRString(R.string.tutorial1_5);
            storyText[5] = app.getRString(R.string.tutorial1_6);
            storyText[6] = app.getRString(R.string.tutorial1_7);
            return 17;
        } else if (index == 102) {
            storyText[0] = app.getRString(R.string.tutorial2_1);
            storyText[1] = app.getRString(R.string.tutorial2_2);
            storyText[2] = app.getRString(R.string.tutorial2_3);
            storyText[3] = app.getRString(R.string.tutorial2_4);
            storyText[4] = app.getRString(R.string.tutorial2_5);
            storyText[5] = app.getRString(R.string.tutorial2_6);
            storyText[6] = app.getRString(R.string.tutorial2_7);
            return 17;
        } else if (index == 110) {
            storyText[0] = app.getRString(R.string.tutorial10_1);
            storyText[1] = app.getRString(R.string.tutorial10_2);
            storyText[2] = app.getRString(R.string.tutorial10_3);
            storyText[3] = app.getRString(R.string.tutorial10_4);
            storyText[4] = app.getRString(R.string.tutorial10_5);
            storyText[5] = app.getRString(R.string.tutorial10_6);
            storyText[6] = app.getRString(R.string.tutorial10_7);
            return 17;
        } else if (index == 111) {
            storyText[0] = app.getRString(R.string.tutorial11_1);
            storyText[1] = app.getRString(R.string.tutorial11_2);
            storyText[2] = app.getRString(R.string.tutorial11_3);
            storyText[3] = app.getRString(R.string.tutorial11_4);
            storyText[4] = app.getRString(R.string.tutorial11_5);
            storyText[5] = app.getRString(R.string.tutorial11_6);
            storyText[6] = app.getRString(R.string.tutorial11_7);
            return 17;
        } else if (index == 112) {
            storyText[0] = app.getRString(R.string.tutorial12_1);
            storyText[1] = app.getRString(R.string.tutorial12_2);
            storyText[2] = app.getRString(R.string.tutorial12_3);
            storyText[3] = app.getRString(R.string.tutorial12_4);
            storyText[4] = app.getRString(R.string.tutorial12_5);
            storyText[5] = app.getRString(R.string.tutorial12_6);
            storyText[6] = app.getRString(R.string.tutorial12_7);
            return 17;
        } else if (index == 113) {
            storyText[0] = app.getRString(R.string.tutorial13_1);
            storyText[1] = app.getRString(R.string.tutorial13_2);
            storyText[2] = app.getRString(R.string.tutorial13_3);
            storyText[3] = app.getRString(R.string.tutorial13_4);
            storyText[4] = app.getRString(R.string.tutorial13_5);
            storyText[5] = app.getRString(R.string.tutorial13_6);
            storyText[6] = app.getRString(R.string.tutorial13_7);
            return 17;
        } else if (index == 114) {
            storyText[0] = app.getRString(R.string.tutorial14_1);
            storyText[1] = app.getRString(R.string.tutorial14_2);
            storyText[2] = app.getRString(R.string.tutorial14_3);
            storyText[3] = app.getRString(R.string.tutorial14_4);
            storyText[4] = app.getRString(R.string.tutorial14_5);
            storyText[5] = app.getRString(R.string.tutorial14_6);
            storyText[6] = app.getRString(R.string.tutorial14_7);
            return 17;
        } else if (index == 115) {
            storyText[0] = app.getRString(R.string.tutorial15_1);
            storyText[1] = app.getRString(R.string.tutorial15_2);
            storyText[2] = app.getRString(R.string.tutorial15_3);
            storyText[3] = app.getRString(R.string.tutorial15_4);
            storyText[4] = app.getRString(R.string.tutorial15_5);
            storyText[5] = app.getRString(R.string.tutorial15_6);
            storyText[6] = app.getRString(R.string.tutorial15_7);
            return 17;
        } else if (index == 116) {
            storyText[0] = app.getRString(R.string.tutorial16_1);
            storyText[1] = app.getRString(R.string.tutorial16_2);
            storyText[2] = app.getRString(R.string.tutorial16_3);
            storyText[3] = app.getRString(R.string.tutorial16_4);
            storyText[4] = app.getRString(R.string.tutorial16_5);
            storyText[5] = app.getRString(R.string.tutorial16_6);
            storyText[6] = app.getRString(R.string.tutorial16_7);
            return 17;
        } else if (index == 117) {
            storyText[0] = app.getRString(R.string.tutorial17_1);
            storyText[1] = app.getRString(R.string.tutorial17_2);
            storyText[2] = app.getRString(R.string.tutorial17_3);
            storyText[3] = app.getRString(R.string.tutorial17_4);
            storyText[4] = app.getRString(R.string.tutorial17_5);
            storyText[5] = app.getRString(R.string.tutorial17_6);
            storyText[6] = app.getRString(R.string.tutorial17_7);
            return 17;
        } else if (index == 118) {
            storyText[0] = app.getRString(R.string.tutorial18_1);
            storyText[1] = app.getRString(R.string.tutorial18_2);
            storyText[2] = app.getRString(R.string.tutorial18_3);
            storyText[3] = app.getRString(R.string.tutorial18_4);
            storyText[4] = app.getRString(R.string.tutorial18_5);
            storyText[5] = app.getRString(R.string.tutorial18_6);
            storyText[6] = app.getRString(R.string.tutorial18_7);
            return 17;
        } else if (index == 119) {
            storyText[0] = app.getRString(R.string.tutorial19_1);
            storyText[1] = app.getRString(R.string.tutorial19_2);
            storyText[2] = app.getRString(R.string.tutorial19_3);
            storyText[3] = app.getRString(R.string.tutorial19_4);
            storyText[4] = app.getRString(R.string.tutorial19_5);
            storyText[5] = app.getRString(R.string.tutorial19_6);
            storyText[6] = app.getRString(R.string.tutorial19_7);
            return 17;
        } else if (index == 120) {
            storyText[0] = app.getRString(R.string.tutorial20_1);
            storyText[1] = app.getRString(R.string.tutorial20_2);
            storyText[2] = app.getRString(R.string.tutorial20_3);
            storyText[3] = app.getRString(R.string.tutorial20_4);
            storyText[4] = app.getRString(R.string.tutorial20_5);
            storyText[5] = app.getRString(R.string.tutorial20_6);
            storyText[6] = app.getRString(R.string.tutorial20_7);
            return 17;
        } else if (index == 121) {
            storyText[0] = app.getRString(R.string.tutorial21_1);
            storyText[1] = app.getRString(R.string.tutorial21_2);
            storyText[2] = app.getRString(R.string.tutorial21_3);
            storyText[3] = app.getRString(R.string.tutorial21_4);
            storyText[4] = app.getRString(R.string.tutorial21_5);
            storyText[5] = app.getRString(R.string.tutorial21_6);
            storyText[6] = app.getRString(R.string.tutorial21_7);
            return 17;
        } else if (index == 122) {
            storyText[0] = app.getRString(R.string.tutorial22_1);
            storyText[1] = app.getRString(R.string.tutorial22_2);
            storyText[2] = app.getRString(R.string.tutorial22_3);
            storyText[3] = app.getRString(R.string.tutorial22_4);
            storyText[4] = app.getRString(R.string.tutorial22_5);
            storyText[5] = app.getRString(R.string.tutorial22_6);
            storyText[6] = app.getRString(R.string.tutorial22_7);
            return 17;
        } else if (index == 123) {
            storyText[0] = app.getRString(R.string.tutorial23_1);
            storyText[1] = app.getRString(R.string.tutorial23_2);
            storyText[2] = app.getRString(R.string.tutorial23_3);
            storyText[3] = app.getRString(R.string.tutorial23_4);
            storyText[4] = app.getRString(R.string.tutorial23_5);
            storyText[5] = app.getRString(R.string.tutorial23_6);
            storyText[6] = app.getRString(R.string.tutorial23_7);
            return 17;
        } else if (index == 124) {
            storyText[0] = app.getRString(R.string.tutorial24_1);
            storyText[1] = app.getRString(R.string.tutorial24_2);
            storyText[2] = app.getRString(R.string.tutorial24_3);
            storyText[3] = app.getRString(R.string.tutorial24_4);
            storyText[4] = app.getRString(R.string.tutorial24_5);
            storyText[5] = app.getRString(R.string.tutorial24_6);
            storyText[6] = app.getRString(R.string.tutorial24_7);
            return 17;
        } else if (index == 125) {
            storyText[0] = app.getRString(R.string.tutorial25_1);
            storyText[1] = app.getRString(R.string.tutorial25_2);
            storyText[2] = app.getRString(R.string.tutorial25_3);
            storyText[3] = app.getRString(R.string.tutorial25_4);
            storyText[4] = app.getRString(R.string.tutorial25_5);
            storyText[5] = app.getRString(R.string.tutorial25_6);
            storyText[6] = app.getRString(R.string.tutorial25_7);
            return 17;
        } else if (index == 126) {
            storyText[0] = app.getRString(R.string.tutorial26_1);
            storyText[1] = app.getRString(R.string.tutorial26_2);
            storyText[2] = app.getRString(R.string.tutorial26_3);
            storyText[3] = app.getRString(R.string.tutorial26_4);
            storyText[4] = app.getRString(R.string.tutorial26_5);
            storyText[5] = app.getRString(R.string.tutorial26_6);
            storyText[6] = app.getRString(R.string.tutorial26_7);
            return 17;
        } else if (index == HIGHSCORE_TEXT) {
            // The header is the high-score title plus a level name for initial levels 0 to 3; any
            // other level leaves the header ending in " - " with no name.
            storyText[0] = app.getRString(R.string.highscores) + " - ";
            if (app.getGameView().game.getInitialLevel() == 0)
                storyText[0] += app.getRString(R.string.level0);
            else if (app.getGameView().game.getInitialLevel() == 1)
                storyText[0] += app.getRString(R.string.level1);
            else if (app.getGameView().game.getInitialLevel() == 2)
                storyText[0] += app.getRString(R.string.level2);
            else if (app.getGameView().game.getInitialLevel() == 3)
                storyText[0] += app.getRString(R.string.level3);

            // Rows 1 to 6 show ranks 0 to 5 for the current initial level as name, dash and
            // formatted score; outside time mode a score of 42 reads as 00042 after the dash.
            storyText[1] = app.highscore.getName(app.getGameView().game.getInitialLevel(), 0) + " - " + pointsToString(app.highscore.getScore(app.getGameView().game.getInitialLevel(), 0));
            storyText[2] = app.highscore.getName(app.getGameView().game.getInitialLevel(), 1) + " - " + pointsToString(app.highscore.getScore(app.getGameView().game.getInitialLevel(), 1));
            storyText[3] = app.highscore.getName(app.getGameView().game.getInitialLevel(), 2) + " - " + pointsToString(app.highscore.getScore(app.getGameView().game.getInitialLevel(), 2));
            storyText[4] = app.highscore.getName(app.getGameView().game.getInitialLevel(), 3) + " - " + pointsToString(app.highscore.getScore(app.getGameView().game.getInitialLevel(), 3));
            storyText[5] = app.highscore.getName(app.getGameView().game.getInitialLevel(), 4) + " - " + pointsToString(app.highscore.getScore(app.getGameView().game.getInitialLevel(), 4));
            storyText[6] = app.highscore.getName(app.getGameView().game.getInitialLevel(), 5) + " - " + pointsToString(app.highscore.getScore(app.getGameView().game.getInitialLevel(), 5));
            return 17;
        } else {
            // Every unmatched index fills all seven lines with this placeholder and returns 80
            // instead of 17, so a caller can tell the two cases apart by the return value.
            storyText[0] = "TEXT MISSING";
            storyText[1] = "TEXT MISSING";
            storyText[2] = "TEXT MISSING";
            storyText[3] = "TEXT MISSING";
            storyText[4] = "TEXT MISSING";
            storyText[5] = "TEXT MISSING";
            storyText[6] = "TEXT MISSING";
            return 80;
        }
    }

    public String pointsToString(long points) {    // Time format in game mode 0, otherwise the last 5 digits of the points
        String output = "";
        // Time mode hands the whole value to GameConstants.timeToString, so the five-digit rule
        // below does not apply there.
        if (GameConstants.gameMode == GameConstants.TIME_MODE)
            output = GameConstants.timeToString(points);
        else {
            // Digit i is floor(points / 10^i) mod 10, prepended each pass, so the result is the
            // five lowest digits with leading zeros: 1234567 gives 34567 and 42 gives 00042, with
            // higher digits dropped.
            for (int i = 0; i < 5; i++) {
                number = (int) Math.round(Math.floor(points / Math.pow(10, i)) % 10);
                if (number > 9)
                    number = 9;
                output = String.valueOf(number) + output;
            }
        }
        return output;
    }

    @SuppressWarnings("unused")
    public boolean allMovesCompleted(Playfield playfield) {
        return false;
    }

    @SuppressWarnings("unused")
    public boolean isValidMove(int fromX, int fromY, int toX) {
        return false;
    }
}
