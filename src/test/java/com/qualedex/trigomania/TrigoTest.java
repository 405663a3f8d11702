/*
 * Drives Trigo end to end through the GameTest helpers and Host. Each test launches the activity,
 * taps the game view at button rectangles or at computed field points, and lets the game's threads
 * and the main looper run. It then checks the GameConstants statics, the game objects and the
 * drawn bitmap. Several checks read private fields by reflection. Restart tests destroy the
 * controller and launch on a new Host while the statics stay set, so anything that survives a
 * restart has to come from saved state. GameTest.close then checks that no game thread threw.
 */
package com.qualedex.trigomania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;

import com.qualedex.framework.Sound;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The player's jobs, each through Trigo as the program joins it.
 */
public class TrigoTest extends GameTest {

    /**
     * Reads the private player of a Sound; with no player yet it answers false instead of failing.
     */
    private static boolean playing(Sound sound) throws Exception {
        Field f = Sound.class.getDeclaredField("mpa");
        f.setAccessible(true);
        MediaPlayer player = (MediaPlayer) f.get(sound);
        return player != null && player.isPlaying();
    }

    @Test
    public void startShowsTheIntroAndPlaysItsMusic() throws Exception {
        // A copy-on-write list, so players created while the test runs can be appended while the
        // test reads the list.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        launch();
        // the intro's triangles light up one by one at once, not after the 5 s pause between fills
        long end = System.currentTimeMillis() + 3000;
        Field board = GameThread.class.getDeclaredField("introBoard");
        board.setAccessible(true);
        // The IntroBoard is private to the game thread and is read by reflection; its triangle
        // [3][1][3] serves as the one to watch.
        IntroTriangle[][][] triangles = ((IntroBoard) board.get(app.getGameView().getGameThread())).introTriangle;
        Host.waitFor(() -> triangles[3][1][3].color != 0);
        // The light-up must come within 3 s of launch.
        assertTrue(System.currentTimeMillis() < end);
        // portrait: black bars fill the gaps above the game area and below the control strip
        int gap = app.getGc().gameYOffset;
        assertTrue(gap > 5);
        // Lets a fresh frame be posted, then reads the screen under the same lock that
        // unlockCanvasAndPost takes while copying a frame.
        Host.run(100);
        synchronized (host.screen) {
            assertNotEquals(Color.BLACK, host.screen.getPixel(Host.WIDTH / 2, gap + 5));
            assertEquals(Color.BLACK, host.screen.getPixel(Host.WIDTH / 2, gap / 2));
            assertEquals(Color.BLACK, host.screen.getPixel(Host.WIDTH / 2, Host.HEIGHT - gap / 2));
        }
        // playing reads a field of the sound, so the sound must exist first; the lambda wraps
        // reflection's checked exceptions, which a BooleanSupplier cannot throw.
        Host.waitFor(() -> app.getSc().welcomeSound != null);
        Host.waitFor(() -> {
            try {
                return playing(app.getSc().welcomeSound);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // the loop runs on into its next pass, and at the end every player is released
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(playing(app.getSc().welcomeSound));
        // All three players stay in the list, and after destroy each must be in the END state,
        // that is released.
        assertEquals(3, players.size());
        host.controller.pause().stop().destroy();
        for (ShadowMediaPlayer player : players)
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void musicAndSoundButtonsSwitchAndSettingsSurviveARestart() throws Exception {
        launch();
        Host.waitFor(() -> app.getSc().soundPool != null);
        // controlButton[0] switches music and controlButton[1] switches effects, as the two
        // asserts show.
        Host.tap(app, app.getGc().controlButton[0]);
        Host.tap(app, app.getGc().controlButton[1]);
        assertFalse(GameConstants.playMusic);
        assertFalse(GameConstants.playSFX);
        // After 200 ms the welcome music must have stopped.
        Host.run(200);
        assertFalse(playing(app.getSc().welcomeSound));

        // a mode tile's click is dropped while effects are off
        shadowOf(app.getSc().soundPool).clearPlayed();
        // A tap on the intro leads to level select, which first shows its instructions.
        Host.tap(app, 5, 5);
        Host.tap(app, 1, 1);    // dismisses the instructions
        Host.tap(app, app.getGc().gameModeButton[1]);
        assertEquals(1, GameConstants.gameMode);
        // Waits until the sound thread has cleared entry 4 of playSound, so the request has been
        // handled before the pool is checked.
        Host.waitFor(() -> !app.getSc().playSound[4]);
        assertFalse(shadowOf(app.getSc().soundPool).wasResourcePlayed(R.raw.click));

        host.controller.pause().stop().destroy();
        // Set to true before the relaunch, so the false values read afterwards must come from the
        // saved settings and not from leftover statics.
        GameConstants.playMusic = GameConstants.playSFX = true;
        host = new Host();
        launch();
        assertFalse(GameConstants.playMusic);
        assertFalse(GameConstants.playSFX);

        // switched on again, the button's own click is heard
        Host.waitFor(() -> app.getSc().soundPool != null);
        Host.tap(app, app.getGc().controlButton[1]);
        Host.waitFor(() -> shadowOf(app.getSc().soundPool).wasResourcePlayed(R.raw.click));
    }

    @Test
    public void levelSelectPicksModeAndLevelAndStarts() throws Exception {
        launch();
        // The tap on the intro leads to level select with its instructions shown.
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
        // Gives the spinner time to settle on the level that the button picked.
        Host.run(600);
        assertEquals(1, app.getGc().levelSpinner.getPosition());
        android.graphics.Rect spinner = app.getGc().levelSpinner.targetRect;
        app.getGameView().onTouchEvent(event(MotionEvent.ACTION_DOWN, spinner.centerX(), spinner.centerY()));
        // Dragging left by a fifth of the spinner's width moves it one step, from 1 to 2; no
        // ACTION_UP is sent.
        app.getGameView().onTouchEvent(event(MotionEvent.ACTION_MOVE, spinner.centerX() - spinner.width() / 5f, spinner.centerY()));
        Host.run(600);
        assertEquals(2, app.getGc().levelSpinner.getPosition());

        Host.tap(app, app.getGc().startButton);
        // The level chosen on the spinner becomes CHALLENGE_LEVEL.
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
        // Indexed by mode; the loop takes modes 0 and 2 only, so index 1 is never read and stays
        // null.
        int[][] laterTexts = {{113, 114, 115}, null, {116, 117, 118, 119}};
        for (int mode = 0; mode < 3; mode += 2) {
            startMode(mode, 0);
            GameMechanics game = app.getGameView().game;
            // Dismisses the first text; selecting a board tile then brings up text 111.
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
            // Back to the intro, so the next startMode begins from the same place.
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
        // Only the first 3 x 3 cells are tried; the assignment inside the if ends the inner loop,
        // and the outer conditions stop on placed.
        for (int c = 0; c < 3 && !placed; c++)
            for (int r = 0; r < 3 && !placed; r++)
                for (float[] t : triangles(c, r)) {
                    Host.tap(app, t[0], t[1]);
                    if (placed = game.playfield.numberOfTiles() > tiles)
                        break;
                }
        assertEquals(122, app.getGc().story.displayText);
        Host.tap(app, 1, 1);
        // Taps the left triangle of cell (1, 1), which moves the tutorial on to text 123.
        float[] left = triangles(1, 1)[0];
        Host.tap(app, left[0], left[1]);
        assertEquals(123, app.getGc().story.displayText);
        Host.tap(app, 1, 1);
        assertEquals(124, app.getGc().story.displayText);
        Host.tap(app, 1, 1);
        // Extras cell 1 is the bomb in this mode, and using it brings text 125.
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
        // One placed tile scores 5, and UNDO takes the score back to 0.
        assertEquals(5, app.getGameView().game.getScore());
        Host.tap(app, app.getGc().controlButton[2]);   // UNDO
        assertEquals(0, app.getGameView().game.getScore());
        // A rising frame count shows that the game keeps drawing after the undo.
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
        // Read by reflection before the refill to measure its cost.
        long startTime = start.getLong(((TimeMechanics) game).scoreBoard);
        tapExtras(0);
        // The start time moves 5000 ms earlier, so the elapsed time, and with it the final time,
        // grows by 5 s.
        assertEquals(startTime - 5000, start.getLong(((TimeMechanics) game).scoreBoard));
        // Lets the board settle after the refill before a tile is placed.
        Host.run(1500);
        int tiles = game.playfield.numberOfTiles();
        assertTrue(placeATile());
        // In this mode extras cell 1 undoes the last move, so the tile count returns to its
        // earlier value.
        tapExtras(1);
        assertEquals(tiles, game.playfield.numberOfTiles());
    }

    @Test
    public void classicRefillAndJokerHelp() throws Exception {
        launch();
        startMode(2, 1);
        ClassicMechanics game = (ClassicMechanics) app.getGameView().game;
        tapExtras(0);
        // The refill fills the board step by step; 1.5 s gives it time to finish.
        assertTrue(game.board.inProgressiveFill);
        Host.run(1500);
        int tiles = game.playfield.numberOfTiles();
        placeTheJoker();
        // The joker is placed as one more tile.
        assertEquals(tiles + 1, game.playfield.numberOfTiles());
    }

    @Test
    public void aFullChallengeBoardSoundsTheSirenThenTheBombClearsItAndTheDelayHoldsTheTiles() throws Exception {
        launch();
        startMode(1, 1);
        Host.tap(app, 1, 1);    // dismisses the round info
        // The challenge board is private to ChallengeMechanics and is read by reflection.
        Field f = ChallengeMechanics.class.getDeclaredField("board");
        f.setAccessible(true);
        BoardChallenge board = (BoardChallenge) f.get(app.getGameView().game);
        // a tile comes every 3.3 s: five fill the board, the next one sets off the siren
        Host.run(15000);
        Host.waitFor(() -> shadowOf(app.getSc().soundPool).wasResourcePlayed(R.raw.siren2sec));
        // Six board triangles hold a colour at the moment the siren plays.
        assertEquals(6, tiles(board));
        // its stream is kept, so that it can be stopped
        Field siren = SoundThread.class.getDeclaredField("sirenID");
        siren.setAccessible(true);
        assertNotEquals(-1, siren.getInt(app.getGameView().getSoundThread()));
        // the bomb clears the board and leaves a joker as the current tile
        tapExtras(1);
        assertEquals(1, tiles(board));
        assertEquals(100, board.currentColor());
        // during the delay no tile arrives, though without it one would 4.3 s after the bomb
        tapExtras(0);
        // 5 s is longer than the 4.3 s after which a tile would come without the delay.
        Host.run(5000);
        assertEquals(1, tiles(board));
    }

    /**
     * Counts the board triangles whose colour is not 0.
     */
    private static int tiles(BoardChallenge board) {
        int n = 0;
        for (BoardTriangle[] column : board.field)
            for (BoardTriangle t : column)
                if (t.color != 0)
                    n++;
        return n;
    }

    @Test
    public void challengeDeliversTilesToPlace() throws Exception {
        launch();
        startMode(1, 1);
        ChallengeMechanics game = (ChallengeMechanics) app.getGameView().game;
        Host.tap(app, 1, 1);    // dismisses the round info
        int tiles = game.playfield.numberOfTiles();
        // 4 s is longer than the 3.3 s between tiles, so at least one tile has arrived before
        // placing.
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
        // A placed tile adds at least 5 points.
        assertTrue(game.getScore() >= 5);
    }

    @Test
    public void pauseButtonAndLeavingTheAppPauseAGame() throws Exception {
        launch();
        startMode(2, 1);
        // controlButton[3] pauses the game, and any tap resumes it.
        Host.tap(app, app.getGc().controlButton[3]);
        assertTrue(app.getGameView().game.isPaused);
        Host.tap(app, 1, 1);
        assertFalse(app.getGameView().game.isPaused);
        // Leaving the app pauses the game as well; resume returns the activity to the state it was
        // in before the test ends.
        host.controller.pause();
        assertTrue(app.getGameView().game.isPaused);
        host.controller.resume();
    }

    @Test
    public void aSolvedTimeGameAsksForTheNameAndFilesTheTime() throws Exception {
        launch();
        startMode(0, 1);
        GameMechanics game = app.getGameView().game;
        playToTheEnd();
        // playToTheEnd stopped because the field is complete, so the game was solved.
        assertTrue(game.playfield.isComplete());
        Host.waitFor(() -> app.textEntryDialog != null);
        assertEquals(5, GameConstants.gameStatus);
        String time = GameConstants.timeToString(game.getScore());
        AlertDialog dialog = (AlertDialog) app.textEntryDialog;
        // The time must read as mm:ss, and the dialog title must start with it followed by "! ".
        assertTrue(time, time.matches("\\d\\d:\\d\\d") && shadowOf(dialog).getTitle().toString().startsWith(time + "! "));
        ((EditText) shadowOf(dialog).getView()).setText("Ann");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals(1000, app.getGc().story.displayText);
        String[] table = new String[7];
        // Fills an array with the table text for 1000; row 1 holds the new entry as name, " - "
        // and time.
        app.getGc().story.setText(table, 1000, "");
        assertEquals("Ann - " + time, table[1]);
        // The table is written to the highscore file in the app's files directory.
        File file = new File(app.getFilesDir(), GameConstants.TIME_HIGHSCORE_FILE);
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath())).contains("Ann"));

        // the player picks Classic and leaves; after a restart the time table is still there
        app.onBackPressed();
        Host.tap(app, 5, 5);
        Host.tap(app, app.getGc().gameModeButton[2]);
        host.controller.pause().stop().destroy();
        host = new Host();
        launch();
        Host.tap(app, 5, 5);
        // Time mode is picked again after the restart, and START shows its table, read back from
        // the file.
        Host.tap(app, app.getGc().gameModeButton[0]);
        Host.tap(app, app.getGc().startButton);
        assertEquals(1000, app.getGc().story.displayText);
        assertEquals("Ann", app.highscore.getName(1, 0));
    }

    @Test
    public void aClassicGameEndsWhenNothingFitsAndAScoreThatIsNoBestGoesToTheTable() throws Exception {
        launch();
        startMode(2, 1);
        // Six entries of 99999 by Cy fill the table before the game.
        for (int i = 0; i < 6; i++)
            app.highscore.storeScore(1, 99999, "Cy");
        GameMechanics game = app.getGameView().game;
        playToTheEnd();
        assertTrue(game.getScore() > 0);
        // Waits until the game has both ended and saved its score.
        Host.waitFor(() -> GameConstants.gameStatus == 5 && game.scoreSaved);
        Host.run(200);
        // No dialog asks for a name: nameEntered is set without one, and row 5 still holds Cy.
        assertTrue(app.nameEntered);
        assertNull(app.textEntryDialog);
        assertEquals(1000, app.getGc().story.displayText);
        assertEquals("Cy", app.highscore.getName(1, 5));
    }

    @Test
    public void aRecreatedActivityKeepsGameStatusAndTables() throws Exception {
        launch();
        startMode(2, 1);
        assertTrue(placeATile());
        app.highscore.storeScore(1, 300, "Bo");
        Bundle saved = new Bundle();
        // Saves the state into the bundle before destroy; launch(saved) then passes it to
        // onCreate.
        host.controller.pause().saveInstanceState(saved).stop().destroy();
        host = new Host();
        app = host.launch(saved);
        assertEquals(3, GameConstants.gameStatus);
        assertEquals(2, GameConstants.gameMode);
        // The score of 5 from the one placed tile comes back with the status, the mode and the
        // table entry.
        assertEquals(5, app.getGameView().game.getScore());
        assertEquals("Bo", app.highscore.getName(1, 0));
    }

    @Test
    public void backLeavesLevelSelectThenTheGame() throws Exception {
        launch();
        app.toLevelSelect();
        app.onBackPressed();
        // Back from level select returns to status 2 without finishing, and a second back finishes
        // the activity.
        assertEquals(2, GameConstants.gameStatus);
        assertFalse(app.isFinishing());
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }
}
