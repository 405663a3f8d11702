/*
 * Runs the challenge board as a six-slot queue of triangles on the stored grid, with field(int)
 * giving the slot order. handleUpdates drives it each frame: it advances every slot and counts
 * time toward the next refill. When no slot is empty it starts an alarm, and the alarm's expiry is
 * reported to the game through alarmExpired. removeTile shifts tiles along the queue, speeds up
 * refills and stops the alarm. draw and drawHighlights repaint the slots and a red overlay that
 * deepens as the alarm runs out. Both the string form and the Bundle form append the refill and
 * alarm state after the base board's data.
 */
package com.qualedex.trigomania;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;

public class BoardChallenge extends Board {

    private ChallengeMechanics game;
    private long alarmTimer;
    public long alarmPeriod;
    private boolean alarmMode;
    public boolean manualMode;
    private long totalElapsed;
    public float refillFactor; // a new tile is added every 10000/refillFactor milliseconds
    public float refillDelta; // added to refillFactor each time a tile is removed
    private boolean refilled;
    private boolean needsFullpaint;

    private boolean lastAddResult;
    private boolean hadUpdates;

    private int updateIndex;
    private int drawIndex;

    @Override
    public int stringLength()
    {
        // two floats of 20 characters, three longs of 15, two booleans of 1
        return super.stringLength() + 2*20+3*15+2*1;
    }

    @Override
    public String toString()
    {
        String result = super.toString();

        result += GameConstants.floatToString(refillFactor);
        result += GameConstants.floatToString(refillDelta);
        result += GameConstants.longToString(totalElapsed);
        result += GameConstants.longToString(alarmTimer);
        result += GameConstants.longToString(alarmPeriod);
        result += GameConstants.booleanToString(alarmMode);
        result += GameConstants.booleanToString(manualMode);

        return result;
    }

    @Override
    public Bundle saveState() {

        Bundle result = super.saveState();

        result.putFloat("refillFactor", refillFactor);
        result.putFloat("refillDelta", refillDelta);

        result.putLong("totalElapsed", totalElapsed);
        result.putLong("alarmTimer", alarmTimer);
        result.putLong("alarmPeriod", alarmPeriod);

        result.putBoolean("alarmMode", alarmMode);
        result.putBoolean("manualMode", manualMode);

        return result;
    }

    @Override
    public boolean fromString(String str)
    {
        int p = 0, l;
        boolean result = true;

        if (str.length()!=stringLength())
            return false;

        // The base part takes the first super.stringLength characters and is parsed by Board; its
        // own result is not used here.
        super.fromString(str.substring(0, super.stringLength()));

        p += super.stringLength();
        l = 20;
        // The fallback values match the ones restoreState uses for missing keys.
        refillFactor = GameConstants.stringToFloat(str,p,GameConstants.INITIAL_REFILL_FACTOR); p += l;
        refillDelta = GameConstants.stringToFloat(str,p,GameConstants.INITIAL_REFILL_DELTA); p += l;

        l = 15;
        totalElapsed = GameConstants.stringToLong(str,p,0); p += l;
        alarmTimer = GameConstants.stringToLong(str,p,0); p += l;
        alarmPeriod = GameConstants.stringToLong(str,p,GameConstants.ALARM_DURATION_MEDIUM); p += l;

        l = 1;
        alarmMode = GameConstants.stringToBoolean(str,p, false); p +=l;
        manualMode = GameConstants.stringToBoolean(str,p, false); p +=l;

        return result;
    }

    @Override
    public void restoreState(Bundle savedInstanceState)
    {
        super.restoreState(savedInstanceState);

        refillFactor = savedInstanceState.getFloat("refillFactor", GameConstants.INITIAL_REFILL_FACTOR);
        refillDelta = savedInstanceState.getFloat("refillDelta", GameConstants.INITIAL_REFILL_DELTA);

        totalElapsed = savedInstanceState.getLong("totalElapsed", 0);
        alarmTimer = savedInstanceState.getLong("alarmTimer", 0);
        alarmPeriod = savedInstanceState.getLong("alarmPeriod", GameConstants.ALARM_DURATION_MEDIUM);

        alarmMode = savedInstanceState.getBoolean("alarmMode", false);
        manualMode = savedInstanceState.getBoolean("manualMode", false);
    }

    @Override
    public void clear()
    {
        super.clear();

        alarmMode = false;
        manualMode = false;
        totalElapsed = 0;
    }

    public void nuke()
    {
        // stopAlarm must run before clear, because clear sets alarmMode to false and stopAlarm
        // would then skip stopping the siren.
        stopAlarm();
        clear();
        int i,j;

        for (i=0; i<GameConstants.MAX_BOARD_COLUMNS; i++)
            for (j=0; j<GameConstants.MAX_BOARD_ROWS; j++)
                ((BoardTriangleChallenge)field[i][j]).blowUp();

        // After every triangle is blown up, the current-tile position gets a joker with zero
        // pebbles.
        field(columns-1, rows-1).set(GameConstants.COLOR_JOKER, 0);
        needsFullpaint = true;
    }

    /**
     * The current tile is the one at field(columns-1, rows-1); on a 3 by 2 board in either
     * orientation that is storage field[2][1], which is slot 5.
     */
    public boolean hasValidTile()
    {
        return (field(columns-1, rows-1).color != GameConstants.COLOR_EMPTY);
    }

    public int currentColor()
    {
        return field(columns-1, rows-1).color;
    }

    public int currentPebbles()
    {
        return field(columns-1, rows-1).pebbles;
    }

    BoardChallenge(GraphicsConstants gc, SoundConstants sc, ChallengeMechanics game)
    {
        super(gc, sc);
        this.game = game;

        // The array must exist before init below fills it; Board's constructor has already run
        // without it.
        field = new BoardTriangleChallenge[GameConstants.MAX_BOARD_COLUMNS][GameConstants.MAX_BOARD_ROWS];

        init();

        alarmMode = false;
        manualMode = false;
    }

    /**
     * Slots run along row 0 from column 2 to column 0, then back along row 1 from column 0 to
     * column 2, forming a U; any other index gives null.
     */
    private BoardTriangleChallenge field(int i)
    {
        if (i==0)
            return (BoardTriangleChallenge)field[2][0];
        else if (i==1)
            return (BoardTriangleChallenge)field[1][0];
        else if (i==2)
            return (BoardTriangleChallenge)field[0][0];
        else if (i == 3)
            return (BoardTriangleChallenge)field[0][1];
        else if (i==4)
            return (BoardTriangleChallenge)field[1][1];
        else if (i==5)
            return (BoardTriangleChallenge)field[2][1];

        return null;
    }

    private void stopAlarm()
    {
        if (alarmMode)
        {
            alarmMode = false;
            alarmTimer = 0;

            game.app.getGameView().getSoundThread().stopSiren();
        }
    }

    public void removeTile()
    {
        // Each slot takes its predecessor's tile, so the queue moves toward slot 5 and slot 5's
        // old tile is overwritten; an empty predecessor clears the slot.
        for (int i=5; i>0; i--)
            if (!field(i-1).isEmpty())
                field(i).set(field(i-1));
            else
                field(i).clear();

        field(0).clear();

        needsFullpaint = true;

        // Removals shorten the refill interval by growing refillFactor. For example, factor 1 with
        // delta 0.5 becomes factor 1.5, and delta is then scaled by REFILL_REDUCTION for the next
        // removal.
        refillFactor += refillDelta;
        refillDelta *= GameConstants.REFILL_REDUCTION;

        // Removing a tile frees a slot, so any running alarm is stopped.
        stopAlarm();
    }

    public boolean addTile()
    {
        int i;
        refilled = false;

        // Searches from slot 5 down and fills only the highest empty slot; false means every slot
        // was full.
        for (i=5; i>=0 && !refilled; i--)
            if (field(i).isEmpty())
            {
                field(i).randomFill();
                refilled = true;
            }

        return refilled;
    }

    public boolean addTile(int color, int pebbles)
    {
        int i;
        refilled = false;

        for (i=5; i>=0 && !refilled; i--)
            if (field(i).isEmpty())
            {
                field(i).set(color, pebbles, -1, 0);
                refilled = true;
            }

        return refilled;
    }

    public void setDelay(long timeElapsed)
    {
        // Pulling totalElapsed back postpones the next refill by timeElapsed, and a running alarm
        // gets the same extra time.
        totalElapsed -= timeElapsed;

        if (alarmMode)
        {
            alarmTimer += timeElapsed;

            game.app.getGameView().getSoundThread().stopSiren();
            startAlarm(timeElapsed);
        }
    }

    private void startAlarm(long delta)
    {
        // The siren is picked from the period: two seconds, one and a half, or else one.
        if (delta == GameConstants.ALARM_DURATION_TUTORIAL)
            sc.playSound[sc.SIREN_TWOSEC_SOUND] = true;
        else if (delta == GameConstants.ALARM_DURATION_EASY)
            sc.playSound[sc.SIREN_TWOSEC_SOUND] = true;
        else if (delta == GameConstants.ALARM_DURATION_MEDIUM)
            sc.playSound[sc.SIREN_ONEHALFSEC_SOUND] = true;
        else
            sc.playSound[sc.SIREN_ONESEC_SOUND] = true;

    }

    @Override
    public boolean handleUpdates(long timeElapsed)
    {
        hadUpdates = false;

        // In manual mode the refill clock stands still, so no timed refill happens.
        if (!manualMode)
        {
            totalElapsed += timeElapsed;
        }

        for (updateIndex = 5; updateIndex >= 0; updateIndex--)
            if (field(updateIndex).handleUpdates(timeElapsed))
                hadUpdates = true;

        if (alarmMode)
        {
            // Fires once as a timer extended by setDelay counts down past the period, restarting
            // the siren at its normal length: with period 3000, timer 3500 and 600 elapsed, 3500 >
            // 3000 and 2900 < 3000.
            if (alarmTimer > alarmPeriod && alarmTimer-timeElapsed < alarmPeriod)
            {
                game.app.getGameView().getSoundThread().stopSiren ();
                startAlarm(alarmPeriod);
            }


            alarmTimer -= timeElapsed;
            // alarmMode is cleared before alarmExpired is called, so the game is told only once.
            if (alarmTimer < 0 )
            {
                alarmMode = false;
                game.alarmExpired();
            }
        }

        // The clock restarts at zero whether or not a tile fit, so the next attempt waits a full
        // interval.
        if (totalElapsed > GameConstants.TIME_BETWEEN_CHALLENGE_TRIANGLES/refillFactor)
        {
            lastAddResult = addTile();
            hadUpdates = lastAddResult ? true : hadUpdates;
            totalElapsed = 0;

            // A full queue starts the alarm with a full period; while the alarm runs, further
            // failed refills do not restart it.
            if (!lastAddResult && !alarmMode)
            {
                alarmMode = true;
                alarmTimer = alarmPeriod;
                startAlarm(alarmPeriod);
            }
        }

        return hadUpdates;
    }

    @Override
    public void initialFill()
    {
        // Only the current-tile position is filled at the start.
        field(columns-1, rows-1).randomFill();
    }

    private void init()
    {

        int i,j;

        // Every stored cell gets a challenge triangle, and refill pacing returns to its initial
        // values.
        for (i=0; i<GameConstants.MAX_BOARD_COLUMNS; i++)
            for (j=0; j<GameConstants.MAX_BOARD_ROWS; j++)
                field[i][j] = new BoardTriangleChallenge(i,j,gc,this);

        refillFactor = GameConstants.INITIAL_REFILL_FACTOR;
        refillDelta = GameConstants.INITIAL_REFILL_DELTA;
    }

    Rect r1, r2;

    public void drawHighlights(Canvas canvas)
    {
        if (r1 == null)
            r1 = new Rect();
        if (r2 == null)
            r2 = new Rect();

        if (gc.portrait_mode)
        {
            // In portrait, r1 covers the top half and r2 the left two thirds of the bottom half.
            // In landscape, r1 covers the left half and r2 the top two thirds of the right half.
            r1.set(gc.boardXOffset, gc.boardYOffset, gc.boardXOffset+gc.boardWidth, gc.boardYOffset+gc.boardHeight/2);
            r2.set(gc.boardXOffset, gc.boardYOffset+gc.boardHeight/2, gc.boardXOffset+2*gc.boardWidth/3, gc.boardYOffset+gc.boardHeight);
        }
        else
        {
            r1.set(gc.boardXOffset, gc.boardYOffset, gc.boardXOffset+gc.boardWidth/2, gc.boardYOffset+gc.boardHeight);
            r2.set(gc.boardXOffset+gc.boardWidth/2, gc.boardYOffset, gc.boardXOffset+gc.boardWidth, gc.boardYOffset+2*gc.boardHeight/3);
        }

        canvas.drawRect(r1, gc.overlayPaint);
        canvas.drawRect(r2, gc.overlayPaint);

        if (alarmMode)
        {
            // Alpha ramps from 0 at alarm start to 255 at expiry: with period 4000 and 1000 left,
            // 3000/4000*255 gives about 191. A timer extended past the period shows a faint 50.
            if (alarmTimer>alarmPeriod)
                gc.redHighlightPaint.setAlpha(50);
            else
                gc.redHighlightPaint.setAlpha(Math.round(((float)(alarmPeriod-alarmTimer))/alarmPeriod*255));

            canvas.drawRect(r1, gc.redHighlightPaint);
            canvas.drawRect(r2, gc.redHighlightPaint);
        }
    }

    @Override
    public boolean draw(Canvas canvas, boolean fullRedraw, long timeElapsed)
    {
        boolean result = false;

        // A pending full paint from removeTile or nuke forces one full redraw, which first clears
        // the board area.
        if (needsFullpaint)
        {
            fullRedraw = true;
            needsFullpaint = false;
        }

        if (fullRedraw)
            gc.clearAsynch(canvas, gc.boardWidth, gc.boardHeight, gc.boardXOffset, gc.boardYOffset);

        for (drawIndex = 0; drawIndex < 6; drawIndex++)
            if (field(drawIndex).draw(canvas, columns, rows, fullRedraw, timeElapsed))
                result = true;

        return result;
    }
}
