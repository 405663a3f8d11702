package com.qualedex.trigomania;

import android.graphics.Canvas;

/**
 * Phases: -1 idle, 0 triggered, 1 counting preDelta up to PHASE_DURATION, 2 counting it back down,
 * 3 done. The triangle is drawn only in phases 1 and 2, for about 2*PHASE_DURATION.
 */
public class IntroTriangle {

    public static final float PHASE_DURATION = 100;

    private GraphicsConstants gc;
    int column;
    int row;
    int corner;

    int columnSize;
    int rowSize;

    int color;

    int realX;
    int realY;

    private int phase = -1; //idle
    private long preDelta = 0;

    IntroTriangle(GraphicsConstants gc, int column, int row, int corner)
    {
        this.gc = gc;
        this.column = column;
        this.row = row;
        this.corner = corner;
        color = 0;
    }

    public void trigger(int color)
    {
        // A running animation is never restarted. Idle, pending or finished triangles accept a new
        // colour.
        if(!(phase == 1 || phase == 2)) {
            this.color = color;
            phase = 0;
        }
    }

    public void draw(Canvas canvas, long elapsed)
    {
        if(phase >= 0) {
            if(phase == 0) // if triggered, then start with phase 1
            {
                preDelta = 0;   // reset timer
                phase = 1;      // continue with phase 1
            }
            else if (phase == 1) // phase 1
            {
                preDelta += elapsed;
                if(preDelta > PHASE_DURATION) {
                    // Clamping the overshoot makes phase 2 count down from exactly PHASE_DURATION.
                    preDelta = (long)PHASE_DURATION;
                    phase = 2;    // continue with phase 2
                }
            }
            else if(phase == 2) // phase 2
            {
                preDelta -= elapsed;
                if(preDelta < 0) {
                    preDelta = 0;
                    phase = 3;    // continue with phase 3
                }
            }

            if(phase == 1 || phase == 2) {
                // draw triangle
                // first, figure out column and row sizes
                this.columnSize = gc.fieldWidth / 4;
                this.rowSize = gc.fieldHeight / 4;

                // calculate real position of triangle
                if(gc.portrait_mode) {
                    realX = gc.realFieldXOffset + column * columnSize;
                    // Adding 2 to the row puts the two triangle rows in the lower half of a
                    // four-row field.
                    realY = gc.realFieldYOffset + (row+4-2) * rowSize;
                } else {
                    // Centres six columns on the game width. For example, columnSize 100 and
                    // gameWidth 500 shift everything left by (600-500)/2 = 50.
                    realX = gc.gameXOffset + column*columnSize - (6*columnSize-gc.gameWidth)/2;
                    realY = gc.realFieldYOffset + (row+4-2) * rowSize;
                }

                // The right corner is shifted half a column right, and the down corner half a row down.
                if(corner == GameConstants.CORNER_RIGHT)
                    realX += columnSize / 2;

                if(corner == GameConstants.CORNER_DOWN)
                    realY += rowSize / 2;

                // set drawing color
                gc.introTrianglePaint.setColorFilter(gc.colorFilter[color]);
                gc.introTrianglePaint.setAlpha(255);

                // draw shadow and triangle bitmap
                canvas.drawBitmap(gc.triangleBitmap[corner][0], realX+gc.small_padding, realY+gc.small_padding, gc.shadowPaint);
                canvas.drawBitmap(gc.triangleBitmap[corner][0], realX, realY, gc.introTrianglePaint);
            }
        }
    }
}
