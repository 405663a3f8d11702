/*
 * Runs the intro screen animation: a grid of coloured triangles that appear one after another, and
 * a caption strip that changes between three intro strings with a left-to-right wipe.
 * handleUpdates drives the timing: it waits TIME_BETWEEN_TEXTS, then starts a progressive fill
 * that triggers each IntroTriangle in turn and moves refreshCompletePercentage from 0 to 1. draw
 * renders the caption split at that percentage between the new and the old text bitmap, then lets
 * every triangle draw its own phase. Text bitmaps, paints and sizes live in the shared
 * GraphicsConstants and are created on the first draw.
 */
package com.qualedex.trigomania;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import java.util.Date;
import java.util.Random;

public class IntroBoard {

    /**
     * Time gap between the trigger times of consecutive triangles in the fill order.
     */
    private final int DELTA = 30;

    /**
     * Time accumulated since the current progressive fill started; compared against each
     * triangle's trigger time.
     */
    long progressiveElapsed;
    /**
     * Share of the caption width, from 0 to 1, that already shows the new text; it stays at 1
     * after a fill completes.
     */
    private float refreshCompletePercentage;
    private boolean inProgressiveFill;
    /**
     * Time spent idle since the last fill; reset to 0 on every update while a fill runs.
     */
    private long pause_time;

    private int columns;
    private int columnSize;
    private int rowSize;

    private int realX;
    private int realY;

    private GraphicsConstants gc;
    private Trigo app;

    IntroTriangle[][][] introTriangle;
    Rect rec1;
    Rect rec2;
    /**
     * Loop counters kept as fields and shared by the constructor, progressiveFill and draw; each
     * loop resets them, so these loops must not run inside one another.
     */
    int columnIndex, rowIndex, cornerIndex;

    Random random;

    /**
     * Index 0 to 2 of the intro string returned by getText; it cycles as each fill starts.
     */
    private int currentText;
    private static final String MEASURE_TEXT = "-- Welcome to TrigoMania --";
    private static final int TIME_BETWEEN_TEXTS = 5000;
    private static final int MAX_TEXT = 3;

    /**
     * Picks which of the two text bitmaps holds the new caption; it flips on every fill, so the
     * other bitmap keeps the previous caption for the right part of the wipe.
     */
    private boolean textBitmap1First;
    private Canvas currentCanvas;

    /**
     * The random source is seeded with the current time, so triangle colours differ between runs.
     */
    IntroBoard(Trigo trigo, GraphicsConstants gc)
    {
        long now = new Date().getTime();

        random = new Random();
        random.setSeed(now);

        inProgressiveFill = false;

        currentText = 0;
        textBitmap1First = true;

        // initialize graphics constants and attributes
        this.gc = gc;

        app = trigo;

        rec1 = new Rect();
        rec2 = new Rect();

        // board will have maximum 6 columns in landscape and 4 in portrait format
        if(gc.portrait_mode)
            columns = 4;
        else
            columns = 6;

        // Indexed as [column][row][corner]: two rows and four corner orientations per column, so
        // 32 triangles in portrait and 48 in landscape.
        introTriangle = new IntroTriangle[columns][2][4];

        // initialize triangle matrix
        for(columnIndex = 0; columnIndex < columns; columnIndex++)
        {
            for(rowIndex = 0; rowIndex < 2; rowIndex++)
            {
                for(cornerIndex = 0; cornerIndex < 4; cornerIndex++)
                {
                    introTriangle[columnIndex][rowIndex][cornerIndex] = new IntroTriangle(gc, columnIndex, rowIndex, cornerIndex);
                }
            }
        }
    }

    /**
     * Only resets the fill state; the triangles are triggered later by progressiveFill as time
     * passes in handleUpdates.
     */
    public void triggerProgressiveFill()
    {
        inProgressiveFill = true;
        progressiveElapsed = 0;
        refreshCompletePercentage = 0.0f;
        textBitmap1First = !textBitmap1First;

        if(GameConstants.SHOW_LOG)
            Log.i("Trigo", "IntroBoard - Progressive Fill triggered");
    }

    /**
     * Each triangle has the fill order number column*8 + row*4 + corner and fires at that number
     * times DELTA; a triangle fires in the update whose time window contains that moment, so it
     * fires once per fill even when one update spans several triangles.
     */
    private boolean progressiveFill(long elapsed)
    {
        boolean returnValue = false;

        for (columnIndex = 0; columnIndex < columns; columnIndex++) {
            for (rowIndex = 0; rowIndex < 2; rowIndex++) {
                for (cornerIndex = 0; cornerIndex < 4; cornerIndex++) {
                    // Example: column 1, row 0, corner 2 is number 10, firing at 300; with
                    // progressiveElapsed 290 and elapsed 20 the window [290, 310) contains it, and
                    // the colour passed is a random 1 to 4.
                    if(((columnIndex*2*4 + rowIndex * 4 + cornerIndex) * DELTA) >= progressiveElapsed &&
                            ((columnIndex*2*4 + rowIndex * 4 + cornerIndex) * DELTA) < progressiveElapsed+elapsed)
                        introTriangle[columnIndex][rowIndex][cornerIndex].trigger(random.nextInt(4) + 1);
                }
            }
        }

        progressiveElapsed +=  elapsed;

        // Delays the wipe by one triangle phase and spreads it over the whole trigger span; in
        // landscape the divisor is 6*8*30 = 1440, so progressiveElapsed 820 gives (820-100)/1440 =
        // 0.5.
        refreshCompletePercentage = (progressiveElapsed - (IntroTriangle.PHASE_DURATION)) / (columns * 4 * 2 * DELTA);

        // Before the first PHASE_DURATION the value is negative and is clamped to 0.
        if(refreshCompletePercentage < 0.0f)
        {
            refreshCompletePercentage = 0.0f;
            returnValue = true;
        }
        else if(refreshCompletePercentage > 1.0f)
        {
            // Past 1 the fill ends here, which lets handleUpdates resume counting the pause.
            refreshCompletePercentage = 1.0f;
            inProgressiveFill = false;
            returnValue = true;
        }

        return returnValue;
    }

    public boolean handleUpdates(long elapsed)
    {
        // return value is true while the fill has not started yet or once it is complete
        boolean returnValue = false;
        // if progressive fill, take elapsed time and trigger triangles
        if(inProgressiveFill)
        {
            pause_time = 0;
            returnValue = progressiveFill(elapsed);
        }
        else
        {
            pause_time += elapsed;
            // After TIME_BETWEEN_TEXTS of idle time a new fill starts and the next string is
            // chosen, so the caption drawn into the new front bitmap changes together with the
            // wipe.
            if(pause_time > TIME_BETWEEN_TEXTS) {
                triggerProgressiveFill();
                // Wraps 0, 1, 2 back to 0, matching the three strings handled in getText.
                if(currentText < MAX_TEXT-1)
                    currentText++;
                else
                    currentText = 0;
            }
        }

        return returnValue;
    }

    /**
     * Starts at the full strip height minus padding and shrinks in steps of 0.5 until MEASURE_TEXT
     * fits the strip width minus padding on both sides, so every caption shares one size.
     */
    private void setTextSize()
    {
        gc.introTextSize = gc.textBitmap1.getHeight() - gc.small_padding * 2;
        gc.introTextPaint.setTextSize(gc.introTextSize);

        while (gc.introTextPaint.measureText(MEASURE_TEXT) > gc.textBitmap1.getWidth() - gc.small_padding * 2) {
            gc.introTextSize -= 0.5F;
            gc.introTextPaint.setTextSize(gc.introTextSize);
        }
    }

    private String getText()
    {
        String returnValue = "";

        // Any index outside 0 to 2 yields the empty string.
        if(currentText == 0)
            returnValue = app.getRString(R.string.intro1);
        else if (currentText == 1)
            returnValue = app.getRString(R.string.intro2);
        else if (currentText == 2)
            returnValue = app.getRString(R.string.intro3);

        return returnValue;
    }

    /**
     * Redraws the current caption into the front text bitmap each frame, then copies the front
     * bitmap left of the wipe line and the back bitmap right of it onto the screen.
     */
    private void drawText(Canvas canvas, long elapsed)
    {
        if(gc.textBitmap1 == null)
        {
            // Both strips are as wide as the game and half the field height tall; the text size is
            // measured once, right after they exist.
            gc.textBitmap1 = Bitmap.createBitmap(gc.gameWidth, 2*gc.fieldHeight/4, Bitmap.Config.ARGB_8888);
            gc.textCanvas1 = new Canvas(gc.textBitmap1);
            gc.textBitmap2 = Bitmap.createBitmap(gc.gameWidth, 2*gc.fieldHeight/4, Bitmap.Config.ARGB_8888);
            gc.textCanvas2 = new Canvas(gc.textBitmap2);

            setTextSize();
        }

        // Only the front canvas is redrawn, so the back bitmap keeps the caption it held before
        // the last flip.
        if(textBitmap1First)
            currentCanvas = gc.textCanvas1;
        else
            currentCanvas = gc.textCanvas2;

        // Clear text area
        gc.wipe(currentCanvas, gc.textBitmap1.getWidth(), gc.textBitmap2.getHeight(), 0, 0);

        // Set font size, color and draw shadow
        gc.introTextPaint.setTextSize(gc.introTextSize);
        gc.introTextPaint.setColor(Color.BLACK);
        gc.introTextPaint.setAlpha(80);

        // Shadow pass: black at alpha 80, offset right and down by small_padding; the baseline at
        // 0.8 of the text size plus half the spare height centres the text vertically.
        currentCanvas.drawText(getText(),
                (gc.textBitmap1.getWidth() - gc.introTextPaint.measureText(getText())) / 2.0F + gc.small_padding ,
                (gc.introTextSize * 0.8F) + (gc.textBitmap1.getHeight() - gc.introTextSize) / 2.0F + gc.small_padding,
                gc.introTextPaint);

        gc.shaderTextPaint.setTextSize(gc.introTextSize);

        // Draw text upon shadow
        currentCanvas.drawText(getText(),
                (gc.textBitmap1.getWidth() - gc.shaderTextPaint.measureText(getText())) / 2.0F,
                (gc.introTextSize * 0.8F) + (gc.textBitmap1.getHeight() - gc.introTextSize) / 2.0F,
                gc.shaderTextPaint);

        // Now draw both text bitmaps, split at the current progressive fill position

        // first, figure out column and row sizes
        this.columnSize = gc.fieldWidth / 4;
        this.rowSize = gc.fieldHeight / 4;

        // calculate real position of text bitmap
        if(gc.portrait_mode) {
            // The strip starts at the game's left offset and its top is two rows above the bottom
            // of the game area, in both orientations.
            realX = gc.gameXOffset;
            realY = gc.gameHeight-rowSize*2;

        } else {
            realX = gc.gameXOffset;
            realY = gc.gameHeight-rowSize*2;
        }

        // first part of progressive fill
        rec1.set(0, 0, Math.round(gc.textBitmap1.getWidth() * refreshCompletePercentage), gc.textBitmap1.getHeight());
        rec2.set(realX, realY,
                realX + Math.round(gc.textBitmap1.getWidth() * refreshCompletePercentage),
                realY + gc.textBitmap1.getHeight());
        // Left part: source and target widths both equal bitmap width times
        // refreshCompletePercentage, e.g. 0.25 of a 1000 pixel strip copies 250 pixels of the new
        // caption.
        if(textBitmap1First)
            canvas.drawBitmap(gc.textBitmap1, rec1, rec2, gc.cPaint);
        else
            canvas.drawBitmap(gc.textBitmap2, rec1, rec2, gc.cPaint);

        // second part of progressive fill
        rec1.set(Math.round(gc.textBitmap1.getWidth() * refreshCompletePercentage), 0, gc.textBitmap1.getWidth(), gc.textBitmap1.getHeight());
        rec2.set(realX + Math.round(gc.textBitmap1.getWidth() * refreshCompletePercentage),
                realY,
                realX + gc.textBitmap1.getWidth(),
                realY + gc.textBitmap1.getHeight());
        // Right part: the remaining width comes from the other bitmap, so before and after a fill
        // it shows the caption held there.
        if(textBitmap1First)
            canvas.drawBitmap(gc.textBitmap2, rec1, rec2, gc.cPaint);
        else
            canvas.drawBitmap(gc.textBitmap1, rec1, rec2, gc.cPaint);
    }

    /**
     * Text goes first so the triangles are painted over the caption.
     */
    public void draw(Canvas canvas, long elapsed)
    {
        drawText(canvas, elapsed);

        for (columnIndex = 0; columnIndex < columns; columnIndex++) {
            for (rowIndex = 0; rowIndex < 2; rowIndex++) {
                for (cornerIndex = 0; cornerIndex < 4; cornerIndex++) {
                    introTriangle[columnIndex][rowIndex][cornerIndex].draw(canvas, elapsed);
                }
            }
        }
    }
}
