package com.qualedex.trigomania;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Time mode. The score is the TimeBoard clock, so every cast of scoreBoard relies on the
 * constructor assigning a TimeBoard.
 */
public class TimeMechanics extends ClassicMechanics {

    private Rect hRect;     // tutorial highlight rectangle

    TimeMechanics(Trigo trigo, GraphicsConstants gc, SoundConstants sc) {

        super(trigo, gc, sc);

        // board type specific members
        scoreBoard = new TimeBoard(gc, sc);

    }
    @Override
    public void pause() {
        super.pause();
        ((TimeBoard)scoreBoard).pause();
    }
    @Override
    public void resume() {
        super.resume();
        ((TimeBoard)scoreBoard).resume();
    }

    @Override
    public int getScore() {
        // The elapsed time is truncated to an int.
        return (int)((TimeBoard)scoreBoard).getTime();
    }
    public String scoreText() {
        return(GameConstants.timeToString(((TimeBoard)scoreBoard).getTime()));
    }

    private void addSeconds(int seconds) {
        ((TimeBoard)scoreBoard).addSeconds(seconds);
        scoreBoard.shake();
        sc.playSound[sc.CLING_SOUND] = true;     // add time sound
    }

    public void handleExtra(int xtra) {
        switch(xtra) {
            // The reshuffle extra is progressive fill; every other value does nothing in this mode.
            case ExtrasElement.TYPE_RESHUFFLE: {
                // progressive fill - if it was already on, don't add seconds for it
                if(!board.inProgressiveFill) {
                    // add 5 seconds
                    storeUndo();
                    // The undo snapshot is stored first so it holds the board from before the
                    // fill.
                    board.triggerProgressiveFill();
                    addSeconds(GameConstants.RESHUFFLE_MALUS);
                }
                break;
            }
        }
    }

    public void jokerPlaced() {
        // add 10 seconds
        addSeconds(GameConstants.JOKER_MALUS);
    }

    public void initializeBoards() {

        if(GameConstants.gameStatus == 3) {
            // initial fill
            board.initialFill();
            playfield.initialFill(fillPercentage());
        }
        extrasBoard.initialFill(0, 0);

    }

    public void specificStart(int user_level) {
        // In the tutorial the clock is not started here but in nextText. Otherwise the clock
        // starts only if the game is not already over.
        if(user_level == GameConstants.TUTORIAL_LEVEL) {
            // tutorial start
            gc.story.tutorialOn = true;
            gc.story.displayText = 110;     // start text
            playfield.tutorialFill(tutorialStep);
        } else {
            gc.story.tutorialOn = false;
            if(!isGameOver) {
                ((TimeBoard)scoreBoard).start();
            }
        }

        board.includeJokers = true;
        board.autoRefill = true;    // time game uses the refill feature

    }

    public void nextText() {

        // The timer starts when text 1000 or the end-of-tutorial text 115 is dismissed. The check
        // must come before gc.story.nextText(), which moves displayText on.
        if(gc.story.displayText == Story.HIGHSCORE_TEXT || gc.story.displayText == 115) {
            ((TimeBoard)scoreBoard).start();
        }

        gc.story.nextText();

    }


    /**
     * Tutorial step 1 accepts only the board and step 3 only the playfield. Any other area at
     * those steps is refused with the error sound; all other steps accept everything.
     */
    @Override
    public boolean validTouch(int area) {
        // if the tutorial is on, only allow very specific moves
        if((tutorialStep == 1 && area != AREA_BOARD) || (tutorialStep == 3 && area != AREA_PLAYFIELD)){
            sc.playSound[sc.CONFLICT_SOUND] = true;     // error sound
            return false;
        } else {
            return true;
        }
    }

    /**
     * Steps 1 and 4 wait for a condition. Every other step in 0..7 advances on each call, and
     * updateGameStatus calls this on every update while the tutorial is on. Step 8 or any negative
     * step never moves.
     */
    public void advanceTutorial() {

        // reaching 8 means the end of the tutorial
        if(tutorialStep >= 0 && tutorialStep < 8) {

            if(tutorialStep == 1 || tutorialStep == 4) {
                if(tutorialStep == 1) {
                    // waiting for a correct highlight
                    if(board.highlightValid()){
                        tutorialStep++;
                    }
                } else if(tutorialStep == 4) {
                    // waiting for five tiles on the playfield
                    if(playfield.numberOfTiles() == 5) {
                        tutorialStep++;
                    }
                }
            } else {
                // if nothing specific is needed, just go to next tutorial
                tutorialStep++;
            }

            // Texts follow the new step. Steps 1 and 4 set no text, so the previous text stays up.
            if(tutorialStep == 0) {
                gc.story.displayText = 110;     // standard text to start tutorial
            } else if(tutorialStep == 2) {
                gc.story.displayText = 111;
            } else if(tutorialStep == 3) {
                gc.story.displayText = 112;
            } else if(tutorialStep == 5) {
                gc.story.displayText = 113;
            } else if(tutorialStep == 6) {
                gc.story.displayText = 114;
            } else if(tutorialStep == 7) {
                gc.story.displayText = 115;     // end of tutorial
            }
        }
    }

    /**
     * Step 1 frames the board and step 4 the playfield, using quarter-size cells. Steps 5 and 6
     * frame the left and right halves of the extras strip; extrasWidth 200 gives x 0–100 and
     * 100–200.
     */
    public void drawTutorialHighlights(Canvas localcanvas, long frameTime) {
        // The Rect is allocated once and reused on every frame.
        if(hRect == null) {
            hRect = new Rect();
        }
        if(tutorialStep == 1) {
            hRect.set(gc.boardXOffset, gc.boardYOffset, gc.boardXOffset + gc.boardWidth, gc.boardYOffset + gc.boardHeight);
            localcanvas.drawRect(hRect, gc.tutorialBorderPaint);
        } else if(tutorialStep == 4) {
            hRect.set(gc.fieldXOffset, gc.fieldYOffset, gc.fieldXOffset + (gc.fieldWidth / 4) * playfield.columns, gc.fieldYOffset + (gc.fieldHeight / 4) * playfield.rows);
            localcanvas.drawRect(hRect, gc.tutorialBorderPaint);
        } else if(tutorialStep == 5) {
            hRect.set(gc.extrasXOffset + (gc.extrasWidth / 2) * 0, gc.extrasYOffset + (gc.extrasHeight / 1) * 0, gc.extrasXOffset + (gc.extrasWidth / 2) * 1, gc.extrasYOffset + (gc.extrasHeight / 1) * 1);
            localcanvas.drawRect(hRect, gc.tutorialBorderPaint);
        } else if(tutorialStep == 6) {
            hRect.set(gc.extrasXOffset + (gc.extrasWidth / 2) * 1, gc.extrasYOffset + (gc.extrasHeight / 1) * 0, gc.extrasXOffset + (gc.extrasWidth / 2) * 2, gc.extrasYOffset + (gc.extrasHeight / 1) * 1);
            localcanvas.drawRect(hRect, gc.tutorialBorderPaint);
        }
    }


    /**
     * Always false here; refilling is left to board.autoRefill instead.
     */
    public boolean autoFill() {
        // no auto fill for the time game mode
        return false;
    }



    public void updateGameStatus() {
        // if the tutorial is on, check for transitions
        if(gc.story.tutorialOn) {
            advanceTutorial();
        }

        // The clock stops before isGameOver is set, so the final time is frozen as the score.
        if(playfield.isComplete()) {
            ((TimeBoard)scoreBoard).stop();
            starShower(r);
            isGameOver = true;

            // play gamewon sound
            sc.playSound[sc.WON_SOUND] = true;

            // we need a FULL repaint after filling the board
            needsFullpaint = true;
            requestFullpaint = true;
        } else if(!playfield.markSolvable()){
            // The tutorial flag makes text 102 appear at most once when nothing on the playfield is
            // solvable.
            if(gc.story.tutorialOn && !gc.story.tutorialShown[Story.TUTORIAL_TILE_TO_RED]) {
                gc.story.tutorialShown[Story.TUTORIAL_TILE_TO_RED] = true;
                gc.story.displayText = 102;
            }
        }
    }
}
