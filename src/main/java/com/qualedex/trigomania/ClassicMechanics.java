/*
 * Runs the classic game mode: a touch moves the highlighted board tile, or a joker from the extras
 * board, onto the playfield, and every touch ends in updateGameStatus. That method scores a
 * completed playfield, advances round and level, refills, and ends the game when no move is left.
 * The playfield, board, extras board and score board each save to their own Bundle, both for full
 * state saving and for a one-step undo snapshot that storeUndo takes just before a move or
 * reshuffle. Drawing paints a cached background bitmap, then lets each component redraw itself.
 * The requestFullpaint flag forces a full repaint on the next frame.
 */
package com.qualedex.trigomania;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import java.util.Date;
import java.util.Random;

public class ClassicMechanics extends GameMechanics {
    /**
     * Current level; setLevel gives the playfield level+1 columns and rows.
     */
    private int level;
    /**
     * Level chosen at game start; it never changes during play and selects the fill and
     * auto-refill rules.
     */
    private int initialLevel;
    /**
     * Number of playfields completed since the game started; it starts at 0 and scales the
     * completion bonus.
     */
    private int round;
    public Random r;
    /**
     * Holds at most one snapshot. It is null until the first storeUndo, and clearUndo empties it
     * rather than nulling it.
     */
    private Bundle undoBundle;
    public BoardClassic board;
    public ExtrasBoard extrasBoard;
    public ScoreBoard scoreBoard;
    private Paint myPaint;
    private Rect hRect;
    private Coordinates selectedCoordinates;
    private int selectedColor, selectedPebbles;

    /**
     * Reset on every draw call and set when any component reports that it painted something.
     */
    boolean somethingPainted;

    /**
     * Both paint flags start true so the first frame repaints the whole screen.
     */
    ClassicMechanics(Trigo trigo, GraphicsConstants graphicsConstants, SoundConstants soundConstants) {
        super(trigo, graphicsConstants, soundConstants);
        playfield = new ClassicPlayfield(graphicsConstants);
        board = new BoardClassic(graphicsConstants, soundConstants);
        extrasBoard = new ExtrasBoard(graphicsConstants, this);
        scoreBoard = new ScoreBoard(graphicsConstants, soundConstants);
        emptyDrawn = false;
        myPaint = new Paint();
        needsFullpaint = true;
        requestFullpaint = true;
        // Seeded from the current time in milliseconds, so star showers differ between runs.
        Long seed = new Date().getTime();
        r = new java.util.Random();
        r.setSeed(seed);
    }
    
    @Override
    public int getScore() {
        return scoreBoard.getScore();
    }
    
    @Override
    public String scoreText()  {
        return String.valueOf(scoreBoard.getScore());
    }
    /**
     * Each component is nested under its own key, and the undo snapshot is saved as well, so undo
     * still works after a restore.
     */
    public Bundle saveState() {
        Bundle bundle = super.saveState();
        bundle.putBundle("playfield", playfield.saveState());
        bundle.putBundle("board", board.saveState());
        bundle.putBundle("extrasBoard", extrasBoard.saveState());
        bundle.putBundle("scoreBoard", scoreBoard.saveState());
        bundle.putInt("level", level);
        bundle.putInt("initialLevel", initialLevel);
        bundle.putInt("round", round);
        bundle.putBundle("undoBundle", undoBundle);
        return bundle;
    }
    
    /**
     * A null bundle leaves the state untouched, and a missing level, initial level or round falls
     * back to 1.
     */
    public void restoreState(Bundle bundle) {
        if (bundle != null) {
            super.restoreState(bundle);
            playfield.restoreState(bundle.getBundle("playfield"));
            board.restoreState(bundle.getBundle("board"));
            extrasBoard.restoreState(bundle.getBundle("extrasBoard"));
            scoreBoard.restoreState(bundle.getBundle("scoreBoard"));
            level = bundle.getInt("level", 1);
            initialLevel = bundle.getInt("initialLevel", 1);
            round = bundle.getInt("round", 1);
            undoBundle = bundle.getBundle("undoBundle");
        }
    }
    
    /**
     * Does nothing when no snapshot exists or the last one was cleared. initialLevel is not part
     * of the snapshot because it never changes during a game.
     */
    public void undo() {
        if (undoBundle != null) {
            if(!undoBundle.isEmpty()) {
                playfield.restoreState(undoBundle.getBundle("playfield"));
                board.restoreState(undoBundle.getBundle("board"));
                extrasBoard.restoreState(undoBundle.getBundle("extrasBoard"));
                // In time mode the score is not rolled back, so points from the undone move are
                // kept.
                if (GameConstants.gameMode != GameConstants.TIME_MODE) {
                    scoreBoard.restoreState(undoBundle.getBundle("scoreBoard"));
                }
                level = undoBundle.getInt("level", 1);
                round = undoBundle.getInt("round", 1);
                // Emptying the snapshot after use limits undo to one step.
                clearUndo();
                // Reapplies the board dimensions for the current orientation once the board state
                // has been replaced.
                updateOrientation();
                requestFullpaint = true;
            }
        }
    }
    
    /**
     * Only a reshuffle is handled; other extra types are ignored.
     */
    @Override
    public void handleExtra(int type){
        if (GameConstants.SHOW_LOG)
            Log.i("Trigo", "ClassicMechanics: handleExtrasElement");
        
        switch(type) {
            case ExtrasElement.TYPE_RESHUFFLE:
                // Skipping the call while a fill is already running keeps the snapshot from being
                // overwritten mid-fill.
                if (!board.inProgressiveFill) {
                    storeUndo();
                    board.triggerProgressiveFill();
                }
                break;
        }
    }

    /**
     * The board is set to 3,2 in portrait and 2,3 in landscape.
     */
    public void updateOrientation() {
        if (gc.portrait_mode)
            board.setDimensions(3,2);
        else
            board.setDimensions(2,3);
    }

    /**
     * The static layout is rendered into gc.backgroundCanvas only once. Every later call just
     * copies gc.backgroundBitmap onto the canvas.
     */
    public void drawEmpty(Canvas canvas) {
        if (!emptyDrawn) {
            gc.wipe(gc.backgroundCanvas, canvas.getWidth(), canvas.getHeight(), 0, 0);
            gc.drawGameBackground(gc.backgroundCanvas);
            board.drawEmpty(gc.backgroundCanvas);
            extrasBoard.drawEmpty(gc.backgroundCanvas);
            scoreBoard.drawEmpty(gc.backgroundCanvas);
            playfield.drawEmpty(gc.backgroundCanvas);
            emptyDrawn = true;
        }
        canvas.drawBitmap(gc.backgroundBitmap, 0, 0, myPaint);
    }
    
    /**
     * Starts at the field height minus padding on both sides, then shrinks in 0.5 steps until the
     * undo label fits the field width minus padding. For example, fieldHeight 100 and
     * small_padding 5 give a start size of 90.
     */
    private void setTextSize() {
        gc.gameTextSize = gc.fieldHeight - 2 * gc.small_padding;
        gc.introTextPaint.setTextSize(gc.gameTextSize);
        while (gc.introTextPaint.measureText(app.getRString(R.string.undoMove)) >
                gc.fieldWidth - 2 * gc.small_padding) {
            gc.gameTextSize -= 0.5;
            gc.introTextPaint.setTextSize(gc.gameTextSize);
        }
    }
    
    /**
     * Draws the board highlight first. When the playfield is highlighted it then draws a red cell
     * overlay with the undo label, and in the tutorial the border for the current step.
     */
    public void drawHighlights(Canvas canvas, long updateTime) {
        board.drawHighlight(canvas, updateTime);
        gc.redHighlightPaint.setAlpha(150);
        if (playfield.isHighlighted()){
            // The text size is computed lazily, on the first frame that needs it.
            if (gc.gameTextSize <= 0) {
                setTextSize();
            }
            // The rectangle is a field-sized cell at the real offsets, inset on both sides by the
            // gap between fieldXOffset and realFieldXOffset (and likewise for Y). For example,
            // real 10, field 14 and width 100 give 14 to 106, an inset of 4 on each side.
            canvas.drawRect(
                    gc.fieldXOffset, 
                    gc.fieldYOffset, 
                    gc.realFieldXOffset + gc.fieldWidth - (gc.fieldXOffset - gc.realFieldXOffset), 
                    gc.realFieldYOffset + gc.fieldHeight - (gc.fieldYOffset - gc.realFieldYOffset), 
                    gc.redHighlightPaint);
            // The label is drawn twice: a faint black copy shifted right and down by
            // small_padding, then a white copy on top, which gives a drop shadow.
            gc.introTextPaint.setTextSize(gc.gameTextSize);
            gc.introTextPaint.setColor(Color.BLACK);
            gc.introTextPaint.setAlpha(80);
            canvas.drawText(app.getRString(R.string.undoMove), 
                    gc.realFieldXOffset + (gc.fieldWidth - gc.introTextPaint.measureText(app.getRString(R.string.undoMove))) / 2 + gc.small_padding,
                    gc.realFieldYOffset + gc.introTextSize * 0.8f + (gc.fieldHeight - gc.introTextSize) / 2 + gc.small_padding, 
                    gc.introTextPaint);
            gc.introTextPaint.setColor(Color.WHITE);
            gc.introTextPaint.setAlpha(150);
            canvas.drawText(app.getRString(R.string.undoMove), 
                                            gc.realFieldXOffset + 
                                            (gc.fieldWidth - gc.introTextPaint.measureText(app.getRString(R.string.undoMove))) / 2, 
                                            gc.realFieldYOffset + gc.introTextSize * 0.8f + (gc.fieldHeight - gc.introTextSize) / 2, 
                                            gc.introTextPaint);
        }
        if (gc.story.tutorialOn) {
            drawTutorialHighlights(canvas, updateTime);
        }
    }

    /**
     * requestFullpaint is turned into needsFullpaint at the start of a frame, and needsFullpaint
     * is cleared at its end, so a request covers exactly one full frame.
     */
    public void draw(Canvas canvas, boolean forcedraw, long updateTime) {
        if (requestFullpaint) {
            requestFullpaint = false;
            needsFullpaint = true;
        }
        somethingPainted = false;

        // A full paint wipes the canvas and redraws the background, and forces each component
        // below to redraw.
        if (forcedraw || !emptyDrawn || needsFullpaint){        
            gc.wipe(canvas, canvas.getWidth(), canvas.getHeight(), 0, 0);
            drawEmpty(canvas);
        }
        if (playfield.draw(canvas, forcedraw || needsFullpaint)) somethingPainted = true;

        if (board.draw(canvas, forcedraw || needsFullpaint, updateTime)) somethingPainted = true;

        if (extrasBoard.draw(canvas, forcedraw || needsFullpaint, updateTime)) somethingPainted = true;

        if (scoreBoard.draw(canvas, forcedraw || needsFullpaint, updateTime)) somethingPainted = true;
        
        needsFullpaint = false;
    }

    /**
     * Clearing the contents instead of dropping the bundle makes undo's isEmpty check reject it.
     * The extras board's undo multiplier is reset together with the snapshot.
     */
    private void clearUndo() {
        if (undoBundle != null)
            undoBundle.clear();
        extrasBoard.clearUndoMultiplyer();
    }

    /**
     * Captures all four components plus level and round, which is the state undo restores.
     */
    public void storeUndo() {
        clearUndo();
        if (undoBundle == null) {
            undoBundle = new Bundle();
        }
        undoBundle.putBundle("playfield", playfield.saveState());
        undoBundle.putBundle("board", board.saveState());
        undoBundle.putBundle("extrasBoard", extrasBoard.saveState());
        undoBundle.putBundle("scoreBoard", scoreBoard.saveState());
        undoBundle.putInt("level", level);
        undoBundle.putInt("round", round);
        // Runs after the extras board is saved, so the snapshot holds the extras board as it was
        // before the multiplier was set.
        extrasBoard.setUndoMultiplyer();
    }

    /**
     * While story text is shown, any touch only advances the text. Otherwise the touch is routed
     * to the first matching area in this order: playfield, board, extras, score, elsewhere.
     * updateGameStatus runs after every touch in both cases.
     */
    public void onTouchEvent(MotionEvent event) {
        if (gc.story.displayText == 0) {
            float x = event.getX();
            float y = event.getY();
            // The playfield hit area is playfield.columns times fieldWidth/4 wide and
            // playfield.rows times fieldHeight/4 high, starting at the field offsets.
            if (x > gc.fieldXOffset && y > gc.fieldYOffset && 
                            x < gc.fieldXOffset + (gc.fieldWidth/4)*playfield.columns && 
                            y < gc.fieldYOffset + (gc.fieldHeight/4)*playfield.rows){
                if (validTouch(AREA_PLAYFIELD)) {
                    // Placing needs a highlighted board tile or a highlighted joker extras tile. The
                    // board tile takes precedence.
                    if (board.highlightValid() || extrasBoard.highlightValid && extrasBoard.getHighlightedTile() == ExtrasElement.TYPE_JOKER) {
                        // The target corner is resolved before the fit check, so a rejected drop
                        // still updates selectedCoordinates.
                        selectedCoordinates = playfield.getSelectedField(event);
                        if (board.highlightValid()) {
                            selectedColor = board.field(board.xFieldHighlight, board.yFieldHighlight).color;
                            selectedPebbles = board.field(board.xFieldHighlight, board.yFieldHighlight).pebbles;
                        } else if (extrasBoard.highlightValid && extrasBoard.getHighlightedTile() == ExtrasElement.TYPE_JOKER) {
                            // joker tile
                            selectedColor = GameConstants.COLOR_JOKER;
                            selectedPebbles = GameConstants.PEBBLES_NONE;
                        } else {
                            selectedColor = GameConstants.COLOR_EMPTY;
                            selectedPebbles = GameConstants.PEBBLES_NONE;
                        }
                        // The snapshot is taken only once the piece fits and before anything
                        // changes, so undo returns to the state before the placement.
                        if (playfield.wouldFit(selectedColor, selectedPebbles, selectedCoordinates)) {
                            storeUndo();
                            if (board.highlightValid()) {
                                playfield.placeTriangle(selectedColor, selectedPebbles, selectedCoordinates);
                                // A board tile scores SCORE_ONE_TILE and is removed from the
                                // board. The highlight is then cleared so the next placement needs
                                // a new selection.
                                scoreBoard.increaseScore(GameConstants.SCORE_ONE_TILE);
                                sc.playSound[sc.CLICK_SOUND] = true;
                                board.removeTile(board.xFieldHighlight, board.yFieldHighlight);
                                board.downlightTile();
                            } else if (extrasBoard.highlightValid && extrasBoard.getHighlightedTile() == ExtrasElement.TYPE_JOKER) {
                                // The joker element must accept push() before the joker is placed.
                                // The extras highlight is cleared either way.
                                if (extrasBoard.field[extrasBoard.xFieldHighlight][extrasBoard.yFieldHighlight].push()) {
                                    playfield.placeTriangle(selectedColor, selectedPebbles, selectedCoordinates);
                                    jokerPlaced();
                                }
                                extrasBoard.downlightTile();
                            }
                        } else { // non-fitting surface
                            // The conflict sound signals a rejected action, as it does in validTouch.
                            sc.playSound[sc.CONFLICT_SOUND] = true;
                            if (board.highlightValid()) {
                                board.downlightTile();
                            }
                            if (extrasBoard.highlightValid) {
                                extrasBoard.downlightTile();
                            }
                        }
                    }
                }
            } else if (x > gc.boardXOffset && y > gc.boardYOffset && 
                        x < gc.boardXOffset + gc.boardWidth && 
                        y < gc.boardYOffset + gc.boardHeight){
                // The board handles the touch itself, and the highlights on the playfield and
                // extras board are cleared so that only one source stays selected.
                if (validTouch(AREA_BOARD)) {
                    board.onTouchEvent(event);
                    playfield.downlightTile();
                    playfield.downlight();
                    extrasBoard.downlightTile();
                }
            } else if (x > gc.extrasXOffset && y > gc.extrasYOffset && 
                        x < gc.extrasXOffset + gc.extrasWidth && 
                        y < gc.extrasYOffset + gc.extrasHeight){
                if (validTouch(AREA_EXTRAS)) {
                    // Same pattern as the board branch, with the playfield and board highlights
                    // cleared.
                    extrasBoard.onTouchEvent(event);
                    playfield.downlightTile();
                    playfield.downlight();
                    board.downlightTile();
                    if (GameConstants.SHOW_LOG)
                        Log.i("TRIGO", "GameView - Touched the extras board");
                }
            } else if (x > gc.scoreXOffset && y > gc.scoreYOffset && 
                        x < gc.scoreXOffset + gc.scoreWidth && 
                        y < gc.scoreYOffset + gc.scoreHeight){
                if (validTouch(AREA_SCORE)) {
                    // A touch on the score board only shakes it and clears all highlights.
                    scoreBoard.shortShake();
                    playfield.downlightTile();
                    playfield.downlight();
                    board.downlightTile();
                    extrasBoard.downlightTile();
                    if (GameConstants.SHOW_LOG)
                        Log.i("TRIGO", "GameView - Touched the score board");
                }
            } else { // touched outside the play field
                if (validTouch(AREA_OTHER)) {
                    playfield.downlightTile();
                    playfield.downlight();
                    board.downlightTile();
                    extrasBoard.downlightTile();
                }
            }
        } else {
            nextText();
        }
        updateGameStatus();
    }

    /**
     * Passes through to the story, which decides what text comes next.
     */
    public void nextText() {      
        gc.story.nextText();
    }

    /**
     * && binds tighter than ||. Auto-refill stays on up to level 3 for initial level 0 and up to
     * level 2 for initial level 1, and is always off for any other initial level.
     */
    public boolean autoFill() {
        return initialLevel == 0 && level <= 3 || initialLevel == 1 && level <= 2;
    }

    /**
     * The percentage depends on the initial level and the current level, and from level 4 on it
     * also grows by 5 per round. For example, initial level 1, level 4 and round 11 give 25 + 2*5
     * = 35. Initial level 3 with round 8 gives 80, which is capped to 75. An unlisted initial
     * level, or a level below 1, yields 0, and a small round at level 4 can make the value
     * negative.
     */
    public int fillPercentage() {
        int fillPercentage = 0;
        switch (initialLevel) {
            case 0:
                if (level >= 4) {
                    fillPercentage = 20 + (round - 12) * 5;
                } else switch (level) {
                    case 3:
                        fillPercentage = 15;
                        break;
                    case 2:
                        fillPercentage = 10;
                        break;
                    case 1:
                        fillPercentage = 0;
                        break;
                }
                break;
            case 1:
                if (level >= 4) {
                    fillPercentage = 25 + (round - 9) * 5;
                } else switch (level) {
                    case 3:
                        fillPercentage = 20;
                        break;
                    case 2:
                        fillPercentage = 15;
                        break;
                    case 1:
                        fillPercentage = 10;
                        break;
                }
                break;
            case 2:
                if (level >= 4) {
                    fillPercentage = 35 + (round - 6) * 5;
                } else switch (level) {
                    case 3:
                        fillPercentage = 30;
                        break;
                    case 2:
                        fillPercentage = 25;
                        break;
                    case 1:
                        fillPercentage = 20;
                        break;
                }
                break;
            case 3:
                fillPercentage = 40 + round * 5;
                break;
        }
        return  fillPercentage > 75 ? 75 : fillPercentage;
    }
    
    /**
     * The board and playfield are filled only when GameConstants.gameStatus equals 3. The extras
     * board is always filled.
     */
    public void initializeBoards() {
        if(GameConstants.gameStatus == 3) {
            board.initialFill();
            playfield.initialFill(fillPercentage());
        }
        // (level + 1)/2 is integer division done before Math.round, so level 1 gives 2, level 2
        // gives 2, and level 3 gives 3.
        extrasBoard.initialFill(Math.round((level + 1)/2) + 1, 2);
    }
    
    /**
     * setLevel runs before the components are cleared and filled, so the playfield already has its
     * new size when initializeBoards fills it.
     */
    public void startGame(int user_level, boolean saved) {
        super.startGame(user_level, saved);
        // The tutorial level plays at level 1 but keeps initialLevel 0 for fill and auto-refill
        // rules.
        if (user_level == GameConstants.TUTORIAL_LEVEL){
            setLevel(user_level + 1);
        } else {
            setLevel(user_level);
        }
        initialLevel = user_level;
        // Round restarts at 0 and the undo snapshot is dropped, so no move can be undone across
        // games.
        round = 0;
        clearUndo();
        playfield.clear();
        board.clear();
        extrasBoard.clear();
        scoreBoard.clear();
        initializeBoards();
        specificStart(user_level);
    }

    /**
     * The tutorial starts at story text 110 with a fixed playfield layout. In every mode the board
     * gets no jokers, and its auto-refill follows autoFill.
     */
    public void specificStart(int user_level) {
        if (user_level == GameConstants.TUTORIAL_LEVEL) {
            gc.story.tutorialOn = true;
            gc.story.displayText = 110;
            playfield.tutorialFill(tutorialStep);
        } else {
            gc.story.tutorialOn = false;
        }
        board.includeJokers = false;
        board.autoRefill = autoFill();
    }

    public int getLevel() {
        return level;
    }

    public int getInitialLevel() {
        return initialLevel;
    }

    /**
     * The playfield is square, so level 2 gives 3 by 3. The field offset is recomputed for the new
     * size before the repaint is requested, and the extras board is always 2 by 1.
     */
    public void setLevel(int level) {
        this.level = level;
        playfield.setDimensions(level+1,level+1);
        gc.updatePlayfieldOffset(playfield.columns, playfield.rows);
        updateOrientation();
        extrasBoard.setDimensions(2,1);
        requestRepaint();
        if (GameConstants.SHOW_LOG)
            Log.i("Trigo", "ClockMechanics.setLevel() - level=" + String.valueOf(level) + "set fieldXOffset=" + String.valueOf(gc.fieldXOffset));
    }
    
    public void handleUpdates(long updateTime) {
        // Game status is re-evaluated only when the board reports a change.
        if (board.handleUpdates(updateTime)) {
            updateGameStatus();
        }
    }
	
    // true if a board tile fits somewhere or the board holds no tiles
    private boolean boardTilesFit() {
        // Marks that at least one non-empty tile was seen. The loop returns on the first tile that
        // fits anywhere, so reaching the end with the flag set means nothing fits. The scan covers
        // the maximum board size, not the current dimensions.
        boolean goodForNothing = false;
        for (int x = 0; x < GameConstants.MAX_BOARD_COLUMNS; x++) {
            for (int y = 0; y < GameConstants.MAX_BOARD_ROWS; y++) {
                if (board.field[x][y].color != GameConstants.COLOR_EMPTY) {
                    if (playfield.fitsAnywhere(board.field[x][y].color, board.field[x][y].pebbles)) return true;
                    goodForNothing = true;
                }
            }
        }
        return !goodForNothing;
    }

    /**
     * A joker in stock always gives a move, and a reshuffle gives one only while the playfield has
     * fillable fields.
     */
    public boolean hasValidMoves() {
        boolean validMoves = false;
        // A joker always counts as a move. A reshuffle counts only while the playfield has
        // fillable fields.
        if (extrasBoard.hasExtrasType(ExtrasElement.TYPE_JOKER))
            validMoves = true;
        if (extrasBoard.hasExtrasType(ExtrasElement.TYPE_RESHUFFLE) && playfield.hasFillableFields()) {
            validMoves = true;
        }
        if (boardTilesFit()){
                validMoves = true;
        } else {
            // The board highlight is triggered whenever no board tile fits, even when a joker or
            // reshuffle still counts as a move.
            board.triggerBoardHighlight();
        }
        return validMoves;
    }

    public boolean validTouch(int area) {
        // During tutorial step 1 only board touches are accepted. Other touches are
        // rejected with the error sound.
        if (tutorialStep == 1 && area != AREA_BOARD) {
            sc.playSound[sc.CONFLICT_SOUND] = true;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Called after a joker is placed; it does nothing here.
     */
    public void jokerPlaced() {
    }

    /**
     * Steps 0 to 8 advance on each call, which means on each touch, except steps 1 and 4. Step 1
     * waits for a highlighted board tile and step 4 waits for five tiles on the playfield. The
     * step then selects the story text, and steps 1 and 4 leave the text unchanged.
     */
    public void advanceTutorial() {
        if (tutorialStep < 0 || tutorialStep >= 9) return;
        if (tutorialStep != 1 && tutorialStep != 4) {
            tutorialStep++;
        } else {
            if (tutorialStep == 1) {
                if (board.highlightValid()) {
                    tutorialStep++;
                }
            } else if (tutorialStep == 4) {
                if (playfield.numberOfTiles() == 5) {
                    tutorialStep++;
                }
            }
        }
        if (tutorialStep == 0){
            gc.story.displayText = 110;
        } else if (tutorialStep == 2){
            gc.story.displayText = 111;
        } else if (tutorialStep == 3){
            gc.story.displayText = 112;
        } else if (tutorialStep == 5){
            gc.story.displayText = 116;
        } else if (tutorialStep == 6){
            gc.story.displayText = 117;
        } else if (tutorialStep == 7){
            gc.story.displayText = 118;
        } else if (tutorialStep == 8){
            gc.story.displayText = 119;
        }
    }

    /**
     * Outlines the area the current step asks for: the board at step 1, the playfield at step 4,
     * and the left and right halves of the 2-by-1 extras board at steps 5 and 6. hRect is
     * allocated once and reused every frame.
     */
    public void drawTutorialHighlights(Canvas canvas, long updateTime) {
        if (hRect == null) hRect = new Rect();
        if (tutorialStep == 1) {
            hRect.set(gc.boardXOffset, gc.boardYOffset, gc.boardXOffset + gc.boardWidth, gc.boardYOffset + gc.boardHeight);
            canvas.drawRect(hRect, gc.tutorialBorderPaint);
        } else if (tutorialStep == 4) {
            hRect.set(gc.fieldXOffset, gc.fieldYOffset, gc.fieldXOffset + gc.fieldWidth / 4 * playfield.columns, gc.fieldYOffset + gc.fieldHeight / 4 * playfield.rows);
            canvas.drawRect(hRect, gc.tutorialBorderPaint);
        } else if (tutorialStep == 5){
            hRect.set(gc.extrasXOffset + gc.extrasWidth / 2 * 0, gc.extrasYOffset + gc.extrasHeight / 1 * 0, gc.extrasXOffset + gc.extrasWidth / 2 * 1, gc.extrasYOffset + gc.extrasHeight / 1 * 1);
            canvas.drawRect(hRect, gc.tutorialBorderPaint);
        } else if (tutorialStep == 6){
            hRect.set(gc.extrasXOffset + gc.extrasWidth / 2 * 1, gc.extrasYOffset + gc.extrasHeight / 1 * 0, gc.extrasXOffset + gc.extrasWidth / 2 * 2, gc.extrasYOffset + gc.extrasHeight / 1 * 1);
            canvas.drawRect(hRect, gc.tutorialBorderPaint);
        }
    }
    
    public void updateGameStatus() {
        if (gc.story.tutorialOn){
            advanceTutorial();
        }
        if (playfield.isComplete()){
            // The bonus uses round before it is incremented, so the third completion (round 2)
            // pays three times SCORE_FIELD_COMPLETE.
            scoreBoard.increaseScore(GameConstants.SCORE_FIELD_COMPLETE * (round + 1));
            round++;
            // The level rises after every third completed playfield but stops at 3: level 1
            // becomes 2 at round 3 and 3 at round 6.
            if (round % 3 == 0 && level < 3) {
                setLevel(level + 1);
            }
            playfield.clear();
            // Refills with the percentage for the updated level and round, then drops the snapshot
            // so no move can be undone across playfields.
            playfield.initialFill(fillPercentage());
            clearUndo();
            // Auto-refill can only switch from on to off here, and message 101 is shown once, at
            // the moment it turns off.
            if (board.autoRefill) {
                board.autoRefill = autoFill();
                if (!board.autoRefill) {
                    gc.story.displayText = 101;
                    if (GameConstants.SHOW_LOG)
                        Log.i("Trigo", "Message displayed that autofill is triggered off");
                }
            }
            // Integer division again: level 1 adds 1, and levels 2 and 3 add 2.
            extrasBoard.increaseMultiplyer(Math.round((level + 1) / 3) + 1);
            board.triggerProgressiveFill();
            starShower(r);
            sc.playSound[sc.LEVEL_COMPLETE_SOUND] = true;
            needsFullpaint = true;
            requestFullpaint = true;
        } else { // No game completion
            // In the tutorial, the first time markSolvable reports false shows the red-tile hint,
            // once per tutorialShown flag.
            if (!playfield.markSolvable() && gc.story.tutorialOn && !gc.story.tutorialShown[Story.TUTORIAL_TILE_TO_RED]){
                gc.story.tutorialShown[Story.TUTORIAL_TILE_TO_RED] = true;
                gc.story.displayText = 102;
            }
            // The game ends when no move remains, and WON_SOUND plays.
            if (!hasValidMoves()) {
                isGameOver = true;
                sc.playSound[sc.WON_SOUND] = true;
                Log.i("Trigo","No more valid moves - Game Over");
            }
        }
    }
}
