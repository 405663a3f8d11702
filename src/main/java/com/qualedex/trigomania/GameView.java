/*
 * Game screen view that picks the active rules object from GameConstants.gameMode, creating each
 * of the three mechanics objects on first use and reusing it afterwards. It saves and restores the
 * mode together with the mechanics' own bundle, and hands the current mechanics to the helper
 * thread when the surface changes. Touch releases are dispatched by GameConstants.gameStatus to
 * control buttons, the level-select spinner and buttons, screen changes, or the active mechanics.
 * startGame or restoreState must set game before a release in the playing status reaches it.
 */
package com.qualedex.trigomania;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.qualedex.framework.Storage;
import com.qualedex.game.App;
import com.qualedex.game.BaseGameView;

import java.util.Date;

public class GameView extends BaseGameView implements SurfaceHolder.Callback {
    public GameMechanics game;

    /**
     * Loop index for controlButtonHit, kept as a field; after a hit it holds the index of the
     * button that was acted on.
     */
    private int controlButtonIndex;
    Date date;
    long time = (date = new Date()).getTime();

    @Override
    public Trigo getApplication() {
        // Narrows the base result to Trigo; any other application type would fail here with a
        // ClassCastException.
        return (Trigo) super.getApplication();
    }

    public GameView(Context context, Trigo app) {
        super(context, app);
    }

    private ClassicMechanics classicGame;
    private ChallengeMechanics challengeGame;
    private TimeMechanics timeGame;

    @Override
    public Bundle saveState() {
        if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "GameView - saveState()");
        // gameMode is always written, but the mechanics bundle only once a game exists;
        // restoreState copes with that because GameMechanics.restoreState ignores null.
        Bundle extras = new Bundle();
        extras.putInt("gameMode", GameConstants.gameMode);
        if (game != null) {
            extras.putBundle("game", game.saveState());
        }
        return extras;
    }

    @Override
    public GameThread createGameThread(App app, Storage storage, String filename, boolean createNew) {
        return new GameThread(app, storage, filename, createNew);
    }

    @Override
    public HelperThread createHelperThread() {
        return new HelperThread();
    }

    @Override
    public SoundThread createSoundThread() {
        SoundThread newThread = new SoundThread();
        newThread.context = getApplication();
        return newThread;
    }

    @Override
    public SoundThread getSoundThread() {
        return (SoundThread) super.getSoundThread();
    }

    @Override
    public GameThread getGameThread() {
        return (GameThread) super.getGameThread();
    }

    @Override
    public HelperThread getHelperThread() {
        return (HelperThread) super.getHelperThread();
    }

    @Override
    public void restoreState(Bundle extras) {
        // extras must be non-null. A missing gameMode reads as 0, and any value other than the
        // challenge and time modes selects classic. The chosen mechanics object is created only if
        // it does not exist yet, so restoring the same mode twice keeps one instance.
        GameConstants.gameMode = extras.getInt("gameMode");

        if (GameConstants.gameMode == GameConstants.CHALLENGE_MODE) {
            if (challengeGame == null) {
                challengeGame = new ChallengeMechanics(getApplication(), getApplication().getGc(), getApplication().getSc());
            }
            game = challengeGame;
        } else if (GameConstants.gameMode == GameConstants.TIME_MODE) {
            if (timeGame == null) {
                timeGame = new TimeMechanics(getApplication(), getApplication().getGc(), getApplication().getSc());
            }
            game = timeGame;
        } else {
            if (classicGame == null) {
                classicGame = new ClassicMechanics(getApplication(), getApplication().getGc(), getApplication().getSc());
            }
            game = classicGame;
        }

        // Without a saved "game" entry this passes null, and the reused mechanics keep their
        // current flags.
        game.restoreState(extras.getBundle("game"));

        // send highscore to game mechanics
        getApplication().setHighscore();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (GameConstants.SHOW_LOG)
            Log.i(GameConstants.LOG_NAME, "Surface Changed - Triggering scaled image generation");

        // The helper thread's innerResize sizes the playfield from this game, or as 0x0 when it is
        // null; the reference is set after the base call, inside the same lock on holder.
        synchronized (holder) {
            super.surfaceChanged(holder, format, width, height);

            getHelperThread().game = game;
        }
    }

    private boolean controlButtonHit(float x, float y) {
        // Buttons are checked in index order, and the first hit whose meaning fits the current
        // screen is acted on. Music, sound effects and about work on every screen, and with button
        // set 3 active the about slot triggers undo instead. Other slots mean more games and back
        // under button set 1, and pause and save otherwise; a hit slot with no meaning here lets
        // the loop go on to later buttons.
        controlButtonIndex = 0;
        while (controlButtonIndex < GameConstants.CONTROL_BUTTONS) {
            if (getApplication().getGc().controlButton[controlButtonIndex].contains(Math.round(x), Math.round(y))) {
                if (controlButtonIndex == GameConstants.BUTTON_MUSIC) {
                    GameConstants.playMusic = !GameConstants.playMusic;

                    // Turning music on starts track 0 only in status 2 or level select; in every
                    // other case, including turning it on during play, all sounds are stopped.
                    if (GameConstants.playMusic && (GameConstants.gameStatus == 2 || GameConstants.gameStatus == GameConstants.IN_LEVEL_SELECT))
                        getApplication().getSc().playMusic[0] = true;
                    else
                        getApplication().getSc().stopAllSounds = true;

                    getApplication().getSc().playSound[getApplication().getSc().CLICK_SOUND] = true;
                    return true;
                } else if (controlButtonIndex == GameConstants.BUTTON_SFX) {
                    GameConstants.playSFX = !GameConstants.playSFX;
                    getApplication().getSc().playSound[getApplication().getSc().CLICK_SOUND] = true;
                    return true;
                } else if (controlButtonIndex == GameConstants.BUTTON_ABOUT) {
                    if (GameConstants.buttonSet3Active()) {
                        game.undo();
                    } else {
                        getApplication().showAbout();
                    }
                    return true;
                }

                if (GameConstants.buttonSet1Active()) {
                    if (controlButtonIndex == GameConstants.BUTTON_MORE_GAMES) {
                        getApplication().showMoreGames();
                        return true;
                    } else if (controlButtonIndex == GameConstants.BUTTON_BACK) {
                        getApplication().back();
                        return true;
                    }
                } else {
                    if (controlButtonIndex == GameConstants.BUTTON_PAUSE) {
                        game.pause();
                        return true;
                    } else if (controlButtonIndex == GameConstants.BUTTON_SAVE) {
                        getApplication().showinDevelopment();
                        return true;
                    }
                }
            }

            controlButtonIndex++;
        }

        // a tap on the outline outside the game area counts as handled
        return (getApplication().getGc().portrait_mode && y > getApplication().getGc().gameHeight + getApplication().getGc().gameYOffset) || (!getApplication().getGc().portrait_mode && x < getApplication().getGc().outlineXOffset);
    }

    /**
     * Spinner swipe tracking: set on ACTION_DOWN inside the spinner, and -1 while no swipe is in
     * progress.
     */
    private int startTouchX = -1, startTouchY = -1, touchedSpinner = -1;  // spinner

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Touches are consumed and ignored until the scaled images exist.
        if (!getApplication().getGc().imagesCreated) return true;  // images not ready yet

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startTouchX = -1;
            startTouchY = -1;
            touchedSpinner = -1;

            // spinner
            if (GameConstants.gameStatus == GameConstants.IN_LEVEL_SELECT) {
                if (getApplication().getGc().levelSpinner.targetRect.contains(Math.round(x), Math.round(y))) {
                    startTouchX = Math.round(x);
                    startTouchY = Math.round(y);
                    touchedSpinner = 1;
                }
            }

            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
            // spinner
            if (GameConstants.gameStatus == GameConstants.IN_LEVEL_SELECT && (touchedSpinner != -1)) {
                // A swipe counts once the finger has moved horizontally more than a twentieth of
                // the spinner width from the press point; for a 400-pixel spinner that is more
                // than 20 pixels. Moving left shifts up and moving right shifts down, and clearing
                // touchedSpinner allows only one shift per press. A release that moved less falls
                // through to the tap handling below.
                if (x < startTouchX - getApplication().getGc().levelSpinner.targetRect.width() / 20) {
                    getApplication().getGc().levelSpinner.shiftUp();
                    touchedSpinner = -1;
                    return true;
                } else if (x > startTouchX + getApplication().getGc().levelSpinner.targetRect.width() / 20) {
                    getApplication().getGc().levelSpinner.shiftDown();
                    touchedSpinner = -1;
                    return true;
                }
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // While paused, outside button set 1, the releasing tap only resumes the game and is
            // not passed on to buttons or the game.
            if (game != null && game.isPaused && !GameConstants.buttonSet1Active()) {
                game.resume();
                return true;
            }

            // Control buttons and the outline margin take priority over screen handling. After
            // that, status 3 hands the release to the active mechanics without a null check.
            if (controlButtonHit(x, y))  // Pressed a button in one of the different screens?
            {
                return true;
            }

            // Which screen was displayed?
            if (GameConstants.gameStatus == 3) {
                // play a game
                game.onTouchEvent(event);
            } else if (GameConstants.gameStatus == GameConstants.IN_AFTER_GAME2) {
                if (GameConstants.SHOW_LOG) Log.i("Trigo", "gameView TouchEvent - Go to Game");
                // go to game
                getApplication().toGame(GameConstants.gameMode, false);
            } else if (GameConstants.gameStatus == 2) {
                // go to level selection screen
                getApplication().toLevelSelect();
            } else if (GameConstants.gameStatus == GameConstants.IN_LEVEL_SELECT) {
                // An open story scroll absorbs the tap, advancing its text before any button
                // reacts.
                if (getApplication().getGc().story.displayText != 0) {
                    getApplication().getGc().story.nextText();    // check if we are currently displaying a story scroll
                } else if (getApplication().getGc().levelButton[0].contains(Math.round(x), Math.round(y))) {    // check if spinner was pressed
                    getApplication().getGc().levelSpinner.shiftDown();
                } else if (getApplication().getGc().levelButton[1].contains(Math.round(x), Math.round(y))) {    // check if spinner was pressed
                    getApplication().getGc().levelSpinner.shiftUp();
                } else if (getApplication().getGc().startButton.contains(Math.round(x), Math.round(y))) {
                    // The spinner position is stored as the chosen mode's level and as the last
                    // level and mode before toGame starts the round.
                    if (GameConstants.gameMode == GameConstants.CLASSIC_MODE)
                        GameConstants.CLASSIC_LEVEL = getApplication().getGc().levelSpinner.getPosition();
                    else if (GameConstants.gameMode == GameConstants.CHALLENGE_MODE)
                        GameConstants.CHALLENGE_LEVEL = getApplication().getGc().levelSpinner.getPosition();
                    else if (GameConstants.gameMode == GameConstants.TIME_MODE)
                        GameConstants.TIME_LEVEL = getApplication().getGc().levelSpinner.getPosition();
                    GameConstants.LAST_LEVEL = getApplication().getGc().levelSpinner.getPosition();
                    GameConstants.LAST_MODE = GameConstants.gameMode;
                    // change to game
                    getApplication().toGame(GameConstants.gameMode, true);
                } else {
                    // Every mode button is tested without a break, so if rectangles overlap the
                    // last match wins; each match plays the click sound.
                    for (int i = 0; i < GameConstants.GAME_MODES; i++) {
                        if (getApplication().getGc().gameModeButton[i].contains(Math.round(x), Math.round(y))) {
                            GameConstants.gameMode = i;
                            getApplication().getSc().playSound[getApplication().getSc().CLICK_SOUND] = true;
                        }
                    }
                }
            }
        }

        // Every event is reported as consumed, whether or not anything reacted to it.
        return true;
    }

    public void pauseGame() {
        // Pausing is skipped while no game has been created.
        if (game != null)
            game.pause();
    }

    public void startGame(int gameMode, boolean saved) {
        // The mode is stored and the highscore sent before the mechanics are picked. Each mode
        // starts at its own stored level; for example, challenge mode uses CHALLENGE_LEVEL.
        GameConstants.gameMode = gameMode;
        // send highscore to game mechanics
        getApplication().setHighscore();

        if (GameConstants.gameMode == GameConstants.CHALLENGE_MODE) {
            if (challengeGame == null)
                challengeGame = new ChallengeMechanics(getApplication(), getApplication().getGc(), getApplication().getSc());
            game = challengeGame;
            game.startGame(GameConstants.CHALLENGE_LEVEL, saved);
        } else if (GameConstants.gameMode == GameConstants.TIME_MODE) {
            if (timeGame == null)
                timeGame = new TimeMechanics(getApplication(), getApplication().getGc(), getApplication().getSc());
            game = timeGame;
            game.startGame(GameConstants.TIME_LEVEL, saved);
        } else {
            if (classicGame == null)
                classicGame = new ClassicMechanics(getApplication(), getApplication().getGc(), getApplication().getSc());
            game = classicGame;
            game.startGame(GameConstants.CLASSIC_LEVEL, saved);
        }
    }

    public void restart() {
        // Only clears the pause flag of the current game; no new round is started.
        if (game != null)
            game.resume();
    }
}
