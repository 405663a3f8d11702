/*
 * Animates a highlight marker over one cell of a 4 by 4 field grid. set places it and clears any
 * running animation, and init then starts a timed run. handleUpdates turns elapsed time into a
 * progress value offsetFactor from 0 to 1, and draw paints from that value. As progress goes from
 * 0 to 1, the marker is a rounded rectangle rotated into a diamond whose size and stroke grow
 * while it fades in and back out. draw paints nothing outside a running animation, and it changes
 * the color, stroke and alpha of the shared gc.squarePaint.
 */
package com.qualedex.trigomania;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;

public class Square {

    private int x, y, corner, columnSize, rowSize, realX, realY, strokeSize;
    private long moveTime, totalElapsed;
    private float offsetFactor;
    private boolean isInMovement, initialized;
    // private
    private GraphicsConstants gc;
    private RectF r1;

    // constructor
    Square(GraphicsConstants gc){
        // Corner 5 is the value draw skips, so the square paints nothing until set gives it
        // another corner.
        this.corner = 5;
        this.gc = gc;
        this.r1 = new RectF();

        this.clear();
    }

    public void set(int x, int y, int corner){
        // Any running animation is dropped, so init must follow set to animate again.
        this.clear();

        this.x = x;
        this.y = y;
        this.corner = corner;
        this.initialized = true;
    }

    // clear
    private void clear(){
        this.moveTime = 0;
        this.isInMovement = false;
        this.initialized = false;
    }

    // init()
    public void init(long moveTime){
        // moveTime is the divisor for progress in handleUpdates.
        this.moveTime = moveTime;
        this.totalElapsed = 0;
        this.offsetFactor = 0;
        this.isInMovement = true;

    }

    // advances the animation; returns false while still in movement
    public boolean handleUpdates(long elapsed){

        // handle, if in movement
        if (this.isInMovement && this.initialized){
            this.totalElapsed += elapsed;
            if (GameConstants.SHOW_LOG)
                Log.i("Trigo", "Square - handleUpdates - " + this.x + "/" + this.y + "/" + this.corner + " - totalElapsed=" + this.totalElapsed);
            // Progress is the fraction of moveTime used, e.g. 100 of 400 gives 0.25; an overshoot
            // on the last frame is clamped to 1.
            this.offsetFactor = (float)this.totalElapsed / this.moveTime;
            if (this.offsetFactor > 1){
                this.offsetFactor = 1;
            }

            // handle next Square
            if (this.totalElapsed < this.moveTime){
                // The caller is told the animation is still running. On the frame that reaches
                // moveTime, movement stops and true is returned, which is also the result whenever
                // nothing is moving.
                return false;
            }
            // last frame
            this.isInMovement = false;
        }

        return true;
    }

    /**
     * Returns true for every running animation, even with corner 5 where nothing is painted.
     */
    public boolean draw(Canvas canvas){
        // is paint necessary?
        if (!this.isInMovement || !this.initialized)
            return false;

        if (GameConstants.SHOW_LOG)
            Log.i("Trigo", "Paint Square - " + this.x + "/" + this.y + "/" + this.corner +
                    " - totalElapsed=" + this.totalElapsed);

        // not for Conflict Square


        if (this.corner != 5){

            // columnSize / rowSize
            this.columnSize = this.gc.fieldWidth / 4;
            // Cell size is the field divided into 4 columns and 4 rows, using integer division.
            this.rowSize = this.gc.fieldHeight / 4;

            if (GameConstants.SHOW_LOG)
                Log.i("Trigo", "Paint Square: columnSize=" + this.columnSize + " - rowSize=" + this.rowSize);

            // coordinates
            this.realX =  this.gc.fieldXOffset + this.x * this.columnSize;
            this.realY =  this.gc.fieldYOffset + this.y * this.rowSize;

            // Corner 3 moves the marker by half a cell right and down from the cell's top-left.
            if (this.corner == 3){
                this.realX += this.columnSize / 2;
                this.realY += this.rowSize / 2;
            }

            if (GameConstants.SHOW_LOG)
                Log.i("Trigo", "Paint Square: realX=" + this.realX + " - realY=" + this.realY);

            // paint
            this.gc.squarePaint.setColor(Color.YELLOW);
            // columnSize/5 is integer division before scaling, e.g. cell 100 gives a stroke of 0
            // at the start, 10 halfway and 20 at the end.
            this.strokeSize = Math.round(this.columnSize/5 * this.offsetFactor);
            this.gc.squarePaint.setStrokeWidth(this.strokeSize);
            // Alpha rises from 50 at the start to 250 at progress 0.5, then falls back to 50 at 1;
            // both branches give 250 at 0.5, so there is no jump.
            if (this.offsetFactor < 0.5f){
                this.gc.squarePaint.setAlpha(Math.round(this.offsetFactor*400 + 50));
            }else{
                this.gc.squarePaint.setAlpha(Math.round(400 - this.offsetFactor*400 + 50));
            }

            // Each edge moves outwards by one cell over the run, e.g. columnSize 100 with stroke
            // 0: left 25+50=75 and right round(166.4)-50=116 at the start, then -25 and 216 at the
            // end, so the width grows from 41 to 241.
            this.r1.set(
                    (this.realX + Math.round((double) this.columnSize *0.25) + this.strokeSize /2) + this.columnSize /2 - this.offsetFactor * this.columnSize,
                    (this.realY + Math.round((double) this.rowSize *0.25) + this.strokeSize /2) + this.rowSize /2 - this.offsetFactor * this.rowSize,
                    (this.realX + Math.round((double) this.columnSize *0.25 + (double) this.columnSize *1.414213562) + this.strokeSize /2) - this.columnSize /2 + this.offsetFactor * this.columnSize,
                    (this.realY + Math.round((double) this.rowSize *0.25 + (double) this.rowSize *1.414213562) + this.strokeSize /2) - this.rowSize /2 + this.offsetFactor * this.rowSize
            );

            // save and restore keep the -45 degree rotation about the rectangle's centre from
            // affecting later drawing on the same canvas; corner radii are a twentieth of the
            // cell.
            canvas.save();
            canvas.rotate(-45, this.r1.centerX(), this.r1.centerY());
            canvas.drawRoundRect(this.r1, this.columnSize /20f, this.rowSize /20f, this.gc.squarePaint);
            canvas.restore();
        }

        return true;
    }
}
