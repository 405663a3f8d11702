package com.qualedex.trigomania;

import android.graphics.Canvas;
import android.os.Bundle;

/**
 * One playfield cell. Corner 5 draws no triangle, but its pebbles are still drawn.
 */
public class Triangle {


    // Shape - 5 means no triangle is drawn, 2 and 3 are drawn with a half cell offset
    public int corner = GameConstants.CORNER_UNDEFINED;



    // color
    // 0 - empty color
    // 100 - special (joker) bitmap, any other value indexes the color filters
    public int color;
    // pebbles
    // 0 - empty
    // 1-3 -  1-3 white pebbles
    public int pebbles;

    /**
     * Five 5-character ints plus three 1-character booleans: 5*5 + 3 = 28.
     */
    public static final int STRING_LENGTH = 28;     // serialized length

    public int x;       // column
    public int y;       // row
    private GraphicsConstants gc;
    public boolean isValid;         // true if triangle is displayable, false means outside the game board
    public boolean isSolvable;      // true if triangle is solvable
    private boolean isHighlighted;
    private boolean needsRepaint;
    private boolean needsShadowRefresh;

    // private graphics calculation stuff
    private int columnSize;
    private int rowSize;
    private int realX;
    private int realY;

    Triangle() {
        clear();
    }

    Triangle(int x, int y, int shape, GraphicsConstants gc) {
        clear();    // default values
        this.x = x; this.y = y;
        corner = shape;
        this.gc = gc;
    }


    public String toString() {

        // The order and widths must match the offsets read in fromString: 0, 5, 10, 15, 20, 25,
        // 26, 27.
        String str = GameConstants.intToString(color);      // 5 character
        str += GameConstants.intToString(pebbles);          // 5 character
        str += GameConstants.intToString(x);                // 5 character
        str += GameConstants.intToString(y);                // 5 character
        str += GameConstants.intToString(corner);           // 5 character
        str += GameConstants.booleanToString(isValid);      // 1 character
        str += GameConstants.booleanToString(isHighlighted); // 1 character
        str += GameConstants.booleanToString(isSolvable);   // 1 character -> 28 characters

        return(str);
    }

    /**
     * A string of the wrong length returns false and leaves every field unchanged. A decoded
     * triangle is always flagged for repaint and shadow refresh.
     */
    public boolean fromString(String encoded) {
        // make sure the string is the correct length
        if(encoded.length() != STRING_LENGTH) return(false);

        // since it is, restore all the elements
        color = GameConstants.stringToInt(encoded, 0, 0);       // 5 character
        pebbles = GameConstants.stringToInt(encoded, 5, 0);     // 5 character
        x = GameConstants.stringToInt(encoded, 10, 0);          // 5 character
        y = GameConstants.stringToInt(encoded, 15, 0);          // 5 character
        corner = GameConstants.stringToInt(encoded, 20, 0);     // 5 character
        isValid = GameConstants.stringToBoolean(encoded, 25, false);    // 1
        isHighlighted = GameConstants.stringToBoolean(encoded, 26, false);// 1
        isSolvable = GameConstants.stringToBoolean(encoded, 27, true); // 1

        needsRepaint = true;
        needsShadowRefresh = true;

        return(true);
    }

    // bundle methods for activity state persistence
    public Bundle saveState() {
        Bundle b = new Bundle();
        b.putInt("color", color);
        b.putInt("pebbles", pebbles);
        b.putInt("x", x);
        b.putInt("y", y);
        b.putInt("corner", corner);
        b.putBoolean("isValid", isValid);
        b.putBoolean("isHighlighted", isHighlighted);
        b.putBoolean("isSolvable", isSolvable);
        return(b);
    }

    /**
     * Missing keys fall back to defaults. Corner falls back to 0, not the 5 that the field
     * initialiser uses.
     */
    public void restoreState(Bundle b) {
        color = b.getInt("color", 0);
        pebbles = b.getInt("pebbles", 0);
        x = b.getInt("x", 0);
        y = b.getInt("y", 0);
        corner = b.getInt("corner", 0);
        isValid = b.getBoolean("isValid", false);
        isHighlighted = b.getBoolean("isHighlighted", false);
        isSolvable = b.getBoolean("isSolvable", true);

        needsRepaint = true;
        needsShadowRefresh = true;
    }



    public boolean isFilled() {
        return(isValid && color != GameConstants.COLOR_EMPTY);
    }

    public void markForNoShadowRepaint() {
        // repaint a filled triangle in the next iteration
        if(color != GameConstants.COLOR_EMPTY) {
            needsRepaint = true;
        }
    }

    public boolean setSolvable (boolean solvable) {
        // if status changed, repaint
        if(isSolvable != solvable) {
            needsRepaint = true;
        }
        isSolvable = solvable;
        return(solvable);
    }

    public void set(int newColor, int newPebbles) {
        // if not filled yet, repaint for shadow
        if(color == GameConstants.COLOR_EMPTY && color != newColor) {
            needsShadowRefresh = true;
        }
        color = newColor;
        pebbles = newPebbles;
        // Setting contents always resets the cell to solvable.
        isSolvable = true;
        needsRepaint = true;
    }

    /**
     * needsRepaint is not set, because draw() repaints on every frame while isHighlighted is true.
     */
    public void highlight() {
        // for repainting - will keep drawing until downlight()
        isHighlighted = true;

    }

    public void downlight() {
        // remove the highlight and repaint
        isHighlighted = false;
        needsRepaint = true;
    }

    public void empty() {
        // keep shape, wipe contents, flag for repaint
        color = GameConstants.COLOR_EMPTY;
        pebbles = GameConstants.PEBBLES_NONE;
        needsRepaint = true;
    }

    /**
     * isValid becomes false, so the cell is not drawn until it is made valid again. Corner, x and
     * y are kept.
     */
    public void clear() {
        // clear everything
        color = GameConstants.COLOR_EMPTY;
        pebbles = GameConstants.PEBBLES_NONE;
        isValid = false;
        needsRepaint = true;
        isHighlighted = false;
        needsShadowRefresh = false;
        isSolvable = true;
    }

    public void drawEmpty(Canvas localcanvas, int offsetx, int offsety) {
        // 50% transparent completely empty
        if(corner != GameConstants.CORNER_UNDEFINED && isValid) {
            // A cell is a quarter of the field. Corner 2 shifts half a column right and corner 3
            // half a row down; fieldWidth 400, x 2, corner 2 gives realX = fieldXOffset + 250.
            columnSize = gc.fieldWidth / 4;
            rowSize = gc.fieldHeight / 4;
            realX = gc.fieldXOffset + (x * columnSize);
            realY = gc.fieldYOffset + (y * rowSize);
            if(corner == GameConstants.CORNER_RIGHT) realX += (columnSize/2);
            if(corner == GameConstants.CORNER_DOWN) realY += (rowSize/2);

            // highlightPaint is shared with the flashing highlight, so its alpha is set again
            // before each use.
            gc.highlightPaint.setAlpha(50);
            localcanvas.drawBitmap(gc.outlineBitmap[corner], realX, realY, gc.highlightPaint);
        }
    }

    public boolean drawShadow(Canvas localcanvas, boolean needsFullpaint) {
        // shadow for background paint
        if((needsFullpaint || needsShadowRefresh) && isValid && corner != GameConstants.CORNER_UNDEFINED) {
            columnSize = gc.fieldWidth / 4;
            rowSize = gc.fieldHeight / 4;
            realX = gc.fieldXOffset + (x * columnSize);
            realY = gc.fieldYOffset + (y * rowSize);
            if(corner == GameConstants.CORNER_RIGHT) realX += (columnSize/2);
            if(corner == GameConstants.CORNER_DOWN) realY += (rowSize/2);

            if(color != GameConstants.COLOR_EMPTY) {
                // The shadow is offset by small_padding. The refresh flag clears only when a
                // filled triangle is drawn, so an empty cell keeps it.
                localcanvas.drawBitmap(gc.triangleBitmap[corner][0], realX + gc.small_padding,
                        realY + gc.small_padding, gc.shadowPaint);
                needsShadowRefresh = false;
                return(true);
            }
        }
        return(false);
    }

    public boolean draw(Canvas localcanvas, boolean needsFullpaint) {

        // if it needs repainting, or it is being highlighted, or a full paint is due
        if(needsFullpaint || needsRepaint || isHighlighted) {
            // skip if not valid
            if(!isValid) return(false);

            // clear the flag after drawing, so next iteration is skipped
            needsRepaint = false;

            // if it is not just a pebble, then draw it (empty and/or full)
            if(corner != GameConstants.CORNER_UNDEFINED) {
                columnSize = gc.fieldWidth / 4;
                rowSize = gc.fieldHeight / 4;
                realX = gc.fieldXOffset + (x * columnSize);
                realY = gc.fieldYOffset + (y * rowSize);
                if(corner == GameConstants.CORNER_RIGHT) realX += (columnSize/2);
                if(corner == GameConstants.CORNER_DOWN) realY += (rowSize/2);

                if(color==GameConstants.COLOR_EMPTY) {
                    // empty: faint outline plus a halo showing solvability
                    gc.highlightPaint.setAlpha(50);
                    localcanvas.drawBitmap(gc.outlineBitmap[corner], realX, realY, gc.highlightPaint);
                    if(isSolvable) {
                        localcanvas.drawBitmap(gc.haloBitmap[corner], realX, realY, gc.shadowPaint);
                    } else {
                        localcanvas.drawBitmap(gc.haloBitmap[corner], realX, realY, gc.unsolvablePaint);
                    }
                } else {
                    // filled triangle
                    if(color==100) {
                        // The joker uses bitmap 1 unfiltered. The filter is cleared because
                        // trianglePaint is shared.
                        gc.trianglePaint.setColorFilter(null);
                        localcanvas.drawBitmap(gc.triangleBitmap[corner][1], realX, realY, gc.trianglePaint);
                    } else {
                        // Any colour other than 0 or 100 must be a valid index into colorFilter.
                        gc.trianglePaint.setColorFilter(gc.colorFilter[color]);
                        localcanvas.drawBitmap(gc.triangleBitmap[corner][0], realX, realY, gc.trianglePaint);
                    }
                    // halo'd if highlighted
                    if(isHighlighted) {
                        // flashFactor drives the alpha, so the halo pulses while the cell is
                        // redrawn each frame.
                        gc.highlightPaint.setAlpha(gc.flashFactor);
                        localcanvas.drawBitmap(gc.haloBitmap[corner], realX, realY, gc.highlightPaint);
                    }
                }
            }

            // draw pebbles
            gc.pebblePaint.setColorFilter(null);
            // Pebble counts outside 1–3 draw nothing.
            if(pebbles == GameConstants.PEBBLES_NONE) {
                // no pebbles
            } else if(pebbles == GameConstants.PEBBLES_ONE_WHITE) {
                localcanvas.drawBitmap(gc.whitePebble[corner][0], realX, realY, gc.pebblePaint);
            } else if(pebbles == GameConstants.PEBBLES_TWO_WHITE) {
                localcanvas.drawBitmap(gc.whitePebble[corner][1], realX, realY, gc.pebblePaint);
            } else if(pebbles == GameConstants.PEBBLES_THREE_WHITE) {
                localcanvas.drawBitmap(gc.whitePebble[corner][2], realX, realY, gc.pebblePaint);
            }

            // return true to signify a triangle was painted
            return(true);
        } else {
            return(false);
        }
    }

}
