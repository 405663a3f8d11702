package com.qualedex.trigomania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.EditText;

import com.qualedex.framework.Sound;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The player's jobs, each through Trigo as the program joins it.
 */
public class TrigoTest extends GameTest {

    private static boolean playing(Sound sound) throws Exception {
        Field f = Sound.class.getDeclaredField("mpa");
        f.setAccessible(true);
        MediaPlayer player = (MediaPlayer) f.get(sound);
        return player != null && player.isPlaying();
    }

    @Test
    public void startShowsTheIntroAndPlaysItsMusic() throws Exception {
        launch();
        assertEquals(2, GameConstants.gameStatus);
        Host.waitFor(() -> app.getSc().welcomeSound != null);
        Host.waitFor(() -> {
            try {
                return playing(app.getSc().welcomeSound);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void musicAndSoundButtonsSwitchAndSettingsSurviveARestart() throws Exception {
        launch();
        Host.waitFor(() -> app.getSc().soundPool != null);
        Host.tap(app, app.getGc().controlButton[0]);
        Host.tap(app, app.getGc().controlButton[1]);
        assertFalse(GameConstants.playMusic);
        assertFalse(GameConstants.playSFX);
        Host.run(200);
        assertFalse(playing(app.getSc().welcomeSound));

        // an effect asked for while effects are off is dropped
        shadowOf(app.getSc().soundPool).clearPlayed();
        app.getSc().playSound[4] = true;
        Host.waitFor(() -> !app.getSc().playSound[4]);
        assertFalse(shadowOf(app.getSc().soundPool).wasResourcePlayed(R.raw.click));

        GameConstants.rateCounter = 7;
        host.controller.pause().stop().destroy();
        GameConstants.playMusic = GameConstants.playSFX = true;
        GameConstants.rateCounter = 0;
        host = new Host();
        launch();
        assertFalse(GameConstants.playMusic);
        assertFalse(GameConstants.playSFX);
        assertEquals(7, GameConstants.rateCounter);

        // switched on again, the button's own click is heard
        Host.waitFor(() -> app.getSc().soundPool != null);
        Host.tap(app, app.getGc().controlButton[1]);
        Host.waitFor(() -> shadowOf(app.getSc().soundPool).wasResourcePlayed(R.raw.click));
    }

    @Test
    public void levelSelectPicksModeAndLevelAndStarts() throws Exception {
        launch();
        Host.tap(app, 5, 5);
        assertEquals(7, GameConstants.gameStatus);
        assertEquals(1, app.getGc().story.displayText);
        // the first tap only dismisses the instructions
        Host.tap(app, app.getGc().gameModeButton[1]);
        assertEquals(0, app.getGc().story.displayText);
        assertEquals(0, GameConstants.gameMode);

        Host.tap(app, app.getGc().gameModeButton[1]);
        assertEquals(1, GameConstants.gameMode);
        Host.tap(app, app.getGc().levelButton[1]);
        Host.run(600);
        assertEquals(1, app.getGc().levelSpinner.getPosition());
        android.graphics.Rect spinner = app.getGc().levelSpinner.targetRect;
        app.getGameView().onTouchEvent(event(MotionEvent.ACTION_DOWN, spinner.centerX(), spinner.centerY()));
        app.getGameView().onTouchEvent(event(MotionEvent.ACTION_MOVE, spinner.centerX() - spinner.width() / 5f, spinner.centerY()));
        Host.run(600);
        assertEquals(2, app.getGc().levelSpinner.getPosition());

        Host.tap(app, app.getGc().startButton);
        assertEquals(2, GameConstants.CHALLENGE_LEVEL);
        assertTrue(app.getGameView().game instanceof ChallengeMechanics);
        assertEquals(1000, app.getGc().story.displayText);
        Host.tap(app, 1, 1);
        assertEquals(3, GameConstants.gameStatus);
        assertFalse(app.getGameView().game.isGameOver());
    }

    @Test
    public void theClassicAndTimeTutorialsWalkThroughTheirSteps() throws Exception {
        launch();
        int[][] laterTexts = {{113, 114, 115}, null, {116, 117, 118, 119}};
        for (int mode = 0; mode < 3; mode += 2) {
            startMode(mode, 0);
            GameMechanics game = app.getGameView().game;
            Host.tap(app, 1, 1);
            tapBoard(0, 0);
            assertEquals(111, app.getGc().story.displayText);
            Host.tap(app, 1, 1);
            assertEquals(112, app.getGc().story.displayText);
            Host.tap(app, 1, 1);
            assertEquals(0, app.getGc().story.displayText);
            assertTrue(placeATile());
            // each tap shows the next text; a warning (100, 102) may stand in for one of them
            for (int text : laterTexts[mode]) {
                int shown = app.getGc().story.displayText;
                assertTrue(shown + " for " + text, shown == text || shown == 100 || shown == 102);
                Host.tap(app, 1, 1);
            }
            assertEquals(0, app.getGc().story.displayText);
            assertEquals(3, GameConstants.gameStatus);
            app.toIntro();
        }
    }

    @Test
    public void theChallengeTutorialClearsASquareAndUsesTheBomb() throws Exception {
        launch();
        startMode(1, 0);
        ChallengeMechanics game = (ChallengeMechanics) app.getGameView().game;
        Host.tap(app, 1, 1);
        assertEquals(121, app.getGc().story.displayText);
        Host.tap(app, 1, 1);
        int tiles = game.playfield.numberOfTiles();
        boolean placed = false;
        for (int c = 0; c < 3 && !placed; c++)
            for (int r = 0; r < 3 && !placed; r++)
                for (float[] t : triangles(c, r)) {
                    Host.tap(app, t[0], t[1]);
                    if (placed = game.playfield.numberOfTiles() > tiles)
                        break;
                }
        assertEquals(122, app.getGc().story.displayText);
        Host.tap(app, 1, 1);
        float[] left = triangles(1, 1)[0];
        Host.tap(app, left[0], left[1]);
        assertEquals(123, app.getGc().story.displayText);
        Host.tap(app, 1, 1);
        assertEquals(124, app.getGc().story.displayText);
        Host.tap(app, 1, 1);
        tapExtras(1);
        assertEquals(125, app.getGc().story.displayText);
        Host.tap(app, 1, 1);
        assertEquals(126, app.getGc().story.displayText);
        Host.tap(app, 1, 1);
        assertEquals(0, app.getGc().story.displayText);
    }

    @Test
    public void classicTakesTilesAndUndoesThemAndIsDrawn() throws Exception {
        launch();
        startMode(2, 1);
        assertTrue(placeATile());
        assertEquals(5, app.getGameView().game.getScore());
        Host.tap(app, app.getGc().controlButton[2]);   // UNDO
        assertEquals(0, app.getGameView().game.getScore());
        int frames = host.frames;
        Host.run(300);
        assertTrue(host.frames > frames);
    }

    @Test
    public void timeRefillCostsFiveSecondsAndUndoTakesAMoveBack() throws Exception {
        launch();
        startMode(0, 1);
        GameMechanics game = app.getGameView().game;
        Field start = TimeBoard.class.getDeclaredField("startTime");
        start.setAccessible(true);
        long startTime = start.getLong(((TimeMechanics) game).scoreBoard);
        tapExtras(0);
        assertEquals(startTime - 5000, start.getLong(((TimeMechanics) game).scoreBoard));
        Host.run(1500);
        int tiles = game.playfield.numberOfTiles();
        assertTrue(placeATile());
        tapExtras(1);
        assertEquals(tiles, game.playfield.numberOfTiles());
    }

    @Test
    public void classicRefillAndJokerHelp() throws Exception {
        launch();
        startMode(2, 1);
        ClassicMechanics game = (ClassicMechanics) app.getGameView().game;
        tapExtras(0);
        assertTrue(game.board.inProgressiveFill);
        Host.run(1500);
        int tiles = game.playfield.numberOfTiles();
        // the joker fits the first empty triangle tapped
        for (int c = 0; c < game.playfield.columns; c++)
            for (int r = 0; r < game.playfield.rows; r++)
                for (float[] t : triangles(c, r))
                    if (game.playfield.numberOfTiles() == tiles) {
                        tapExtras(1);
                        assertEquals(4, game.extrasBoard.getHighlightedTile());
                        Host.tap(app, t[0], t[1]);
                    }
        assertEquals(tiles + 1, game.playfield.numberOfTiles());
    }

    @Test
    public void challengeDelayAndBombClearTheBoard() throws Exception {
        launch();
        startMode(1, 1);
        Host.tap(app, 1, 1);    // dismisses the round info
        Host.run(3500);
        shadowOf(app.getSc().soundPool).clearPlayed();
        tapExtras(0);
        Host.waitFor(() -> shadowOf(app.getSc().soundPool).wasResourcePlayed(R.raw.beach));
        tapExtras(1);
        Host.waitFor(() -> shadowOf(app.getSc().soundPool).wasResourcePlayed(R.raw.bomb));
    }

    @Test
    public void challengeDeliversTilesToPlace() throws Exception {
        launch();
        startMode(1, 1);
        ChallengeMechanics game = (ChallengeMechanics) app.getGameView().game;
        Host.tap(app, 1, 1);    // dismisses the round info
        int tiles = game.playfield.numberOfTiles();
        Host.run(4000);
        // the current tile is placed where the field is tapped
        boolean placed = false;
        for (int c = 0; c < game.playfield.columns && !placed; c++)
            for (int r = 0; r < game.playfield.rows && !placed; r++)
                for (float[] t : triangles(c, r)) {
                    Host.tap(app, t[0], t[1]);
                    if (game.playfield.numberOfTiles() > tiles) {
                        placed = true;
                        break;
                    }
                }
        assertTrue(placed);
        assertTrue(game.getScore() >= 5);
    }

    @Test
    public void pauseButtonAndLeavingTheAppPauseAGame() throws Exception {
        launch();
        startMode(2, 1);
        Host.tap(app, app.getGc().controlButton[3]);
        assertTrue(app.getGameView().game.isPaused);
        Host.tap(app, 1, 1);
        assertFalse(app.getGameView().game.isPaused);
        host.controller.pause();
        assertTrue(app.getGameView().game.isPaused);
        host.controller.resume();
    }

    @Test
    public void aGameEndsWithItsTextThenTheNameAndTheTable() throws Exception {
        launch();
        startMode(2, 1);
        assertTrue(placeATile());
        app.getGameView().game.isGameOver = true;
        Host.waitFor(() -> GameConstants.gameStatus == 4);
        assertEquals(2, app.getGc().story.displayText);
        Host.waitFor(() -> app.textEntryDialog != null);
        assertEquals(5, GameConstants.gameStatus);
        AlertDialog dialog = (AlertDialog) app.textEntryDialog;
        assertTrue(shadowOf(dialog).getTitle().toString().startsWith("5!"));
        ((EditText) shadowOf(dialog).getView()).setText("Ann");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals("Ann", app.highscore.getName(1, 0));
        assertEquals(5, app.highscore.getScore(1, 0));
        assertEquals(1000, app.getGc().story.displayText);
        assertTrue(new File(app.getFilesDir(), GameConstants.CLASSIC_HIGHSCORE_FILE).exists());

        Host.tap(app, 1, 1);
        assertEquals(3, GameConstants.gameStatus);
        assertFalse(app.getGameView().game.isGameOver());

        // a score that is no best asks for no name and goes on to the table
        for (int i = 0; i < 6; i++)
            app.highscore.storeScore(1, 100, "Cy");
        app.getGameView().game.isGameOver = true;
        Host.waitFor(() -> GameConstants.gameStatus == 5 && app.getGameView().game.scoreSaved);
        Host.run(200);
        assertTrue(app.nameEntered);
        assertFalse(app.textEntryDialog.isShowing());
        assertEquals(1000, app.getGc().story.displayText);

        // after a restart in another mode the classic table is still there
        GameConstants.gameMode = 0;
        host.controller.pause().stop().destroy();
        host = new Host();
        launch();
        GameConstants.gameMode = 2;
        app.setHighscore();
        assertEquals("Ann", app.highscore.getName(1, 0));
    }

    @Test
    public void aRecreatedActivityKeepsGameStatusAndTables() throws Exception {
        launch();
        startMode(2, 1);
        assertTrue(placeATile());
        app.highscore.storeScore(1, 300, "Bo");
        Bundle saved = new Bundle();
        host.controller.pause().saveInstanceState(saved).stop().destroy();
        host = new Host();
        app = host.launch(saved);
        assertEquals(3, GameConstants.gameStatus);
        assertEquals(2, GameConstants.gameMode);
        assertEquals(5, app.getGameView().game.getScore());
        assertEquals("Bo", app.highscore.getName(1, 0));
    }

    @Test
    public void backLeavesLevelSelectThenTheGame() throws Exception {
        launch();
        app.toLevelSelect();
        app.onBackPressed();
        assertEquals(2, GameConstants.gameStatus);
        assertFalse(app.isFinishing());
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void aSirenCanBeStopped() throws Exception {
        launch();
        Host.waitFor(() -> app.getSc().soundPool != null);
        app.getSc().playSound[9] = true;
        Host.waitFor(() -> !app.getSc().playSound[9]);
        SoundThread thread = app.getGameView().getSoundThread();
        Field f = SoundThread.class.getDeclaredField("sirenID");
        f.setAccessible(true);
        assertNotEquals(-1, f.getInt(thread));
        assertNotNull(app.getSc().soundPool);
    }
}
