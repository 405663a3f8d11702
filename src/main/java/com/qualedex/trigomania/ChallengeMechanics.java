/*
 * Runs the challenge game mode on top of GameMechanics, coordinating a ChallengePlayfield, a tile
 * board, an extras board and a score board. A touch on the playfield places the board's current
 * tile if it fits, scores any removed squares and takes the tile off the board. updateGameStatus
 * then checks for a complete playfield and, if so, starts the next round with a higher fill and
 * refill rate. draw turns the requestFullpaint, needsFullpaint and boardNeedsFullpaint flags into
 * dirty arguments for each part and clears them at the end of the frame. A tutorial mode uses
 * tutorialStep to limit which areas accept touches and advances through fixed gate steps.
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

public class ChallengeMechanics extends GameMechanics {

    /**
     * Set by draw whenever any drawn part reports that it painted in the current frame; reset at
     * the start of each draw.
     */
    private boolean 	somethingPainted;
    /**
     * While true, the round overlay is drawn on top, handleUpdates freezes the boards, and the
     * next touch only dismisses the overlay.
     */
    private boolean 	displayRoundInfo;

    private Random			random;

    /**
     * Forces the board to repaint completely on the next draw; set when board.handleUpdates
     * reports a change and cleared at the end of draw.
     */
    private boolean  	boardNeedsFullpaint;


    /**
     * Playfield size minus one: setLevel makes the playfield (level + 1) by (level + 1), so 3
     * gives a 4 by 4 field.
     */
    private int 		level;
    /**
     * Difficulty chosen in startGame; it selects the fill percentage formula, the refill factor,
     * the alarm period and the multiplier step per round.
     */
    private int 		initialLevel;
    /**
     * Zero-based round counter; every on-screen text shows round + 1.
     */
    private int 		round;
    private String 		roundText;

    private BoardChallenge board;
    private ExtrasBoard extrasBoard;
    private ScoreBoard scoreBoard;
    private Paint myPaint;

    /**
     * Set when a bomb extra is handled; tutorial step 7 only moves on once this is true.
     */
    private boolean 	nukeUsed = false;


    /**
     * Scratch values for the placement being evaluated in onTouchEvent.
     */
    private int 			squaresDeleted;
    private int 			selectedColor;
    private int 			selectedPebbles;
    private Coordinates 	selectedField;

    // speedup
    private int 			previousRound = -1;
    /**
     * previousRound starts at -1 so the first drawLevelText call always paints; dltPainted is its
     * return value.
     */
    private boolean 	 	dltPainted;
    /**
     * Both strips are created on their first use and then reused, so they keep the geometry gc had
     * at that moment.
     */
    private Rect 			dltRect;
    private Rect 			dltRect2;
    private String 			squareText;

    /**
     * Reused rectangles for the tutorial highlight and the round overlay, so no Rect is allocated
     * per frame.
     */
    private Rect 			hRect;
    private Rect 			r1;


    /**
     * Builds the four parts and sets every full-paint flag, so the first draw paints the whole
     * screen.
     */
    ChallengeMechanics(Trigo myApp, GraphicsConstants gcParameter, SoundConstants scParameter) {
        super( myApp, gcParameter, scParameter);

        // Later code casts playfield to ChallengePlayfield to read and set deletionTarget, which
        // relies on this assignment.
        playfield = new ChallengePlayfield( gcParameter);

        board = new BoardChallenge( gcParameter, scParameter, this);
        extrasBoard = new ExtrasBoard( gcParameter, this);

        scoreBoard = new ScoreBoard(gcParameter, scParameter);

        emptyDrawn 	= false;
        myPaint = new Paint();

        needsFullpaint = true;
        requestFullpaint = true;

        boardNeedsFullpaint = true;

        displayRoundInfo = false;

        // time-seeded random, used for the star showers
        long currentTime = (new Date()).getTime();
        // Seeded with the current time in milliseconds, so star showers differ between runs.
        random = new Random();
        random.setSeed( currentTime);
    }

    /**
     * Marks the game as over, plays a star shower and raises the won sound flag for the sound
     * loop.
     */
    private void gameOver() {
        isGameOver = true;
        starShower( random);
        sc.playSound[sc.WON_SOUND] = true;
    }


    /**
     * Called when the board's alarm runs out; the game ends only when triggering a bomb on the
     * extras board returns false.
     */
    public void alarmExpired() {
        // special feature to give a bit more time when using "nuke"
        if ( !extrasBoard.triggerExtrasType( ExtrasElement.TYPE_BOMB)) {
            gameOver();
        }
    }

    public int getScore() {
       return scoreBoard.getScore(); 
    }

    public String scoreText() {
        return String.valueOf(scoreBoard.getScore());
    }

    /**
     * Pause and resume are forwarded to the score board after the base class handles them.
     */
    public void pause() {
        super.pause();
        scoreBoard.pause();
    }

    public void resume() {
        super.resume();
        scoreBoard.resume();
    }

    /**
     * Each key written here is read back under the same name in restoreState; child parts store
     * their own nested bundles.
     */
    public Bundle saveState() {
        Bundle map = super.saveState();
        map.putBundle( "playfield", playfield.saveState());
        map.putBundle( "board", board.saveState());

        map.putBundle( "extrasBoard", extrasBoard.saveState());
        map.putBundle( "scoreBoard", scoreBoard.saveState());

        map.putInt( "level", level);
        map.putInt( "initialLevel", initialLevel);
        map.putInt( "round", round);
        map.putBoolean( "nukeUsed", nukeUsed);
        map.putBoolean("displayRoundInfo", displayRoundInfo);

        return map;
    }

    /**
     * A null bundle is ignored; missing level, initialLevel and round default to 1, and missing
     * flags default to false.
     */
    public void restoreState(Bundle map) {
        if (map != null) {
            super.restoreState( map);
            playfield.restoreState( map.getBundle( "playfield"));
            board.restoreState( map.getBundle( "board"));
            extrasBoard.restoreState( map.getBundle( "extrasBoard"));
            scoreBoard.restoreState( map.getBundle( "scoreBoard"));

            level = map.getInt( "level", 1);
            initialLevel = map.getInt( "initialLevel", 1);
            round = map.getInt("round", 1);
            nukeUsed = map.getBoolean( "nukeUsed", false);
            displayRoundInfo = map.getBoolean( "displayRoundInfo", false);
        }
    }

    /**
     * The bomb empties the board through nuke and delays it by 1000. The delay extra delays both the
     * board and the extras board by DELAY_MILLISECONDS. Any other value is ignored.
     */
    public void handleExtra(int extraInMessage) {
        // Extras other than the bomb and the delay fall through the switch without effect.
        switch (extraInMessage) {

            case ExtrasElement.TYPE_BOMB: // nuke
                sc.playSound[sc.BOMB_SOUND] = true;
                board.nuke();
                board.setDelay( 1000l);
                // Recorded so the tutorial gate at step 7 can see that the bomb was used.
                nukeUsed = true;
                break;

            case ExtrasElement.TYPE_DELAY: // extra time
                sc.playSound[sc.BEACH_SOUND] = true;
                board.setDelay( GameConstants.DELAY_MILLISECONDS);
                extrasBoard.setDelay( GameConstants.DELAY_MILLISECONDS);
                break;
        }
    }


    /**
     * Portrait passes (3, 2) and landscape passes (2, 3) to the board, swapping its two
     * dimensions.
     */
    public void updateOrientation() {
        if ( gc.portrait_mode) {
            board.setDimensions( 3, 2);
        } else {
            board.setDimensions( 2, 3);
        }        
    }


    /**
     * The background, extras, score and playfield frames are composed once into
     * gc.backgroundCanvas; until emptyDrawn is cleared, later calls only copy that bitmap onto the
     * canvas.
     */
    public void drawEmpty( Canvas canvas) {
        if ( !emptyDrawn) {
            gc.wipe( gc.backgroundCanvas, canvas.getWidth(), canvas.getHeight(), 0, 0);
            gc.drawGameBackground( gc.backgroundCanvas);
            extrasBoard.drawEmpty( gc.backgroundCanvas);
            scoreBoard.drawEmpty( gc.backgroundCanvas);
            playfield.drawEmpty( gc.backgroundCanvas);

            emptyDrawn = true;
        }
        canvas.drawBitmap( gc.backgroundBitmap, 0, 0, myPaint);
    }



    /**
     * Starts at the field height minus two small paddings and shrinks by 0.5 until the undo text
     * fits the field width minus two paddings; for example, a 400 high field with padding 10
     * starts at 380.
     */
    private void setTextSize() {
        gc.gameTextSize = gc.fieldHeight - 2 * gc.small_padding;
        gc.introTextPaint.setTextSize( gc.gameTextSize);
        // adjust size
        while ( gc.introTextPaint.measureText( app.getRString(R.string.undoMove)) >
                gc.fieldWidth - 2 * gc.small_padding) {
            gc.gameTextSize -= 0.5f;
            gc.introTextPaint.setTextSize( gc.gameTextSize);
        }
    }

    /**
     * Draws the undo overlay over the playfield when it is highlighted, then the board highlights,
     * tutorial borders and the round overlay, in that order, so the round overlay ends up on top.
     */
    public void drawHighlights( Canvas canvas, long currentTime) {

        gc.redHighlightPaint.setAlpha( 150);
        if ( playfield.isHighlighted()) {
            // The text size is computed lazily on the first highlight, when gc.gameTextSize is
            // still zero or below.
            if ( gc.gameTextSize <= 0.0f) {
                setTextSize();
            }

            canvas.drawRect(  gc.fieldXOffset,
                    gc.fieldYOffset,
                    gc.realFieldXOffset + gc.fieldWidth - (gc.fieldXOffset - gc.realFieldXOffset),
                    gc.realFieldYOffset + gc.fieldHeight - (gc.fieldYOffset - gc.realFieldYOffset),
                    gc.redHighlightPaint);

            gc.introTextPaint.setTextSize( gc.gameTextSize);

            // The text is drawn twice: first a faint black copy shifted by small_padding as a
            // shadow, then the white text at the unshifted position.
            gc.introTextPaint.setColor( Color.BLACK);
            gc.introTextPaint.setAlpha( 80);
            canvas.drawText( app.getRString(R.string.undoMove),
                    gc.realFieldXOffset + (gc.fieldWidth - gc.introTextPaint.measureText( app.getRString(R.string.undoMove))) / 2.0f + gc.small_padding,
                    gc.realFieldYOffset + gc.introTextSize * 0.8f + (gc.fieldHeight - gc.introTextSize) / 2.0f + gc.small_padding,
                    gc.introTextPaint);
            gc.introTextPaint.setColor( Color.WHITE);
            gc.introTextPaint.setAlpha( 150);
            canvas.drawText( app.getRString(R.string.undoMove),
                    gc.realFieldXOffset + (gc.fieldWidth - gc.introTextPaint.measureText( app.getRString(R.string.undoMove))) / 2.0f,
                    gc.realFieldYOffset + gc.introTextSize * 0.8f + (gc.fieldHeight - gc.introTextSize) / 2.0f,
                    gc.introTextPaint);
        }

        board.drawHighlights( canvas);
        if ( gc.story.tutorialOn) drawTutorialHighlights( canvas, currentTime);

        if ( displayRoundInfo)
            drawRoundText( canvas);
    }


    /**
     * Covers the playfield with an overlay and writes the round number above the vertical centre
     * and the deletion target below it, each as a shadow copy offset by small_padding followed by
     * the main text.
     */
    private void drawRoundText( Canvas canvas) {

        if ( r1 == null) r1 = new Rect();
        r1.set( gc.realFieldXOffset,
                gc.realFieldYOffset,
                gc.realFieldXOffset + gc.fieldWidth,
                gc.realFieldYOffset + gc.fieldHeight);
        canvas.drawRect( r1, gc.overlayPaint2);

        roundText = app.getRString(R.string.round) + " " + String.valueOf( round + 1);
        canvas.drawText( roundText,
                gc.realFieldXOffset + (gc.fieldWidth - app.getGc().startShaderPaint.measureText( roundText))/2f + app.getGc().small_padding,
                gc.realFieldYOffset + gc.fieldHeight/2 - app.getGc().startShaderPaint.getTextSize() + app.getGc().small_padding,
                app.getGc().levelSelectTextPaint);
        canvas.drawText( roundText,
                gc.realFieldXOffset + (gc.fieldWidth - app.getGc().startShaderPaint.measureText( roundText))/2f,
                gc.realFieldYOffset + gc.fieldHeight/2 - app.getGc().startShaderPaint.getTextSize(),
                app.getGc().startShaderPaint);

        // A deletion target of 1 or less uses the singular square string, and any larger target
        // uses the plural.
        if ( ((ChallengePlayfield) playfield).deletionTarget > 1)
            roundText = app.getRString( R.string.fill) + " " + String.valueOf( ((ChallengePlayfield) playfield).deletionTarget) + " " + app.getRString( R.string.squares);
        else
            roundText = app.getRString( R.string.fill) + " " + String.valueOf( ((ChallengePlayfield) playfield).deletionTarget) + " " + app.getRString( R.string.square);
        canvas.drawText( roundText,
                gc.realFieldXOffset + (gc.fieldWidth - app.getGc().startShaderPaint.measureText( roundText))/2f + app.getGc().small_padding,
                gc.realFieldYOffset + gc.fieldHeight/2 + app.getGc().startShaderPaint.getTextSize() + app.getGc().small_padding,
                app.getGc().levelSelectTextPaint);
        canvas.drawText( roundText,
                gc.realFieldXOffset + (gc.fieldWidth - app.getGc().startShaderPaint.measureText( roundText))/2f,
                gc.realFieldYOffset + gc.fieldHeight/2 + app.getGc().startShaderPaint.getTextSize(),
                app.getGc().startShaderPaint);
    }


    /**
     * Repaints the top strip with the round number and the bottom strip with the remaining
     * deletion target, but only when the caller passes dirty or the round differs from
     * previousRound; returns whether anything was painted.
     */
    private boolean drawLevelText( Canvas canvas, boolean dirty) {
        dltPainted = false;

        if ( dirty || previousRound != round) {
            // The top strip spans the field width minus padding on both sides and one eighth of
            // the field height.
            if ( dltRect == null)
                dltRect = new Rect( gc.realFieldXOffset + app.getGc().padding,
                                    gc.realFieldYOffset + app.getGc().padding,
                                    gc.realFieldXOffset + app.getGc().padding + gc.fieldWidth - app.getGc().padding * 2,
                                    gc.realFieldYOffset + app.getGc().padding + gc.fieldHeight/8 - app.getGc().padding * 2
                );
            canvas.drawRect( dltRect, app.getGc().shaderPaint);

            canvas.drawText( app.getRString( R.string.r)
                            + String.valueOf( round + 1),
                    gc.realFieldXOffset + app.getGc().padding,
                    gc.realFieldYOffset + app.getGc().padding + app.getGc().challengeTextPaint.getTextSize(),
                    app.getGc().challengeTextPaint);

            // Updating previousRound here means a round change that arrives without dirty only
            // repaints this top strip; updateGameStatus sets the full-paint flags on a round
            // change, so draw passes dirty then.
            previousRound = round;
            dltPainted = true;
        }


        if ( dirty || previousRound != round) {
            if ( dltRect2 == null)
                dltRect2 = new Rect( gc.realFieldXOffset + app.getGc().padding,
                                    gc.realFieldYOffset + gc.fieldHeight - Math.round(app.getGc().challengeTextPaint.getTextSize()/2f) - app.getGc().padding,
                                    gc.realFieldXOffset + app.getGc().padding + gc.fieldWidth - app.getGc().padding * 2,
                                    gc.realFieldYOffset + gc.fieldHeight
                );
            canvas.drawRect( dltRect2, app.getGc().shaderPaint);

            squareText = String.valueOf( ((ChallengePlayfield) playfield).deletionTarget)
                    + app.getRString( R.string.squaresLeft);
            // The text is right-aligned by subtracting its measured width from the field's right
            // edge minus padding.
            canvas.drawText( squareText,
                    gc.realFieldXOffset + gc.fieldWidth - app.getGc().padding - gc.challengeTextPaint.measureText( squareText),
                    gc.realFieldYOffset + gc.fieldHeight - app.getGc().challengeTextPaint.getTextSize()/2f,
                    app.getGc().challengeTextPaint);

            previousRound = round;
            dltPainted = true;
        }

        return dltPainted;
    }


    /**
     * Turns a pending requestFullpaint into needsFullpaint, wipes and redraws the background when
     * forced, on the first draw or on a full paint, and then lets each part draw with that same
     * dirty flag.
     */
    public void draw(Canvas canvas, boolean forcedraw, long currentTime) {

        if ( requestFullpaint) {
            requestFullpaint = false;
            needsFullpaint = true;
        }
        somethingPainted = false;

        if ( forcedraw || !emptyDrawn || needsFullpaint) {
            gc.wipe( canvas, canvas.getWidth(), canvas.getHeight(), 0, 0);
            drawEmpty( canvas);
        }

        // display the level text: round info
        if ( drawLevelText( canvas, forcedraw || needsFullpaint)) {
            somethingPainted = true;
        }


        // display the playfield
        if ( playfield.draw( canvas, forcedraw || needsFullpaint)) {
            somethingPainted = true;
        }
        // The board paints into its own offscreen canvas, which is then copied at the board offset
        // on every frame, even when the board reported no change.
        if ( board.draw( gc.boardCanvas, forcedraw || needsFullpaint || boardNeedsFullpaint, currentTime)) {
            somethingPainted = true;
        }
        canvas.drawBitmap( gc.boardBitmap, gc.boardXOffset, gc.boardYOffset, gc.cPaint);

        if ( extrasBoard.draw( canvas, forcedraw || needsFullpaint, currentTime)) {
            somethingPainted = true;
        }

        if ( scoreBoard.draw( canvas, forcedraw || needsFullpaint, currentTime)) {
            somethingPainted = true;
        }

        // Clearing both flags here makes the next frame incremental unless something sets them
        // again.
        needsFullpaint = false;
        boardNeedsFullpaint = false;
    }



    /**
     * A touch first dismisses the round overlay, then advances any open story text, and only
     * otherwise is hit-tested against the playfield, board, extras and score areas in that order.
     */
    public void onTouchEvent( MotionEvent event) {
        if ( displayRoundInfo) {
            // touch in the round info leads to game start
            displayRoundInfo = false;
        } else {
            if ( gc.story.displayText == 0) {

                float x = event.getX();
                float y = event.getY();

                // act only if touch events hit one of the known areas
                if (    (x > gc.fieldXOffset)
                        && (y > gc.fieldYOffset)
                        && (x < gc.fieldXOffset + gc.fieldWidth)
                        && (y < gc.fieldYOffset + gc.fieldHeight)) {

                    // select the current triangle and play
                    if (validTouch(AREA_PLAYFIELD) && board.hasValidTile()) {


                        // do something only if selected triangle can be placed
                        selectedField = playfield.getSelectedField(event);

                        selectedColor = board.currentColor();
                        selectedPebbles = board.currentPebbles();
                        // A tile that does not fit at the selected field only raises the conflict
                        // sound and stays on the board.
                        if (playfield.wouldFit(selectedColor, selectedPebbles, selectedField)) {

                            playfield.placeTriangle(selectedColor, selectedPebbles, selectedField);
                            sc.playSound[sc.CLICK_SOUND] = true;

                            // evaluate the field after the move
                            squaresDeleted = playfield.handleUpdates();

                            if (squaresDeleted > 0) {
                                // Removing n squares scores (2n - 1) times SQUARE_MULTIPLIER: one
                                // square gives 1 times, two give 3 times, three give 5 times.
                                scoreBoard.increaseScore(squaresDeleted * GameConstants.SQUARE_MULTIPLIER + (squaresDeleted - 1) * GameConstants.SQUARE_MULTIPLIER);
                                needsFullpaint = true;
                                requestFullpaint = true;
                                sc.playSound[sc.ORGAN_SOUND] = true;
                            } else {
                                  scoreBoard.increaseScore(GameConstants.SCORE_ONE_TILE); // no squares removed: small score for the move
                            }


                            // The tile leaves the board only after a successful placement.
                            board.removeTile();
                        } else {
                            sc.playSound[sc.CONFLICT_SOUND] = true;
                        }
                    }

                } else if (    (x > gc.boardXOffset)
                        && (y > gc.boardYOffset)
                        && (x < gc.boardXOffset + gc.boardWidth)
                        && (y < gc.boardYOffset + gc.boardHeight)) {
                    // only a sound to mark the event
                    if (validTouch(AREA_BOARD)) {
                        sc.playSound[sc.CLING_SOUND] = true;
                    }
                } else if (    (x > gc.extrasXOffset)
                        && (y > gc.extrasYOffset)
                        && (x < gc.extrasXOffset + gc.extrasWidth)
                        && (y < gc.extrasYOffset + gc.extrasHeight)) {

                    if (validTouch(AREA_EXTRAS)) {
                        // event pass through the extras board
                        extrasBoard.onTouchEvent(event);
                        if (GameConstants.SHOW_LOG) Log.i("TRIGO", "GameView - Touched the extras board");
                    }
                } else if (    (x > gc.scoreXOffset)
                        && (y > gc.scoreYOffset)
                        && (x < gc.scoreXOffset + gc.scoreWidth)
                        && (y < gc.scoreYOffset + gc.scoreHeight)) {

                    if (validTouch(AREA_SCORE)) {
                        scoreBoard.shortShake();
                        if (GameConstants.SHOW_LOG) Log.i("TRIGO", "GameView - Touched the score board");
                    }
                }

            } else {
                gc.story.nextText();
            }
        }

        // Runs after every touch, including ones that only dismiss the overlay or advance the
        // story, so the tutorial can advance and round completion is checked.
        updateGameStatus(true);
    }



    /**
     * Levels 0 and 1 fill round * 4 percent and higher levels fill 10 + round * 5 percent, capped
     * at MAX_INITIAL_FILL_PERCENTAGE; for example, round 3 at level 2 gives 25.
     */
    private int fillPercentage() {
        int fillProcentage;
        if ( initialLevel == 0 || initialLevel == 1)
            fillProcentage = round * 4;
        else
            fillProcentage = 10 + round * 5;
        if ( fillProcentage > GameConstants.MAX_INITIAL_FILL_PERCENTAGE) fillProcentage = GameConstants.MAX_INITIAL_FILL_PERCENTAGE;
        return fillProcentage;
    }

    /**
     * The refill factor grows by 0.1 per initial level, and the delta grows with the round times
     * (initialLevel + 1) squared; for example, initialLevel 2 in round 3 adds about 3 * 0.01 * 9 =
     * 0.27.
     */
    private void setRefillFactor() {
        board.refillFactor = GameConstants.INITIAL_REFILL_FACTOR + initialLevel * 0.1f;
        board.refillDelta = GameConstants.INITIAL_REFILL_DELTA + round * 0.010000001f*(initialLevel+1)*(initialLevel+1);
    }

    /**
     * Resets the game to round 0 with a 3 by 3 field for the tutorial or a 4 by 4 field otherwise,
     * then fills the parts, sets refill and alarm timing, and starts the tutorial script when the
     * tutorial level is chosen.
     */
    public void startGame( int user_level, boolean saved) {
        super.startGame( user_level, saved);

        nukeUsed = false;
        // the tutorial level plays on a smaller field
        if (user_level == GameConstants.TUTORIAL_LEVEL)
            setLevel( 2);
        else
            setLevel( 3);

        initialLevel  = user_level;

        // Jokers are switched on for every challenge game.
        board.includeJokers = true;

        round = 0;
        playfield.clear();
        board.clear();
        extrasBoard.clear();
        scoreBoard.clear();


        // The initial fill runs only when the global game status equals 3.
        if ( GameConstants.gameStatus == 3) {

            // random initial fill

            if ( initialLevel != 0) {
                board.initialFill();
                displayRoundInfo = true;
            }
            playfield.initialFill( fillPercentage());

            ((ChallengePlayfield) playfield).setDeletionTarget( fillPercentage(), round);

            extrasBoard.initialFill( 2, 1);

        }
        setRefillFactor();
        // The tutorial check comes first, so it wins even if its level number would also match one
        // of the later branches.
        if ( initialLevel == GameConstants.TUTORIAL_LEVEL)
            board.alarmPeriod = GameConstants.ALARM_DURATION_TUTORIAL; // first level 0+1 to learn easy
        else if ( initialLevel == 1)
            board.alarmPeriod = GameConstants.ALARM_DURATION_EASY; // first level 0+1 to learn easy
        else if ( initialLevel == 2)
            board.alarmPeriod = GameConstants.ALARM_DURATION_MEDIUM;
        else
            board.alarmPeriod = GameConstants.ALARM_DURATION_HARD;


        if ( user_level == GameConstants.TUTORIAL_LEVEL) {

            board.manualMode = true;
            gc.story.tutorialOn = true;
            // Shows the same first tutorial text that advanceTutorial sets for step 0.
            gc.story.displayText = 120;
            playfield.tutorialFill( tutorialStep);
            needsFullpaint = true;
        } else {
            gc.story.tutorialOn = false;
        }
    }


    public int getLevel() { return level;}
    public int getInitialLevel() { return initialLevel;}



    /**
     * Sets the playfield size before updating gc offsets, because updatePlayfieldOffset reads the
     * new column and row counts; board orientation and the 2 by 1 extras layout follow, then a
     * repaint is requested.
     */
    public void setLevel( int in_level) {

        level = in_level;
        playfield.setDimensions( level + 1, level + 1);

        gc.updatePlayfieldOffset( playfield.columns, playfield.rows);
        updateOrientation();

        extrasBoard.setDimensions( 2, 1);

        requestRepaint();
        if ( GameConstants.SHOW_LOG) Log.i( "Trigo", "ChallengeMechanics.setLevel() - level=" + String.valueOf(level) + "set fieldXOffset=" + String.valueOf(gc.fieldXOffset));

    }


    /**
     * Nothing advances while the game is over or the round overlay is shown; a board change checks
     * round completion without advancing the tutorial and marks the board for a full repaint.
     */
    public void handleUpdates( long currentTime) {

        if (     (!isGameOver)
              && (!displayRoundInfo)) {
            if ( board.handleUpdates( currentTime)) {
                updateGameStatus( false);
                boardNeedsFullpaint = true;
            }

            extrasBoard.handleUpdates( currentTime);
        }
    }

    /**
     * Returns true when the board holds no valid tile or when its current tile fits somewhere on
     * the playfield; hasValidMoves reports exactly this.
     */
    private boolean boardTileFits() {
        if (    !board.hasValidTile()
                || playfield.fitsAnywhere(board.currentColor(), board.currentPebbles())) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasValidMoves() {
        return boardTileFits();
    }


    // during the tutorial only the area of the current step accepts touches
    public boolean validTouch( int area) {
        // Steps 2 and 4 accept only the playfield and step 7 accepts only the extras board; every
        // other step accepts all areas, and a rejected area raises the conflict sound.
        boolean validTouch = true;
        if  (    (tutorialStep == 2 && area != AREA_PLAYFIELD)
                || (tutorialStep == 4 && area != AREA_PLAYFIELD)
                || (tutorialStep == 7 && area != AREA_EXTRAS) ) {
            validTouch = false;
            sc.playSound[sc.CONFLICT_SOUND] = true;
        }
        return validTouch;
    }


    /**
     * Steps 0 to 9 run the tutorial in manual board mode; any other step switches manual mode off.
     */
    public void advanceTutorial() {
        if ( (tutorialStep >= 0) && (tutorialStep < 10)) {
            board.manualMode = true;

            // check the preconditions
            if (    tutorialStep != 2
                    && tutorialStep != 4
                    && tutorialStep != 7) {
                tutorialStep++;

                if ( tutorialStep == 1) {
                    board.addTile( 4, 3);
                    needsFullpaint = true;
                } else if ( tutorialStep == 4) {
                    board.addTile( 2, 2);
                    needsFullpaint = true;
                }
            } else if ( tutorialStep == 2){
                // Step 2 waits until the playfield holds 21 tiles.
                if ( playfield.numberOfTiles() == 21) {
                    tutorialStep++;
                }
            } else if ( tutorialStep == 4) {
                // Step 4 waits until the deletion target drops to 1 or below, then puts three more
                // tiles on the board.
                if ( ((ChallengePlayfield) playfield).deletionTarget <= 1) {
                    tutorialStep++;
                    board.addTile(); 
                    board.addTile();
                    board.addTile();
                }
            } else if ( tutorialStep == 7) {
                if ( nukeUsed)
                    tutorialStep++;
            }

            // Steps 0, 1, 3, 5, 6, 8 and 9 each select the next story text in turn; the gate steps
            // keep the text already shown.
            if ( tutorialStep == 0) {
                gc.story.displayText = 120;
            } else if ( tutorialStep == 1) {
                gc.story.displayText = 121;
            } else if ( tutorialStep == 3) {
                gc.story.displayText = 122;
            } else if ( tutorialStep == 5) {
                gc.story.displayText = 123;
            } else if ( tutorialStep == 6) {
                gc.story.displayText = 124;
            } else if ( tutorialStep == 8) {
                gc.story.displayText = 125;
            } else if ( tutorialStep == 9) {
                gc.story.displayText = 126;
            }
        } else {
            board.manualMode = false;
        }
    }


    /**
     * Steps 1 and 5 outline the board, steps 2 and 4 outline part of the playfield, steps 6 and 7
     * outline the right half of the extras board, and step 8 outlines its left half.
     */
    public void drawTutorialHighlights( Canvas canvas, long currentTime) {
        if ( hRect == null) hRect = new Rect();
        if (    tutorialStep == 1 
             || tutorialStep == 5) {
            hRect.set( gc.boardXOffset,
                    gc.boardYOffset,
                    gc.boardXOffset + gc.boardWidth,
                    gc.boardYOffset + gc.boardHeight);
            canvas.drawRect(  hRect, gc.tutorialBorderPaint);
        } else if ( tutorialStep == 2
                 || tutorialStep == 4) {
            // The width is computed as (fieldWidth / 4) * columns in integer arithmetic; for
            // example, a 400 wide field with 3 columns outlines 100 * 3 = 300.
            hRect.set( gc.fieldXOffset,
                    gc.fieldYOffset,
                    gc.fieldXOffset + gc.fieldWidth/4*playfield.columns,
                    gc.fieldYOffset + gc.fieldHeight/4*playfield.rows);
            canvas.drawRect(  hRect, gc.tutorialBorderPaint);
        } else if (    tutorialStep == 6
                || tutorialStep == 7) {
            hRect.set( gc.extrasXOffset + gc.extrasWidth/2*1,
                    gc.extrasYOffset + gc.extrasHeight/1*0,
                    gc.extrasXOffset + gc.extrasWidth/2*2,
                    gc.extrasYOffset + gc.extrasHeight/1*1);
            canvas.drawRect(  hRect, gc.tutorialBorderPaint);
        } else if (    tutorialStep == 8) {
            hRect.set( gc.extrasXOffset + gc.extrasWidth/2*0,
                    gc.extrasYOffset + gc.extrasHeight/1*0,
                    gc.extrasXOffset + gc.extrasWidth/2*1,
                    gc.extrasYOffset + gc.extrasHeight/1*1);
            canvas.drawRect(  hRect, gc.tutorialBorderPaint);
        }
    }




    /**
     * Advances the tutorial if requested and starts the next round
     * once the playfield is complete.
     */
    private void updateGameStatus( boolean extendTutorial) {

        // show the details of the tutorial in manual mode
        if ( gc.story.tutorialOn && extendTutorial) {
            advanceTutorial();
        }

        // On a complete playfield, scoring uses the round before it is incremented: round 0 earns
        // 1 times SCORE_FIELD_COMPLETE and round 1 earns 2 times.
        if ( playfield.isComplete()) {

            scoreBoard.increaseScore((round+1)*GameConstants.SCORE_FIELD_COMPLETE);
            round += 1;
            playfield.clear();

            // initialize the next round
            playfield.initialFill( fillPercentage());
            ((ChallengePlayfield) playfield).setDeletionTarget( fillPercentage(), round);

            board.clear();

            // During the tutorial the board stays in manual mode and no round overlay is shown;
            // outside it the overlay pauses play until the next touch.
            if ( gc.story.tutorialOn && tutorialStep < 10)
                board.manualMode = true;
            else
                displayRoundInfo = true;

            setRefillFactor();
            extrasBoard.clearDelay();

            // Initial levels 0 and 1 raise the extras multiplier by 2 per completed round, and
            // higher levels raise it by 1.
            if ( initialLevel <= 1) {
                extrasBoard.increaseMultiplyer(2);
            } else {
                extrasBoard.increaseMultiplyer(1);
            }

            starShower( random);

            sc.playSound[sc.LEVEL_COMPLETE_SOUND] = true;

            needsFullpaint = true;
            requestFullpaint = true;

            // Re-runs the step 4 gate against the refilled playfield, so the tutorial can continue
            // after the field was completed.
            if ( gc.story.tutorialOn && tutorialStep == 4) advanceTutorial();

        } else {
            // An incomplete playfield is marked as solvable instead.
            playfield.markSolvable();
        }
    }



}
