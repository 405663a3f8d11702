/*
 * Keeps a running integer score and paints it as five digit bitmaps, right-aligned over a board
 * bitmap, with an optional timed shake that jitters each digit randomly. The mutators (clear,
 * increaseScore, shake, shortShake, restoreState) only change state and set needsRepaint. draw is
 * the only consumer: it clears that flag, counts the shake down by the elapsed time it is given,
 * and repaints. saveState and restoreState carry score and number across a Bundle round trip.
 */
package com.qualedex.trigomania;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import java.util.Date;
import java.util.Random;

public class ScoreBoard {

    /**
     * number is the digit most recently drawn, reused as the index into numberBitmap.
     */
    private int score, number;
    /**
     * Per-digit jitter in pixels, recomputed for every digit while shaking and zeroed once the
     * shake ends.
     */
    private int xShake, yShake;
    /**
     * Dirty flag set by every mutator and cleared by draw, so a draw call paints only after a
     * change.
     */
    private boolean needsRepaint;

    // public (classes)
    public SoundConstants sc;
    public GraphicsConstants gc;
    // public (basic types)
    public long shakeCounter;
    // private
    private Random random;

    ScoreBoard(GraphicsConstants gc, SoundConstants sc){
        this.gc = gc;
        this.sc = sc;

        // random number
        long seed = new Date().getTime();
        // Seeded with the current time in milliseconds, so the jitter differs from run to run.
        this.random = new Random();
        this.random.setSeed(seed);

        // clear also sets needsRepaint, so the first draw always paints.
        clear();
    }

    public int getScore(){
        return this.score;
    }

    public Bundle saveState(){
        Bundle savedState = new Bundle();

        // score
        savedState.putInt("score", this.score);
        savedState.putInt("number", this.number);

        // return
        return savedState;
    }

    public void restoreState(Bundle savedState){
        // Resets the shake before restoring values; either value falls back to 0 when its key is
        // missing.
        clear();
        this.score = savedState.getInt("score", 0);
        this.number = savedState.getInt("number", 0);
    }

    public void clear(){
        this.score = 0;
        this.shakeCounter = 0;
        this.needsRepaint = true;
    }

    public void increaseScore(int scoreIncrease){
        this.score += scoreIncrease;
        this.needsRepaint = true;
    }

    public void shake(){
        // Shake length, counted down in draw by the same units as its elapsed argument; shortShake
        // uses 200 instead.
        this.shakeCounter = 500;
        this.needsRepaint = true;
    }

    public void shortShake(){
        this.shakeCounter = 200;
        this.needsRepaint = true;
    }

    public void drawEmpty(Canvas canvas){
        canvas.drawBitmap(this.gc.scoreBoardBitmap,
                this.gc.scoreXOffset,
                this.gc.scoreYOffset,
                this.gc.numberPaint);
    }

    /**
     * Returns false without painting unless forced, dirty or still shaking. Digit pos 0 is the
     * rightmost, placed at scoreXOffset + scoreWidth - digitWidth - padding, and each higher pos
     * sits one digit width further left.
     */
    public boolean draw(Canvas canvas, boolean forceRepaint, long elapsed){
        // only paint, if necessary
        if (!forceRepaint && !this.needsRepaint && this.shakeCounter <= 0)
            return false;

        // reset needs repaint
        this.needsRepaint = false;

        // draw scoreboard
        this.drawEmpty(canvas);

        // shake counter
        if (this.shakeCounter > 0)
            this.shakeCounter -= elapsed;
        // Clamps an overshoot below zero and settles the digits back to their resting place.
        if (this.shakeCounter <= 0){
            this.shakeCounter = 0;
            this.xShake = 0;
            this.yShake = 0;
        }

        // draw number
        for (int pos = 0; pos < 5; pos++){

            // extract number from score
            this.number = (int)Math.round(Math.floor(((double)this.score / Math.pow(10, pos))) % 10);
            // Picks decimal digit pos, e.g. score 1234 at pos 2: 1234 / 100 = 12.34, floor 12, 12
            // % 10 = 2. Only the low five digits of a larger score are shown.
            if (this.number > 9)
                this.number = 9;

            // calculate shaking
            if (this.shakeCounter > 0){
                // nextInt(2p) gives 0..2p-1, so the offset spans -p..p-1, e.g. -4..3 for
                // small_padding 4; nextInt needs small_padding above zero.
                this.xShake = this.random.nextInt(2*this.gc.small_padding) - this.gc.small_padding;
                this.yShake = this.random.nextInt(2*this.gc.small_padding) - this.gc.small_padding;
            }

            // draw number
            canvas.drawBitmap(this.gc.numberBitmap[this.number],
                    this.gc.scoreXOffset + this.gc.scoreWidth - this.gc.numberBitmap[0].getWidth() * (pos + 1) - this.gc.padding + this.xShake,
                    this.gc.scoreYOffset + ((this.gc.scoreHeight - this.gc.numberBitmap[0].getHeight()) / 2) + this.yShake,
                    this.gc.numberPaint);
        }

        // return true, as something has been drawn
        return true;
    }

    public void pause(){

    }

    public void resume(){

    }

}
