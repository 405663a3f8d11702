/*
 * Holds the state shared by every game mode's rules, while subclasses supply drawing, updates,
 * touch handling and level and score access. The pause, game-over, score-saved and tutorial-step
 * values travel through two parallel persistence paths: a compact string (toString/fromString) and
 * an Android Bundle (saveState/restoreState). The two paths must stay in step, field for field.
 * startGame resets these values for a new round, and requestRepaint raises the repaint flags.
 */
package com.qualedex.trigomania;

import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.qualedex.game.Star;

import java.util.Random;

public abstract class GameMechanics {
    /**
     * Distinct codes for screen regions; validTouch takes one such code, and the base version
     * accepts every area.
     */
    public static final int AREA_PLAYFIELD = 1;
    public static final int AREA_BOARD = 2;
    public static final int AREA_EXTRAS = 3;
    public static final int AREA_SCORE = 4;
    public static final int AREA_OTHER = 5;

    public Playfield playfield;

    public GraphicsConstants gc;
    public SoundConstants sc;
    public Trigo app;

    // STATE
    public boolean isPaused;
    public boolean isGameOver;
    public boolean scoreSaved;

    public int tutorialStep;

    /**
     * All three are set together by requestRepaint; nothing in this class clears them.
     */
    public boolean requestFullpaint;
    public boolean needsFullpaint;
    public boolean emptyDrawn;

    /**
     * Logs the encoded game state.
     *
     */
    public void save() {
        if (GameConstants.SHOW_LOG)
            Log.i("TRIGO", "Save the game. BundleString=" + toString());
    }

    public String toString() {
        // Fields are written in the order scoreSaved, isPaused, isGameOver, tutorialStep, which is
        // the order fromString reads them back, so both methods must change together.
        String result = GameConstants.booleanToString(scoreSaved) + GameConstants.booleanToString(isPaused);
        result += GameConstants.booleanToString(isGameOver);
        result += GameConstants.intToString(tutorialStep);
        return result;
    }

    /**
     * fromString rejects any input whose length differs from this value, so it has to match the
     * length toString produces.
     */
    public int stringLength() {
        return 8;
    }

    /**
     * Collects the game state info to be saved.
     *
     * @return game state data
     */
    public Bundle saveState() {
        Bundle extras = new Bundle();
        extras.putBoolean("scoreSaved", scoreSaved);
        extras.putBoolean("isPaused", isPaused);
        extras.putBoolean("isGameOver", isGameOver);
        extras.putInt("tutorialStep", tutorialStep);
        return extras;
    }

    GameMechanics(Trigo app, GraphicsConstants gc, SoundConstants sc) {
        this.gc = gc;
        this.sc = sc;
        this.app = app;

        // initialise state of game
        isPaused = false;
        isGameOver = false;
    }

    public abstract void draw(Canvas canvas, boolean requestFullpaint, long updateTime);

    public abstract void drawHighlights(Canvas canvas, long updateTime);

    /**
     * Initializes the game state according to save data.
     *
     * @param data stored
     * @return success
     */
    public boolean fromString(String data) {
        // A string of the wrong length returns false and leaves every field unchanged.
        if (data.length() != stringLength()) return false;

        scoreSaved = GameConstants.stringToBoolean(data, 0, false);
        isPaused = GameConstants.stringToBoolean(data, 1, false);
        isGameOver = GameConstants.stringToBoolean(data, 2, false);
        tutorialStep = GameConstants.stringToInt(data, 3, -1);

        return true;
    }

    /**
     * Initializes the game state according to save data.
     *
     * @param data stored
     */
    public void restoreState(Bundle data) {
        // A null bundle keeps the current state as it is; missing keys fall back to false, and
        // tutorialStep falls back to -1, the value startGame uses outside the tutorial.
        if (data != null) {
            scoreSaved = data.getBoolean("scoreSaved", false);
            isPaused = data.getBoolean("isPaused", false);
            isGameOver = data.getBoolean("isGameOver", false);
            tutorialStep = data.getInt("tutorialStep", -1);
        }
    }

    /**
     * Draws the elements unrelated to the players turn.
     *
     * @param canvas off screen image.
     */
    public abstract void drawEmpty(Canvas canvas);

    public abstract void handleUpdates(long updateTime);

    public abstract void onTouchEvent(MotionEvent event);

    /**
     * Base rule accepts a touch in any area; subclasses can narrow it.
     */
    public boolean validTouch(int area) {
        return true;
    }

    public void undo() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void pause() {
        isPaused = true;
    }

    public void resume() {
        isPaused = false;
    }

    public abstract void handleExtra(int message);

    public abstract void updateOrientation();

    public abstract String scoreText();

    public abstract int getLevel();

    public abstract int getScore();

    public abstract int getInitialLevel();

    public abstract void setLevel(int level);

    public boolean isGameOver() {
        return isGameOver;
    }

    /**
     * Starts the star animation in the center of the field.
     *
     * @param generator to use for star creation
     */
    public void starShower(Random generator) {
        // Reinitialises the first ten entries of gc.stars, so that array needs at least ten. Each
        // star starts at a random point in a box a quarter of the field's size, centred on the
        // field, and heads for the left edge when i is even or the right edge when i is odd, at a
        // random height within fifth number i/2. Example with a 400x500 field at offset 0: start x
        // is 150..249 and y is 188..312; for i = 3 the target is x = 400 with y in 100..199.
        // nextInt throws if either field dimension is under 4 pixels.
        for (int i = 0; i < 10; i++) {
            Star temp = gc.stars[i];
            temp.init(gc.realFieldXOffset + gc.fieldWidth / 2 - (gc.fieldWidth / 4) / 2 + generator.nextInt(gc.fieldWidth / 4), gc.realFieldYOffset + gc.fieldHeight / 2 - (gc.fieldHeight / 4) / 2 + generator.nextInt(gc.fieldHeight / 4), 0, gc.realFieldXOffset + (i % 2) * gc.fieldWidth, Math.round((gc.realFieldYOffset + (i / 2) * (gc.fieldHeight / 5.0f) + generator.nextInt(Math.round(gc.fieldHeight / 5.0f)))), 0, GraphicsConstants.STAR_DURATION);
        }
    }

    public void requestRepaint() {
        emptyDrawn = false;
        needsFullpaint = true;
        requestFullpaint = true;
    }

    /**
     * rateCounter grows on each call. On the tutorial level, tutorialStep becomes 0 and the game
     * is live whatever saved is; on any other level, tutorialStep becomes -1, and saved = true
     * opens the round already over with its score marked saved.
     */
    public void startGame(int level, boolean saved) {
        GameConstants.rateCounter++;
        isPaused = false;
        if (level == GameConstants.TUTORIAL_LEVEL)
            tutorialStep = 0;
        else
            tutorialStep = -1;


        if (saved && level != GameConstants.TUTORIAL_LEVEL) {
            isGameOver = true;
            scoreSaved = true;
        } else {
            isGameOver = false;  // game is not over
            scoreSaved = false;
        }
    }
}
