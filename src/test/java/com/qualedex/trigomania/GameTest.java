package com.qualedex.trigomania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs each test on a fresh Trigo and checks at the end that none of its threads failed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTest {

    protected Host host;
    protected Trigo app;

    @Before
    public void freshProcess() {
        // statics outlive an activity, as in one process
        GameConstants.gameStatus = 2;
        GameConstants.desiredGameStatus = 2;
        Host.threadErrors.clear();
        host = new Host();
    }

    @After
    public void close() {
        if (host.controller != null && !host.controller.get().isDestroyed())
            host.controller.pause().stop().destroy();
        assertTrue(Host.threadErrors.toString(), Host.threadErrors.isEmpty());
    }

    protected Trigo launch() throws Exception {
        return app = host.launch(null);
    }

    /** From level select: picks the mode tile and the level, then presses START. */
    protected void startMode(int mode, int level) throws Exception {
        app.toLevelSelect();
        Host.run(100);    // a tap comes frames later, after the game thread has seen the new status
        if (app.getGc().story.displayText == 1)
            Host.tap(app, 1, 1);    // dismisses the instructions
        Host.tap(app, app.getGc().gameModeButton[mode]);
        app.getGc().levelSpinner.setPosition(level);
        Host.tap(app, app.getGc().startButton);
        if (level != 0) {
            // a level shows its table first; a tap starts the game
            assertEquals(1000, app.getGc().story.displayText);
            Host.tap(app, 1, 1);
        }
        assertEquals(3, GameConstants.gameStatus);
        Host.run(300);
    }

    /** Centres of the four triangles of playfield cell (column, row). */
    protected float[][] triangles(int column, int row) {
        GraphicsConstants gc = app.getGc();
        float w = gc.fieldWidth / 4f, h = gc.fieldHeight / 4f;
        float x = gc.fieldXOffset + column * w, y = gc.fieldYOffset + row * h;
        return new float[][] {{x + w / 6, y + h / 2}, {x + w / 2, y + h / 6}, {x + 5 * w / 6, y + h / 2}, {x + w / 2, y + 5 * h / 6}};
    }

    /** Board slot (i, j) of the 3 x 2 board. */
    protected void tapBoard(int i, int j) {
        GraphicsConstants gc = app.getGc();
        Host.tap(app, gc.boardXOffset + (i + 0.5f) * gc.boardWidth / 3, gc.boardYOffset + (j + 0.5f) * gc.boardHeight / 2);
    }

    /** Extras cell 0 (left) or 1 (right). */
    protected void tapExtras(int cell) {
        GraphicsConstants gc = app.getGc();
        Host.tap(app, gc.extrasXOffset + (cell + 0.5f) * gc.extrasWidth / 2, gc.extrasYOffset + gc.extrasHeight / 2f);
    }

    /**
     * Selects board tiles and taps empty triangles until a tile is placed; returns whether one was.
     */
    protected boolean placeATile() {
        GameMechanics game = app.getGameView().game;
        int before = game.playfield.numberOfTiles();
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 2; j++)
                for (int c = 0; c < game.playfield.columns; c++)
                    for (int r = 0; r < game.playfield.rows; r++)
                        for (float[] t : triangles(c, r)) {
                            tapBoard(i, j);
                            Host.tap(app, t[0], t[1]);
                            if (game.playfield.numberOfTiles() > before)
                                return true;
                        }
        return false;
    }

    /** Selects the joker (extras cell 1) and taps empty triangles until it is placed. */
    protected void placeTheJoker() {
        GameMechanics game = app.getGameView().game;
        int before = game.playfield.numberOfTiles();
        for (int c = 0; c < game.playfield.columns; c++)
            for (int r = 0; r < game.playfield.rows; r++)
                for (float[] t : triangles(c, r))
                    if (game.playfield.numberOfTiles() == before) {
                        tapExtras(1);
                        Host.tap(app, t[0], t[1]);
                    }
    }

    /**
     * Plays as a player would until the game is over: places board tiles, and when none fits
     * uses the joker if there is one, else refills the board (extras cell 0). Then waits for the
     * after-game screen and its end text.
     */
    protected void playToTheEnd() throws Exception {
        ClassicMechanics game = (ClassicMechanics) app.getGameView().game;
        for (int moves = 0; !game.isGameOver(); moves++) {
            assertTrue("still playing after " + moves + " moves", moves < 500);
            Host.waitFor(() -> !game.board.inProgressiveFill);
            if (game.isGameOver() || placeATile())
                continue;
            if (game.extrasBoard.hasExtrasType(4))
                placeTheJoker();
            else
                tapExtras(0);
        }
        Host.waitFor(() -> GameConstants.gameStatus == 4);
        assertEquals(2, app.getGc().story.displayText);
    }

    protected static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }
}
