/*
 * Runs a minutes-and-seconds clock in the score area: start stamps the wall-clock start,
 * addSeconds moves that start back, stop turns the difference into score, and draw paints either
 * the live elapsed time or the stored score as four digit bitmaps around a fixed glyph. Pause and
 * resume park the running flag and shift startTime past the paused span. saveState stores a
 * wall-clock stamp so restoreState can shift the stored times by the gap. Drawing, shake and sound
 * use gc, sc and shakeCounter from ScoreBoard.
 */
package com.qualedex.trigomania;

import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;

import java.util.Random;

public class TimeBoard extends ScoreBoard {

    private long currentTime;
    private int number;
    private boolean timeIsRunning;
    private boolean previousTimeIsRunning;
    private boolean lastPaintDone;
    /**
     * Wall-clock time of the last pause, or 0 when none is pending; onResume treats 0 as nothing
     * to shift.
     */
    private long pausedAtTime = 0;
    private long startTime, endTime, score;
    private long timeValue;
    private String timeString;
    private Random random = new Random();                                               // Random generator
    private int xShake, yShake;

    TimeBoard(GraphicsConstants gc2, SoundConstants sc) {
        super(gc2, sc);
        random.setSeed(System.currentTimeMillis());
        startTime = 0;
        endTime = 0;
        score = 0;
        timeIsRunning = false;
        lastPaintDone = false;
      
        clear();
    }

    public long getTime() {
        return score;
    }

    @Override
    public void pause() {
        if (GameConstants.SHOW_LOG) Log.i("Trigo", "TimeBoard.pause() called");
        onPause();
        previousTimeIsRunning = timeIsRunning;
        timeIsRunning = false;
    }

    @Override
    public void resume() {
        if (GameConstants.SHOW_LOG) Log.i("Trigo", "TimeBoard.resume() called");
        timeIsRunning = previousTimeIsRunning;
        onResume();
    }

    public void onPause() {
        pausedAtTime = System.currentTimeMillis();
    }

    public void onResume() {
        if (timeIsRunning && pausedAtTime != 0)          // Shift the start time by the paused duration
            startTime = startTime + (System.currentTimeMillis() - pausedAtTime);
        pausedAtTime = 0;
    }

    @Override
    public Bundle saveState() {
        Bundle map = new Bundle();

        map.putInt("number", number);
        map.putBoolean("timeIsRunning", timeIsRunning);
        map.putBoolean("previousTimeIsRunning", previousTimeIsRunning);
        map.putBoolean("lastPaintDone", lastPaintDone);
        map.putLong("score", score);
        map.putLong("startTime", startTime);
        map.putLong("endTime", endTime);
        map.putLong("pausedAtTime", pausedAtTime);
		map.putLong("currentTime", System.currentTimeMillis());

        return map;
    }

    @Override
    public void restoreState(Bundle map) {
        // clear runs first so shakeCounter, which is not saved, starts at 0.
        clear();

        number = map.getInt("number", 0);
        timeIsRunning = map.getBoolean("timeIsRunning", false);
        previousTimeIsRunning = map.getBoolean("previousTimeIsRunning", false);
        lastPaintDone = map.getBoolean("lastPaintDone", false);
        score = map.getLong("score", 0);
        startTime = map.getLong("startTime", 0);
        endTime = map.getLong("endTime", 0);
        pausedAtTime = map.getLong("pausedAtTime", 0);
        // The stamp defaults to now, so a bundle without it gives a zero shift; a running clock's
        // startTime moves forward by the gap between save and restore, and a pending pause stamp
        // moves by the same gap.
        Long savedTime = map.getLong("currentTime", System.currentTimeMillis());
		if (timeIsRunning) startTime += System.currentTimeMillis() - savedTime;
		if (pausedAtTime != 0) pausedAtTime += System.currentTimeMillis() - savedTime;

        if (GameConstants.SHOW_LOG)
			Log.i("Trigo",
                    "TimeBoard restoreState - timeIsRunning=" + timeIsRunning
                            + " - Time adjusted by "
                            + (System.currentTimeMillis() - savedTime) + "ms");
    }

    @Override
    public void clear() {
        score = 0;
        startTime = 0;
        endTime = 0;
        shakeCounter = 0;
        timeIsRunning = false;
    }

    public void start() {
        startTime = System.currentTimeMillis();
        // 5,999,000 ms, the 99:59 limit of the four-digit display; draw ignores score while
        // running, so this value shows only through getTime before stop.
        score = (99 * 60 + 59) * 1000;
        timeIsRunning = true;
        lastPaintDone = false;
    }

    public void addSeconds(int seconds) {              // Add seconds to the time board
        startTime -= seconds * 1000;                  // Moving the start back makes the shown time grow
        sc.playSound[sc.BEAT_SOUND] = true;
    }

    public void stop() {
        endTime = System.currentTimeMillis();
        // Started at 1000 ms and stopped at 66000 ms gives 65000 ms, drawn as 01:05.
        score = endTime - startTime;
        timeIsRunning = false;
        lastPaintDone = false;
    }

    @Override
    public boolean draw(Canvas c, boolean forceDraw, long timeStep) {
        // Drawing is skipped only when the clock is stopped, the last paint is flagged done and
        // the caller does not force it.
        if (!timeIsRunning && lastPaintDone && !forceDraw)
            return false;

        drawEmpty(c);

        // shakeCounter counts down by the frame time; at 0 the offsets reset so the digits come to
        // rest.
        if (shakeCounter > 0)
            shakeCounter -= timeStep;
        if (shakeCounter <= 0) {
            shakeCounter = 0;
            xShake = 0;
            yShake = 0;
        }

        if (timeIsRunning) {
            currentTime = System.currentTimeMillis();
            // Minutes wrap at 100 and seconds at 60 to form an MMSS string; 125000 ms gives 0205
            // when str2 yields two digits, which parseInt turns into 205.
            timeString = GameConstants.str2((currentTime - startTime) / 60000 % 100)
                    + GameConstants.str2((currentTime - startTime) / 1000 % 60);
        } else {
            timeString = GameConstants.str2(score / 60000 % 100) + GameConstants.str2(score / 1000 % 60);
            lastPaintDone = false;
        }
    
        timeValue = Integer.parseInt(timeString);
       
        // Passes 0 to 3 take decimal digit i from the right of timeValue; seconds go in slots 1
        // and 2 from the right edge and minutes in slots 4 and 5, leaving slot 3 for
        // numberBitmap[11], drawn on pass 4.
        for (int i = 0; i < 5; i++) {
        	if (i < 4) {
                number = (int) Math.round(Math.floor(timeValue / Math.pow(10, i)) % 10);
                if (number > 9)
                    number = 9;
        		if (shakeCounter > 0) {
                    // Each glyph gets its own offset in [-small_padding, small_padding), so
                    // small_padding must be positive or nextInt throws.
                    xShake = random.nextInt(gc.small_padding * 2) - gc.small_padding;
                    yShake = random.nextInt(gc.small_padding * 2) - gc.small_padding;
        		}

        		if (i < 2)
        			c.drawBitmap(gc.numberBitmap[number], (gc.scoreXOffset + gc.scoreWidth) - gc.numberBitmap[0].getWidth() * (i+1) - gc.padding + xShake, gc.scoreYOffset + ((gc.scoreHeight - gc.numberBitmap[0].getHeight())/2) + yShake, gc.numberPaint);
        		else
        			c.drawBitmap(gc.numberBitmap[number], (gc.scoreXOffset + gc.scoreWidth) - gc.numberBitmap[0].getWidth() * (i+2) - gc.padding + xShake, gc.scoreYOffset + ((gc.scoreHeight - gc.numberBitmap[0].getHeight())/2) + yShake, gc.numberPaint);
        	}
        	else {
        		if (shakeCounter > 0) {
                    xShake = random.nextInt(gc.small_padding * 2) - gc.small_padding;
                    yShake = random.nextInt(gc.small_padding * 2) - gc.small_padding;
        		}
        		c.drawBitmap(gc.numberBitmap[11], (gc.scoreXOffset + gc.scoreWidth) - gc.numberBitmap[0].getWidth() * 3 - gc.padding + xShake, gc.scoreYOffset + ((gc.scoreHeight - gc.numberBitmap[0].getHeight())/2) + yShake, gc.numberPaint);
        	}
        }

        return true;
    }
}
