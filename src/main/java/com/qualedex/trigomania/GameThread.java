/*
 * Runs the per-frame update and drawing for the game on Android, built on an ad-aware game thread
 * base. Each tick, performStatusIndependentAction works out isPaused from the game view and moves
 * stars and squares. performGameStatusSpecificAction then advances either the running game or the
 * star background, calls lockCanvasAndDraw, and posts status changes to the view for game over,
 * the highscore screen and name entry. drawPlayfield picks a screen by status: the intro logo
 * animation, the level select, a blackened screen, or the game drawn through an offscreen buffer,
 * with control buttons and the pause overlay on top. Most helpers change shared paints on the
 * graphics constants object, so the order of each color, alpha and shader change before a draw
 * matters. init must run before initIntro or any drawing, because it builds introBoard.
 */
package com.qualedex.trigomania;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.qualedex.framework.Storage;
import com.qualedex.game.App;
import com.qualedex.game.BaseGraphicsConstants;
import com.qualedex.gameWithAds.BaseGameThreadWithAds;

/**
 * Loop counters and scratch values such as modeIndex, delta and gameModeText are instance fields.
 * Every helper writes to them, so they keep their last value between calls and are shared by all
 * methods on this thread.
 */
class GameThread extends BaseGameThreadWithAds {
    /**
     * Built once in init and kept through later init calls. initIntro and the intro branch of
     * drawPlayfield use it without a null check.
     */
    private IntroBoard introBoard;

    private ShowNameEntry showNameEntry;
    
    /**
     * State of the drawLogo animation: 0 starts a cycle, 1 shrinks from large, 2 grows slightly, 3
     * shrinks back, 4 holds the logo still. initIntro resets it to 0.
     */
    private int logoPhase;
    /**
     * Compared with preDelta, which adds up elapsed values, so it is in the same units as elapsed.
     */
    private final int TIME_BETWEEN_LOGO_ANIMATIONS = 11000;
    
    /**
     * Adds up elapsed and wraps at BLINK_SHADER_DURATION; it picks the index into blinkShader and
     * blinkShader2.
     */
    private long startTextElapsed = 0;
    /**
     * Adds up elapsed and wraps at 4800; it picks the index into blinkShader3 for the pause
     * overlay.
     */
    private long startTextElapsed2 = 0;
    
    private int modeIndex;
    private int gameModeIndex;
    private int controlButtonIndex;
    private int selectBoxIndex;
    
    private int logoWidth;
    private int logoHeight;
    /**
     * Timer and size offset of the logo animation: 400 at the start of a cycle, down to 0, up to
     * 50, down to 0, then counting up to TIME_BETWEEN_LOGO_ANIMATIONS while the logo holds.
     */
    private long preDelta;
    /**
     * Number of pixels the logo is widened on each side, worked out from preDelta.
     */
    private int delta;
    /**
     * Set again on every tick by performStatusIndependentAction. Game updates, game-over checks
     * and the pause overlay read it.
     */
    private boolean isPaused;

    private int loopIndex;
    private Bitmap controlButtonBitmap;
    private String gameModeText = "";
 
    /**
     * Used for two indexes in turn, first for blinkShader and blinkShader2, then for blinkShader3.
     */
    private int currentShader;
    
    /**
     * rect1 is the source rectangle (the whole logo bitmap) and rect2 the scaled target. Both are
     * created on the first drawLogo call and reused afterwards.
     */
    private Rect rect1;
    private Rect rect2;

    public GameThread(App context_, Storage storage_, String threadName_,
            boolean scalePixelsWithDensity) {
        super(context_, storage_, threadName_, scalePixelsWithDensity);
    }
    
    @Override
    public GameView getGameView() {
        // Narrows the base type. The cast throws ClassCastException if the base holds a view of
        // another class.
        return (GameView) super.getGameView();
    }
    
    @Override
    public Trigo getApp() {
        return (Trigo) super.getApp();
    }
    
    @Override
    public GraphicsConstants getGc() {
        return (GraphicsConstants) super.getGc();
    }

    @Override
    public void init(App app, BaseGraphicsConstants gc)
    {
        // Base setup runs before the board objects are built from getApp() and getGc().
        super.init(app, gc);

        // The null checks build each object only once, so a later init with another app or
        // constants object keeps the existing board and runnable.
        if (introBoard == null)
        {
            introBoard = new IntroBoard(getApp(), getGc());
        }
        if (showNameEntry == null)
        {
            showNameEntry = new ShowNameEntry(getApp());
        }
    }
    
    public void initIntro()
    {
        // Restarts the logo at phase 0, so the next drawLogo call begins a new cycle at its
        // largest size.
        logoPhase = 0;
        introBoard.triggerProgressiveFill();
    }

    private void drawControlButtons(Canvas c)
    {
        // One bitmap per control button. Music and SFX show their on or off bitmap from the global
        // flags, and every other button uses the plain bitmap.
        for (controlButtonIndex = 0; controlButtonIndex < GameConstants.CONTROL_BUTTONS;
                controlButtonIndex++)
        {
            if (controlButtonIndex == GameConstants.BUTTON_MUSIC)
            {
                if (GameConstants.playMusic)
                {
                    controlButtonBitmap = getGc().buttonOnBitmap;
                } else
                {
                    controlButtonBitmap = getGc().buttonOffBitmap;
                }
            } else if (controlButtonIndex == GameConstants.BUTTON_SFX)
            {
                if (GameConstants.playSFX)
                {
                    controlButtonBitmap = getGc().buttonOnBitmap;
                } else
                {
                    controlButtonBitmap = getGc().buttonOffBitmap;
                }
            } else
            {
                controlButtonBitmap = getGc().buttonBitmap;
            }
            // Drawn unscaled with its top-left corner at the button rectangle's corner.
            c.drawBitmap(controlButtonBitmap,
                    getGc().controlButton[controlButtonIndex].left,
                    getGc().controlButton[controlButtonIndex].top,
                    getGc().standardBitmapPaint);
        }
    }
    
    private void drawButtonText(Canvas c, int controlButtonIndex, String text,
            int padding, Paint paint)
    {
        // Centers text in a control button, then shifts it by padding for a shadow. x is left plus
        // (width minus text width) over 2; y is top plus 0.8 of the text size, as an approximate
        // baseline, plus (height minus text size) over 2. Example: left 100, width 200, text width
        // 80, padding 2 gives x = 100 + 60 + 2 = 162; top 50, height 60, size 20 gives y = 50 + 16
        // + 20 + 2 = 88. Width is always measured with musicTextPaint, whatever paint is passed.
        c.drawText(text,
                getGc().controlButton[controlButtonIndex].left
                        + (getGc().controlButton[controlButtonIndex].width() -
                                getGc().musicTextPaint.measureText(text)) / 2.0f +
                                padding,
                getGc().controlButton[controlButtonIndex].top
                        + getGc().musicTextSize * 0.8f
                        + (getGc().controlButton[controlButtonIndex].height() -
                                getGc().musicTextSize) / 2.0f +
                                padding, paint);        
    }
    
    private void drawControlButtonText(Canvas c)
    {
        // Shadow texts
        getGc().musicTextPaint.setColor(Color.BLACK);
        // Shadow pass: both text paints turn translucent black, and every label is drawn offset by
        // small_padding before the colored pass draws on top at offset 0.
        getGc().musicTextPaint.setAlpha(80);
        getGc().buttonTextPaint.setColor(Color.BLACK);
        getGc().buttonTextPaint.setAlpha(80);
        
        drawButtonText(c, GameConstants.BUTTON_MUSIC, getApp().getRString(R.string.musicOn),
                getGc().small_padding, getGc().musicTextPaint);
        drawButtonText(c, GameConstants.BUTTON_SFX, getApp().getRString(R.string.soundOn), 
                getGc().small_padding, getGc().musicTextPaint);

        // The third button set decides whether the undo or the about label is drawn, and the same
        // choice is repeated in the colored pass below.
        if (GameConstants.buttonSet3Active())
        {
            drawButtonText(c, GameConstants.BUTTON_UNDO, getApp().getRString(R.string.undoBig),
                    getGc().small_padding, getGc().buttonTextPaint);
        } else
        {
            drawButtonText(c, GameConstants.BUTTON_ABOUT, getApp().getRString(R.string.aboutBig),
                    getGc().small_padding, getGc().buttonTextPaint);
        }

        // The first button set shows the more and back labels; otherwise pause and save are shown.
        if (GameConstants.buttonSet1Active())
        {
            drawButtonText(c, GameConstants.BUTTON_MORE_GAMES, getApp().getRString(R.string.more),
                    getGc().small_padding, getGc().buttonTextPaint);
            drawButtonText(c, GameConstants.BUTTON_BACK, getApp().getRString(R.string.back),
                    getGc().small_padding, getGc().buttonTextPaint);
        } else
        {
            drawButtonText(c, GameConstants.BUTTON_PAUSE, getApp().getRString(R.string.pause),
                    getGc().small_padding, getGc().buttonTextPaint);
            drawButtonText(c, GameConstants.BUTTON_SAVE, getApp().getRString(R.string.save),
                    getGc().small_padding, getGc().buttonTextPaint);
        }

        getGc().musicTextPaint.setColor(Color.GREEN);
        getGc().musicTextPaint.setAlpha(120);

        // Active music and SFX labels are drawn with the blinking musicShaderPaint.
        if (GameConstants.playMusic)
        {
            drawButtonText(c, GameConstants.BUTTON_MUSIC, getApp().getRString(R.string.musicOn),
                    0, getGc().musicShaderPaint);
        }
        if (GameConstants.playSFX)
        {
            drawButtonText(c, GameConstants.BUTTON_SFX, getApp().getRString(R.string.soundOn),
                    0, getGc().musicShaderPaint);
        }

        // Inactive labels get a dimmer steady green (alpha 80) instead of the blink.
        getGc().musicTextPaint.setColor(Color.GREEN);
        getGc().musicTextPaint.setAlpha(80);

        if (!GameConstants.playMusic)
        {
            drawButtonText(c, GameConstants.BUTTON_MUSIC, getApp().getRString(R.string.musicOn),
                    0, getGc().musicTextPaint);
        }
        if (!GameConstants.playSFX)
        {
            drawButtonText(c, GameConstants.BUTTON_SFX, getApp().getRString(R.string.soundOn),
                    0, getGc().musicTextPaint);
        }

        if (GameConstants.buttonSet3Active())
        {
            drawButtonText(c, GameConstants.BUTTON_UNDO, getApp().getRString(R.string.undoBig),
                    0, getGc().buttonShaderPaint);            
        } else
        {
            drawButtonText(c, GameConstants.BUTTON_ABOUT, getApp().getRString(R.string.aboutBig),
                    0, getGc().buttonShaderPaint);
        }

        if (GameConstants.buttonSet1Active())
        {
            drawButtonText(c, GameConstants.BUTTON_MORE_GAMES, getApp().getRString(R.string.more),
                    0, getGc().buttonShaderPaint);
            drawButtonText(c, GameConstants.BUTTON_BACK, getApp().getRString(R.string.back),
                    0, getGc().buttonShaderPaint);
        } else
        {
            // Pause and save use the yellow blinking paint, unlike the other action labels.
            drawButtonText(c, GameConstants.BUTTON_PAUSE, getApp().getRString(R.string.pause),
                    0, getGc().yellowButtonShaderPaint);
            drawButtonText(c, GameConstants.BUTTON_SAVE, getApp().getRString(R.string.save),
                    0, getGc().yellowButtonShaderPaint);
        }
    }

    /**
     * Draw the logo on screen
     * @param c
     */
    private void drawLogo(Canvas c, long elapsed)
    {
        if (rect1 == null)
        {
            rect1 = new Rect();
        }
        if (rect2 == null)
        {
            rect2 = new Rect();
        }
        // The logo area is the canvas minus the outline offsets; each position below adds the
        // offsets back to move into that area.
        logoWidth = c.getWidth() - getGc().outlineXOffset;
        logoHeight = c.getHeight() - getGc().outlineYOffset;

        // logo animation phases
        if (logoPhase == 0)
        {
            // starting new sequence
            preDelta = (20 * 20);
            // preDelta starts at 400, the largest size, and this same frame already draws with it
            // because the draw step below runs for every phase except 4.
            logoPhase = 1;
        }
        else if (logoPhase == 1)
        {
            // shrinking to normal size
            preDelta -= elapsed;
            // Only one phase change happens per frame. An elapsed that overshoots is clamped to
            // the bound and not carried into the next phase.
            if (preDelta < 0)
            {
                // reaching target size
                preDelta = 0;
                logoPhase = 2;
            }
        }
        else if (logoPhase == 2)
        {
            // growing slightly
            preDelta += elapsed;
            // Grows until preDelta reaches 50, giving a small bounce before settling.
            if (preDelta > 50)
            {
                preDelta = 50;
                logoPhase = 3;
            }
        }
        else if (logoPhase == 3)
        {
            // getting smaller
            preDelta -= elapsed;
            if (preDelta < 0)
            {
                // reaching target size
                preDelta = 0;
                logoPhase = 4;
            }
        }
        else if (logoPhase == 4)
        {
            // displaying logo
            preDelta += elapsed;
            // After holding for TIME_BETWEEN_LOGO_ANIMATIONS, the cycle restarts from phase 0 and
            // the logo zooms in again.
            if (preDelta > TIME_BETWEEN_LOGO_ANIMATIONS)
            {
                // restart animation
                preDelta = 0;
                logoPhase = 0;
            }
        }
        
        // While holding, the logo is drawn at its natural size with full opacity.
        if (logoPhase == 4)
        {
            // Draw logo without scaling and blending
            getGc().logoPaint.setAlpha(255);

            // In portrait the top sits at one twelfth of the height. In landscape the logo is
            // centered in the upper half: logoHeight 800 and bitmap height 200 give (400 - 200) /
            // 2 = 200, plus the offset.
            if (getGc().portrait_mode)
            {
                c.drawBitmap(getGc().logoBitmap,
                        (logoWidth - getGc().logoBitmap.getWidth()) / 2
                                + getGc().outlineXOffset,
                        logoHeight / 12 + getGc().outlineYOffset,
                        getGc().logoPaint);
            }
            else
            {
                c.drawBitmap(getGc().logoBitmap,
                        (logoWidth - getGc().logoBitmap.getWidth()) / 2
                                + getGc().outlineXOffset,
                        (logoHeight / 2 - getGc().logoBitmap.getHeight()) / 2
                                + getGc().outlineYOffset,
                        getGc().logoPaint);
            }
        } else
        {
            // Enlargement grows faster than linearly: preDelta * H / 500 * (1 + ln(preDelta / 180
            // + 1)). With H = 200, preDelta 400 gives 160 * 2.170 = 347, preDelta 50 gives 20 *
            // 1.245 = 25, and 0 gives 0.
            delta = (int) Math.round(
                    ((float) preDelta * getGc().logoBitmap.getHeight() / 500f
                            * (1 + Math.log(preDelta / 180.0f + 1))));
            // Keeps the target rectangle from being drawn smaller than the bitmap.
            if (delta < 0)
            {
                delta = 0;
            }

            rect1.set(0, 0, getGc().logoBitmap.getWidth(),
                    getGc().logoBitmap.getHeight());

            if (getGc().portrait_mode)
            {
                // Widens by delta on each side and grows vertically by delta * H / W, so the
                // aspect ratio holds. With W = 400, H = 200 and delta 25, the box grows 25
                // horizontally and 12 vertically (integer division of 12.5) on each side.
                rect2.set(
                        (logoWidth - getGc().logoBitmap.getWidth()) / 2 - delta
                                + getGc().outlineXOffset,
                        logoHeight / 12
                                - delta * getGc().logoBitmap.getHeight()
                                        / getGc().logoBitmap.getWidth()
                                + getGc().outlineYOffset,
                        (logoWidth - getGc().logoBitmap.getWidth()) / 2
                                + getGc().logoBitmap.getWidth() + delta
                                + getGc().outlineXOffset,
                        logoHeight / 12
                                + getGc().logoBitmap.getHeight()
                                + delta * getGc().logoBitmap.getHeight()
                                        / getGc().logoBitmap.getWidth()
                                + getGc().outlineYOffset);
            }
            else
            {
                rect2.set(
                        (logoWidth - getGc().logoBitmap.getWidth()) / 2 - delta
                                + getGc().outlineXOffset,
                        (logoHeight / 2 - getGc().logoBitmap.getHeight()) / 2
                                - delta * getGc().logoBitmap.getHeight()
                                        / getGc().logoBitmap.getWidth()
                                + getGc().outlineYOffset,
                        (logoWidth - getGc().logoBitmap.getWidth()) / 2
                                + getGc().logoBitmap.getWidth() + delta
                                + getGc().outlineXOffset,
                        (logoHeight / 2 - getGc().logoBitmap.getHeight()) / 2
                                + getGc().logoBitmap.getHeight()
                                + delta * getGc().logoBitmap.getHeight()
                                        / getGc().logoBitmap.getWidth()
                                + getGc().outlineYOffset);
            }
            // Reduces to (H - delta / 2) * 255 / H, so a larger logo is more transparent. With H =
            // 200, delta 25 gives 188 * 255 / 200 = 239, and delta 347 gives 27 * 255 / 200 = 34.
            getGc().logoPaint.setAlpha((Math.round(
                    getGc().logoBitmap.getHeight() * 500f / 500f) - delta / 2)
                            * 255
                    / Math.round(
                            getGc().logoBitmap.getHeight() * 500f / 500f));

            c.drawBitmap(getGc().logoBitmap, rect1, rect2, getGc().logoPaint);
        }
    }

    /**
     * Draws border around selected game mode
     * @param c
     */
    private void drawSelectBoxes(Canvas c, long elapsed)
    {
        // Only the button whose index equals GameConstants.gameMode gets the blinking border, so
        // at most one of the three is outlined.
        for (selectBoxIndex = 0; selectBoxIndex < 3;
        selectBoxIndex++)
        {
            if (selectBoxIndex == GameConstants.gameMode)
            {
                c.drawRect(getGc().gameModeButton[selectBoxIndex],
                        getGc().startBorderPaint);
            }
        }
    }

    @Override
    public void updateShaderPaints(long elapsed)
    {
        // Both timers advance by the same elapsed but wrap at different periods, so the two blink
        // cycles run independently.
        startTextElapsed += elapsed;
        startTextElapsed2 += elapsed;

        // Loops instead of subtracting once, so an elapsed longer than a whole period still leaves
        // the timer within range.
        while (startTextElapsed >= GraphicsConstants.BLINK_SHADER_DURATION)
        {
            startTextElapsed -= GraphicsConstants.BLINK_SHADER_DURATION;
        }

        while (startTextElapsed2 >= 4800)
        {
            startTextElapsed2 -= 4800;
        }

        // Maps the position in the cycle to a shader index. Subtracting 0.5 before rounding acts
        // like a floor, so time 0 gives index 0 and the end of the period gives BLINK_SHADER_COUNT
        // - 1; the clamp keeps the index in range.
        currentShader = Math.round(
                startTextElapsed / (float) GraphicsConstants.BLINK_SHADER_DURATION * GraphicsConstants.BLINK_SHADER_COUNT - 0.5f);

        if (currentShader < 0)
        {
            currentShader = 0;
        } else if (currentShader >= GraphicsConstants.BLINK_SHADER_COUNT)
        {
            currentShader = GraphicsConstants.BLINK_SHADER_COUNT - 1;
        }

        // All five paints take shaders at the same index, so the start text, mode text, music
        // labels and borders pulse in step.
        getGc().startShaderPaint.setShader(
                getGc().blinkShader[currentShader]);
        getGc().gameModeShaderPaint.setShader(
                getGc().blinkShader2[currentShader]);
        getGc().musicShaderPaint.setShader(
                getGc().blinkShader2[currentShader]);
        getGc().startBorderPaint.setShader(
                getGc().blinkShader[currentShader]);
        getGc().tutorialBorderPaint.setShader(
                getGc().blinkShader[currentShader]);

        // Runs backwards through the cycle over 40 steps: startTextElapsed2 1200 gives round(30 -
        // 0.5) = 30, 4799 gives 0, and 0 gives 40, which the clamp lowers to BLINK_SHADER_COUNT -
        // 1 when the count is at most 40.
        currentShader = Math.round(
                (4800 - startTextElapsed2) / 4800f * 40f - 0.5f);

        if (currentShader < 0)
        {
            currentShader = 0;
        } else if (currentShader >= GraphicsConstants.BLINK_SHADER_COUNT)
        {
            currentShader = GraphicsConstants.BLINK_SHADER_COUNT - 1;
        }

        getGc().pausePaint.setShader(
                getGc().blinkShader3[currentShader]);
    }

    /**
     * Draws the start button text on the level select screen
     * @param c
     */
    private void drawStartText(Canvas c)
    {
        // The shared text paint is made black and translucent again here, because other draws may
        // have left another color on it.
        getGc().levelSelectTextPaint.setColor(
                android.graphics.Color.BLACK);
        getGc().levelSelectTextPaint.setAlpha(
                80);
        c.drawText(getApp().getRString(R.string.start),
                getGc().startButton.left
                        + (getGc().startButton.width() -
                                getGc().levelSelectTextPaint.measureText(
                                getApp().getRString(R.string.start))) / 2
                        + getGc().small_padding,
                getGc().startButton.top
                        + getGc().levelTextSize * 0.8f
                        + (getGc().startButton.height() -
                                getGc().levelTextSize) / 2
                        + getGc().small_padding,
                        getGc().levelSelectTextPaint);

        // Same centering as the shadow, without the padding, drawn in the blinking start paint.
        c.drawText(getApp().getRString(R.string.start),
                getGc().startButton.left
                        + (getGc().startButton.width() -
                                getGc().levelSelectTextPaint.measureText(
                                getApp().getRString(R.string.start))) / 2,
                getGc().startButton.top
                        + getGc().levelTextSize * 0.8f
                        + (getGc().startButton.height() -
                                getGc().levelTextSize) / 2,
                        getGc().startShaderPaint);
    }

    /**
     * Draws the pause text in the middle of the screen
     * @param c
     */
    private void drawPauseText(Canvas c)
    {
        getGc().levelSelectTextPaint.setColor(
                android.graphics.Color.BLACK);
        getGc().levelSelectTextPaint.setAlpha(
                80);
        // Centered on the whole canvas. x is (W - text width) / 2 and y is (H - 0.8 * size) / 2: W
        // 800 and text width 120 give 340, H 480 and size 50 give 220.
        c.drawText(getApp().getRString(R.string.pause),
                (c.getWidth() -
                        getGc().levelSelectTextPaint.measureText(
                        getApp().getRString(R.string.pause))) / 2
                        + getGc().small_padding,
                (c.getHeight() - getGc().levelTextSize * 0.8f) / 2
                        + getGc().small_padding,
                        getGc().levelSelectTextPaint);

        // Drawn with startShaderPaint, so the pause label blinks in step with the start text.
        c.drawText(getApp().getRString(R.string.pause),
                (c.getWidth() -
                        getGc().levelSelectTextPaint.measureText(
                        getApp().getRString(R.string.pause))) / 2,
                (c.getHeight() - getGc().levelTextSize * 0.8f) / 2,
                        getGc().startShaderPaint);
    }

    /**
     * Draws on screen Texts for game modes
     * @param c
     */
    private void drawGameModeTexts(Canvas c)
    {
        // Labels are chosen by comparing the index with the three mode constants. An index that
        // matches none of them keeps the previous label in gameModeText.
        for (gameModeIndex = 0; gameModeIndex < GameConstants.GAME_MODES;
                gameModeIndex++)
        {
            if (gameModeIndex == GameConstants.TIME_MODE)
            {
                gameModeText = getApp().getRString(R.string.gameMode0);
            } else if (gameModeIndex == GameConstants.CHALLENGE_MODE)
            {
                gameModeText = getApp().getRString(R.string.gameMode1);
            } else if (gameModeIndex == GameConstants.CLASSIC_MODE)
            {
                gameModeText = getApp().getRString(R.string.gameMode2);
            }

            // Reset to black on each pass, because the unselected branch below leaves the same
            // paint green.
            getGc().gameModeTextPaint.setColor(
                    android.graphics.Color.BLACK);
            getGc().gameModeTextPaint.setAlpha(
                    80);

            c.drawText(gameModeText,
                    getGc().gameModeButton[gameModeIndex].left
                            + (getGc().gameModeButton[gameModeIndex].width()
                            - getGc().gameModeTextPaint.measureText(gameModeText)) / 2
                            + getGc().small_padding,
                            getGc().gameModeButton[gameModeIndex].top
                        + getGc().gameModeTextSize * 0.8f
                        + (getGc().gameModeButton[gameModeIndex].height()
                                - getGc().gameModeTextSize) / 2
                        + getGc().small_padding,
                        getGc().gameModeTextPaint);

            // The selected mode gets the blinking paint; the others use a steady translucent
            // green.
            if (gameModeIndex == GameConstants.gameMode)
            {
                c.drawText(gameModeText,
                        getGc().gameModeButton[gameModeIndex].left
                                + (getGc().gameModeButton[gameModeIndex].width()
                                - getGc().gameModeTextPaint.measureText(gameModeText)) / 2,
                                getGc().gameModeButton[gameModeIndex].top
                            + getGc().gameModeTextSize * 0.8f
                            + (getGc().gameModeButton[gameModeIndex].height()
                                    - getGc().gameModeTextSize) / 2,
                            getGc().gameModeShaderPaint);                     
            } else
            {
                getGc().gameModeTextPaint.setColor(Color.GREEN);
                getGc().gameModeTextPaint.setAlpha(120);   
                c.drawText(gameModeText,
                        getGc().gameModeButton[gameModeIndex].left
                                + (getGc().gameModeButton[gameModeIndex].width()
                                - getGc().gameModeTextPaint.measureText(gameModeText)) / 2,
                                getGc().gameModeButton[gameModeIndex].top
                            + getGc().gameModeTextSize * 0.8f
                            + (getGc().gameModeButton[gameModeIndex].height()
                                    - getGc().gameModeTextSize) / 2,
                            getGc().gameModeTextPaint);              
            }
        }
    }
    /**
     * Draws the play field for the given status.
     * @param c
     */
    @Override 
    public void drawPlayfield(Canvas c, int status, long elapsed)
    {
        // Intro screen: the background is drawn into the buffer only on the first frame after a
        // status change, and then the buffer is copied to the screen every frame, with the logo,
        // intro board and bars on top.
        if (status == 2)
        {
            if (lastPaintedStatus != status)
            {
                getGc().drawGameBackground(getGc().bufferCanvas);
                
                lastPaintedStatus = status;
                if (GameConstants.SHOW_LOG)
                    Log.i("Trigo", "Intro Buffer Canvas Cleared");
            }
 
            c.drawBitmap(getGc().bufferBitmap, 0, 0, getGc().cPaint);
            drawLogo(c, elapsed);
            // The board is updated before it is drawn, so each frame shows the state after this
            // elapsed.
            introBoard.handleUpdates(elapsed);
            introBoard.draw(c, elapsed);

            getGc().drawBars(c);            
        } else if (status == GameConstants.IN_LEVEL_SELECT)
        {
            if (lastPaintedStatus != status)
            {
                getGc().drawGameBackground(getGc().bufferCanvas);

                // buttons
                // previous Level
                getGc().bufferCanvas.drawBitmap(getGc().leftArrowBitmap,
                        getGc().levelButton[0].left,
                        getGc().levelButton[0].top,
                        getGc().cPaint);
                        
                // next level
                getGc().bufferCanvas.drawBitmap(getGc().rightArrowBitmap, 
                        getGc().levelButton[1].left,
                        getGc().levelButton[1].top,
                        getGc().cPaint);
                
                // Recording the status here makes this buffer rebuild run once each time level
                // select is entered.
                lastPaintedStatus = status;
                for (modeIndex = 0; modeIndex < 3;
                        modeIndex++)
                {
                    // All mode bitmaps go into the buffer through transparentPaint; the selected
                    // one is drawn again on the screen each frame with cPaint.
                    getGc().bufferCanvas.drawBitmap(
                            getGc().modeBitmap[modeIndex],
                            getGc().gameModeButton[modeIndex].left
                            - getGc().padding * 2,
                            getGc().gameModeButton[modeIndex].top
                            - getGc().padding * 2,
                            getGc().transparentPaint);                    
                }
                
                drawGameModeTexts(c);
            }

            // The cached buffer covers the whole canvas, then the border, spinner, start text,
            // selected mode, boxes and labels are drawn live on top.
            c.drawBitmap(getGc().bufferBitmap, 0, 0, getGc().cPaint);
                        
            // Draw a border for the level select area
            c.drawRect(getGc().levelSelectX, getGc().levelSelectY,
                    getGc().levelSelectX + getGc().levelSelectWidth / 2,
                    getGc().levelSelectY + getGc().levelSelectHeight,
                    getGc().levelSelectBorderPaint);         

            getGc().levelSpinner.draw(c, elapsed);
            drawStartText(c);
            
            for (modeIndex = 0; modeIndex < 3;
                    modeIndex++)
            {
                if (modeIndex == GameConstants.gameMode)
                {
                    c.drawBitmap(
                            getGc().modeBitmap[modeIndex],
                            getGc().gameModeButton[modeIndex].left
                            - getGc().padding * 2,
                            getGc().gameModeButton[modeIndex].top
                            - getGc().padding * 2,
                            getGc().cPaint);
                }
            }
            
            drawSelectBoxes(c, elapsed);
            drawGameModeTexts(c);
            
            // Draw story part
            if (getGameView() != null)
            {
                // A displayText of 2 adds the score to the parchment text; other values pass an
                // empty string.
                if (getGc().story.displayText == 2)
                {
                    // Only display score once game is over
                    getGc().drawParchmentText(c,
                            elapsed, " " + 
                            getGameView().game.scoreText());
                }
                else
                {
                    // no score text
                    getGc().drawParchmentText(c,
                            elapsed, "");
                }
            }
        } else if (GameConstants.gameStatus == 20)
        {
            getGc().blacken(c, c.getWidth(), c.getHeight(), 0, 0);
        } else
        {
            if (getGameView() != null)
            {
                if (getGameView().game != null)
                {
                    // The game draws into the shared buffer. The flag passed is true only on the
                    // first frame after a status change.
                    getGameView().game.draw(getGc().bufferCanvas,
                            (lastPaintedStatus != status), elapsed);
                    lastPaintedStatus = status;
                }
            }

 
            c.drawBitmap(getGc().bufferBitmap, 0, 0, getGc().cPaint);

            if (getGameView() != null)
            {
                if (getGameView().game != null)
                {
                    // Highlights go straight onto the canvas after the buffer copy, so they are
                    // not kept in the buffer.
                    getGameView().game.drawHighlights(c, elapsed);
                }
                
                if (getGc().story.displayText == 2)
                {
                    // Only display score once game is over
                    getGc().drawParchmentText(c,
                            elapsed, " " + getGameView().game.scoreText());
                }
                else
                {
                    // no score text
                    getGc().drawParchmentText(c, elapsed, "");
                }
            }
        }

        // Control buttons and labels go over every screen except the blackened one. The pause
        // overlay is shown only when button set 1 is inactive.
        if (GameConstants.gameStatus != 20)
        {
            drawControlButtons(c);
            drawControlButtonText(c);
            if (!GameConstants.buttonSet1Active())
            {
                if (isPaused)
                {
                    // The full-screen rectangle uses pausePaint, whose shader cycles through
                    // blinkShader3 in updateShaderPaints.
                    c.drawRect(0, 0, c.getWidth(), c.getHeight(),
                            getGc().pausePaint);         
    
                    drawPauseText(c);
                }           
            }
        }
    }

    /**
     * Updates flash and highlight factors and draws stars and squares
     * @param c
     */
    @Override
    public void handleDrawUpdates(Canvas c, long elapsed)
    {
        // flashFactor moves back and forth between 100 and 200. At either bound it is clamped and
        // the direction is set to plus or minus flashInterval. Example: 190 plus a step of 15
        // gives 205, which is clamped to 200, and the direction turns negative.
        getGc().flashFactor = Math.round(
                getGc().flashFactor + getGc().flashDirection * elapsed);
        if (getGc().flashFactor > 200)
        {
            getGc().flashFactor = 200;
            getGc().flashDirection = -getGc().flashInterval;
        } else if (getGc().flashFactor < 100)
        {
            getGc().flashFactor = 100;
            getGc().flashDirection = getGc().flashInterval;
        }

        // Same back-and-forth between 100 and 200 for highlightFactor, with its own interval.
        getGc().highlightFactor = Math.round(
                getGc().highlightFactor + elapsed * getGc().highlightDirection);
        if (getGc().highlightFactor > 200)
        {
            getGc().highlightFactor = 200;
            getGc().highlightDirection = -getGc().highlightInterval;
        } else if (getGc().highlightFactor < 100)
        {
            getGc().highlightFactor = 100;
            getGc().highlightDirection = getGc().highlightInterval;
        }

        // Ten star slots and MAX_NUMBER_OF_SQUARES square slots; empty slots are skipped.
        for (loopIndex = 0; loopIndex < 10; loopIndex++)
        {
            // drawing stars
            if (getGc().stars[loopIndex] != null)
            {
                getGc().stars[loopIndex].draw(c);
            }
        }

        for (loopIndex = 0; loopIndex < GameConstants.MAX_NUMBER_OF_SQUARES; loopIndex++)
        {
            if (getGc().graphicSquare[loopIndex] != null)
            {
                getGc().graphicSquare[loopIndex].draw(c);
            }
        }
    }
    
    @Override
    public void performGameStatusSpecificAction(int status)
    {
        // The game only advances on the in-game and after-game statuses, and only when not paused.
        // On the intro and level select screens only the stars move.
        if ((status == 3) ||
            (status == GameConstants.IN_AFTER_GAME1) ||
            (status == GameConstants.IN_AFTER_GAME2))
        {
            if ((getGameView() != null) && (getGameView().game != null))
            {
                // Update the running game
                if (!isPaused)
                {
                    getGameView().game.handleUpdates(elapsed);
                }
            }
        } else if ((status == 2) || (status == GameConstants.IN_LEVEL_SELECT))
        {
            // always update star background
            for (loopIndex = 0; loopIndex < 10; loopIndex++)
            {
                // updating stars
                if (getGc().stars[loopIndex] != null)
                {
                    getGc().stars[loopIndex].handleUpdates(elapsed);
                }
            }            
        }
        
        // Drawing comes after the updates, so the frame shows the state after this tick.
        lockCanvasAndDraw(status);

        // Game over is checked only with a surface, while not paused and while a game exists. The
        // parchment is then switched to the score view and the status change is posted to the
        // view's thread.
        if (status == 3)
        {
            if (gotSurface)
            {
                if ((!isPaused) &&
                    (getGameView().game != null))
                {
                    if (getGameView().game.isGameOver())
                    {
                        getGc().story.displayText = 2;
    
                        // Display Game Over
                        GameConstants.desiredGameStatus = GameConstants.IN_AFTER_GAME1;
        
                        // Move to next state by posting the status change to the gameView.
                        getGameView().post(getApp().changeStatus);
        
                        resetTime();
                    }
                }
            }            
        } else if ((status == GameConstants.IN_AFTER_GAME1) || (status == GameConstants.IN_AFTER_GAME2))
        {
            if (!isPaused)
            {
                // After more than four secondsRun in the first after-game status, the highscore
                // status is requested and the parchment shows the highscore text.
                if ((secondsRun > 4) && (status == GameConstants.IN_AFTER_GAME1))
                {
                    // Move to Highscores screen
                    GameConstants.desiredGameStatus = GameConstants.IN_AFTER_GAME2;
                    
                    if (getGameView() != null)
                    {
                        // Move to next state by posting the status change to the gameView.
                        getGameView().post(getApp().changeStatus);                    
                    }
    
                    getGc().story.displayText = Story.HIGHSCORE_TEXT;
                }
                else if ((getGameView() != null) && (status == GameConstants.IN_AFTER_GAME2) &&
                        (status == GameConstants.gameStatus))
                {
                    if (getGameView().game != null)
                    {
                        // scoreSaved makes the highscore check run once per game. A qualifying
                        // score asks for a name; otherwise the name counts as entered and an
                        // interstitial is shown.
                        if (!getGameView().game.scoreSaved)
                        {
                            getGameView().game.scoreSaved = true;
                            if (getApp().highscore.isHighscore(
                                    getGameView().game.getInitialLevel(),
                                    getGameView().game.getScore()))
                            {
                                getApp().nameEntered = false;
                                getGameView().post(showNameEntry);
                            } else
                            {
                                getApp().nameEntered = true;
                                getApp().displayInterstitial();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void performStatusIndependentAction()
    {
        // isPaused becomes true only when a game exists, button set 1 is inactive and the game
        // reports itself paused; every other case, including a missing view, clears it.
        if (getGameView() != null)
        {
            if (getGameView().game == null)
            {
                // No game running
                isPaused = false;            
            } else if ((!GameConstants.buttonSet1Active()) &&
                    (getGameView().game.isPaused))
            {
                isPaused = true;            
            } else
            {
                isPaused = false;            
            }
        } else
        {
            isPaused = false;            
        }

        // While paused, stars and squares stay frozen.
        if (!isPaused)
        {
            for (loopIndex = 0; loopIndex < 10; loopIndex++)
            {
                // updating stars
                if (getGc().stars[loopIndex] != null)
                {
                    getGc().stars[loopIndex].handleUpdates(elapsed);
                }
            }

            for (loopIndex = 0; loopIndex < GameConstants.MAX_NUMBER_OF_SQUARES; loopIndex++)
            {
                if (getGc().graphicSquare[loopIndex] != null)
                {
                    getGc().graphicSquare[loopIndex].handleUpdates(elapsed);
                }
            }            
        }
    }
    
    /**
     * Posted to the game view to open the name entry dialog on the view's thread. run uses the
     * outer getApp() and reads the current game's score, so a game must exist when it runs.
     */
    class ShowNameEntry implements Runnable
    {
        private Trigo app;
        
        ShowNameEntry(Trigo app)
        {
            this.app = app;
        }
        
        @Override
        public void run()
        {
            // The dialog starts with the stored player name and is given the current game's score.
            getApp().showTextEntryDialog(getApp().playerName,
                        getApp().getGameView().game.getScore());
        }
    }
}
