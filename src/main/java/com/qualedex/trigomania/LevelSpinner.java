/*
 * Shows a level chooser as a sliding strip: an off-screen bitmap holds two level names side by
 * side, and a half-width window onto it is copied to the screen. shiftUp and shiftDown change
 * position at once and start an animation by setting currentShift to plus or minus 200 with a
 * matching shiftDirection. Each draw moves currentShift toward 0 by the elapsed time, repaints the
 * bitmap while the animation runs, and derives the source window from currentShift so the view
 * slides from the old level name to the new one. Sounds are requested by setting flags in the
 * shared SoundConstants.
 */
package com.qualedex.trigomania;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

public class LevelSpinner {
    private Trigo app;
    private GraphicsConstants gc;
    private SoundConstants sc;

    /**
     * Full levelSelectWidth wide; the left and right halves each hold one level name.
     */
    private Bitmap internalBitmap;
    private Canvas internalCanvas;

    /**
     * Animation offset from -200 to 200 that counts toward 0; 0 means no animation is running.
     */
    private long currentShift;
    /**
     * Direction of the running animation: 1 up, -1 down, 0 idle.
     */
    private int shiftDirection;
    private int position;
    /**
     * Position the bitmap was last finalised for; -1 forces a repaint on the next draw.
     */
    private int paintedPosition;

    private int maxPosition;

    /**
     * Level shown in the left half of the bitmap; the right half shows the one after it.
     */
    private int intPosition;

    private int previousWidth;
    private int previousHeight;
    private int text0Width;
    private int text1Width;
    private int text2Width;
    private int text3Width;

    public static final String MEASURE_TEXT = "--Tutorial--";

    private Rect sourceRect;
    /**
     * Screen area of the spinner: levelSelectX, levelSelectY, half the select width and the full
     * select height.
     */
    public Rect targetRect;

    LevelSpinner(GraphicsConstants gc, int maxPosition, Trigo trigo) {
        this.gc = gc;
        sc = trigo.getSc();
        this.app = trigo;
        currentShift = 0;
        shiftDirection = 0;
        position = 0;
        // -1 never equals a valid position, so the first draw always paints the bitmap.
        paintedPosition = -1;
        sourceRect = new Rect();
        targetRect = new Rect();
        this.maxPosition = maxPosition;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Out of range values are ignored; a valid one jumps without animation and forces a repaint.
     */
    public void setPosition(int pos) {
        if (pos >= 0 && pos < maxPosition) {
            position = pos;
            paintedPosition = -1;
            currentShift = 0;
            shiftDirection = 0;
        }
    }

    // Measure the width of each level text if the available size differs from the previous one
    private void setLevelTextSize(int width, int height)
    {
        if(width != previousWidth || height != previousHeight) {
            // Widths are rounded to whole pixels because drawLevelText centres with integer
            // arithmetic.
            text0Width = Math.round(gc.levelSelectTextPaint.measureText(app.getRString(R.string.level0)));
            text1Width = Math.round(gc.levelSelectTextPaint.measureText(app.getRString(R.string.level1)));
            text2Width = Math.round(gc.levelSelectTextPaint.measureText(app.getRString(R.string.level2)));
            text3Width = Math.round(gc.levelSelectTextPaint.measureText(app.getRString(R.string.level3)));
        }
    }

    /**
     * Centres the text horizontally in a slot of availableWidth starting at x; the baseline at 0.8
     * of levelTextSize plus half the spare height centres it vertically.
     */
    private void drawLevelText(Canvas canvas, String levelString, int textWidth, int x, int y, int availableWidth, int availableHeight) {
        // Set font size, color and draw shadow
        gc.levelSelectTextPaint.setColor(Color.BLACK);
        gc.levelSelectTextPaint.setAlpha(80);

        // Shadow pass in black at alpha 80, offset by small_padding, drawn before the text in
        // levelSelectShaderPaint.
        canvas.drawText(levelString,
                x + (availableWidth - textWidth) / 2 + gc.small_padding,
                y + gc.levelTextSize * 0.8F + (availableHeight - gc.levelTextSize) / 2 + gc.small_padding,
                gc.levelSelectTextPaint
        );

        // Draw text upon shadow
        canvas.drawText(levelString,
                x + (availableWidth - textWidth) / 2,
                y + gc.levelTextSize * 0.8F + (availableHeight - gc.levelTextSize) / 2,
                gc.levelSelectShaderPaint
        );
    }

    /**
     * Redraws the whole bitmap: background first, then the names for intPosition and intPosition +
     * 1.
     */
    private void paintBitmap() {
        // paint background bitmap
        internalCanvas.drawBitmap(gc.levelSelectBitmap, 0, 0, gc.cPaint);

        // figure out which level names need to be drawn, which level names might need to be partially drawn
        // and where to draw them
        // and which intermediate position to display in case of animation
        setLevelTextSize(gc.levelSelectWidth / 2, gc.levelSelectHeight);

        if (GameConstants.SHOW_LOG)
            Log.i("Trigo", "LevelSpinner - paintBitmap() - position=" + String.valueOf(position));

        // Idle or moving down, the new position is on the left and the window slides left onto it;
        // moving up, the old position stays on the left and the window slides right onto the new
        // one on the right.
        if (shiftDirection <= 0)
            intPosition = position;
        else
            intPosition = position - 1;

        if (intPosition == 0) {
            drawLevelText(internalCanvas, app.getRString(R.string.level0), text0Width, 0, 0,
                    gc.levelSelectWidth / 2, gc.levelSelectHeight);
            drawLevelText(internalCanvas, app.getRString(R.string.level1), text1Width,
                    gc.levelSelectWidth / 2, 0, gc.levelSelectWidth / 2, gc.levelSelectHeight);
        } else if (intPosition == 1) {
            drawLevelText(internalCanvas, app.getRString(R.string.level1), text1Width, 0, 0,
                    gc.levelSelectWidth / 2, gc.levelSelectHeight);
            drawLevelText(internalCanvas, app.getRString(R.string.level2), text2Width,
                    gc.levelSelectWidth / 2, 0, gc.levelSelectWidth / 2, gc.levelSelectHeight);
        } else if (intPosition == 2) {
            drawLevelText(internalCanvas, app.getRString(R.string.level2), text2Width, 0, 0,
                    gc.levelSelectWidth / 2, gc.levelSelectHeight);
            drawLevelText(internalCanvas, app.getRString(R.string.level3), text3Width,
                    gc.levelSelectWidth / 2, 0, gc.levelSelectWidth / 2, gc.levelSelectHeight);
        } else if (intPosition == 3) {
            // Level 3 has no successor, so the right half keeps only the background; values above
            // 3 draw no names.
            drawLevelText(internalCanvas, app.getRString(R.string.level3), text3Width, 0, 0,
                    gc.levelSelectWidth / 2, gc.levelSelectHeight);
        }
    }

    /**
     * Moves position at once and starts the slide from the far side: shifting up from 1 sets
     * position 2, currentShift -200 and shiftDirection 1.
     */
    private void startSpinner(int direction) {
        // figure out if we turn up or down

        // determine target position
        position += direction;
        // determine current shift position
        currentShift = -direction * 200;
        // determine shift direction
        shiftDirection = direction;
        // Only sets the click flag; the sound itself is played elsewhere from SoundConstants.
        sc.playSound[sc.CLICK_SOUND] = true;
    }

    /**
     * At the last position nothing moves and the conflict sound is requested instead.
     */
    public void shiftUp() {
        if(position < maxPosition-1)
            startSpinner(1);
        else
            sc.playSound[sc.CONFLICT_SOUND] = true;

        if (GameConstants.SHOW_LOG)
            Log.i("Trigo", "LevelSpinner - shiftUp() - position=" + String.valueOf(position) + " - paintedPosition=" + String.valueOf(paintedPosition));
    }

    /**
     * At position 0 nothing moves and the conflict sound is requested instead.
     */
    public void shiftDown() {
        if(position > 0)
            startSpinner(-1);
        else
            sc.playSound[sc.CONFLICT_SOUND] = true;

        if (GameConstants.SHOW_LOG)
            Log.i("Trigo", "LevelSpinner - shiftDown() - position=" + String.valueOf(position) + " - paintedPosition=" + String.valueOf(paintedPosition));
    }

    /**
     * The bitmap is made on the first call, so the select size in GraphicsConstants must be set by
     * then; RGB_565 has no alpha, so the background bitmap covers it fully.
     */
    public void draw(Canvas canvas, long elapsed) {
        if (internalBitmap == null) {
            internalBitmap = Bitmap.createBitmap(gc.levelSelectWidth, gc.levelSelectHeight, Bitmap.Config.RGB_565);
            internalCanvas = new Canvas(internalBitmap);
        }

        // Repaints while an animation runs and once after a jump from setPosition; when idle and
        // painted, the bitmap is reused as it is.
        if (position != paintedPosition || currentShift > 0) {
            // Adding elapsed times shiftDirection moves currentShift toward 0; once it reaches or
            // passes 0 the slide ends and the state returns to idle, which also removes any
            // overshoot.
            if (currentShift != 0) {
                // advance animation
                currentShift = currentShift + elapsed * shiftDirection;
                // check if animation is complete
                if (currentShift <= 0 && shiftDirection == -1 || currentShift >= 0 && shiftDirection == 1) {
                    // STUFF DONE --> DON'T REPEAT
                    paintedPosition = position;
                    // RESET SPINNER
                    currentShift = 0;
                    shiftDirection = 0;
                }
            } else
                paintedPosition = position;

            paintBitmap();
        }

        // Window is half the bitmap wide; with width 400, shifting up and currentShift -100 gives
        // left 200 - 100 = 100 and right 300, halfway between the two names.
        if (shiftDirection <= 0)
            sourceRect.set(Math.round(currentShift / 200.0f * gc.levelSelectWidth / 2.0f), 0,Math.round(gc.levelSelectWidth / 2.0f + currentShift / 200.0f * gc.levelSelectWidth / 2.0f), gc.levelSelectHeight);
        else
            sourceRect.set(Math.round(gc.levelSelectWidth / 2.0f + currentShift / 200.0f * gc.levelSelectWidth / 2.0f), 0,Math.round(gc.levelSelectWidth + currentShift / 200.0f * gc.levelSelectWidth / 2.0f), gc.levelSelectHeight);
        // Source and target are both half the select width wide, so the slice is copied without
        // horizontal scaling.
        targetRect.set(gc.levelSelectX, gc.levelSelectY, gc.levelSelectX + gc.levelSelectWidth / 2, gc.levelSelectY + gc.levelSelectHeight);
        canvas.drawBitmap(internalBitmap, sourceRect, targetRect, gc.cPaint);
    }
}
