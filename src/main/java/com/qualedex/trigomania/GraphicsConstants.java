/*
 * Builds and holds the game's drawing resources and screen layout: paints, gradient shaders,
 * colour filters, scaled bitmaps and the rectangles that drawing and touch code read through
 * public fields. init creates the Story, and initGraphics allocates the arrays and rectangles and
 * loads the fixed-size bitmaps. createPaints then builds the paints, and it needs woodBitmap from
 * initGraphics. GenerateScaledImages turns the surface size into the game area, control strip,
 * playfield, board, score and button rectangles, sizes the text paints, and then calls
 * GenerateObjectBitmaps to rebuild every size-dependent bitmap from those sizes. drawParchmentText
 * fades story text in and out on a parchment image frame by frame, and the release methods recycle
 * and null what the init steps created.
 */
package com.qualedex.trigomania;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;

import com.qualedex.game.BaseGraphicsConstants;

public class GraphicsConstants		extends BaseGraphicsConstants
{
	public Paint trianglePaint;
	public Paint pebblePaint;
	public Paint introTrianglePaint;
	public Paint overlayPaint, overlayPaint2;
	public Paint borderPaint;
	public Paint transparentPaint, standardBitmapPaint;
	public Paint squarePaint;
	public Paint highlightPaint;
	public Paint redHighlightPaint;
	public Paint numberPaint;	
	public Paint parchmentTextPaint, introTextPaint, challengeTextPaint, shaderTextPaint;	
	public Paint levelSelectTextPaint;	
	public Paint levelSelectShaderPaint;	
	public Paint musicTextPaint;	
	public Paint musicShaderPaint;	
	public Paint buttonTextPaint;	
	public Paint yellowButtonShaderPaint;	
	public Paint buttonShaderPaint;	
	public Paint startShaderPaint;
	public Paint logoPaint;
	public Paint shadowPaint;
	public Paint unsolvablePaint;
	public Paint gameModeTextPaint;	
	public Paint gameModeShaderPaint;	
	public Paint levelSelectBorderPaint;
	public Paint startBorderPaint;
	public Paint tutorialBorderPaint;
	public Paint highscoreTextPaint;
	public Paint parchmentPaint;
	public Paint rainbowPaint, arcPaint, pausePaint;
	public Paint shaderPaint, woodShaderPaint;
	
	/**
	 * Each array is a sequence of diagonal gradients, each shifted further along x than the last,
	 * so stepping through the indices over time sweeps the colour band across whatever is painted
	 * with it.
	 */
	public Shader[] blinkShader, blinkShader2, blinkShader3;
	/**
	 * Number of frames in blinkShader and blinkShader3; with the 4.0f factor in initGraphics, each
	 * frame moves the gradient by padding*2 pixels.
	 */
	public static final int BLINK_SHADER_COUNT = 40;
	public static final int BLINK_SHADER_COUNT2 = 40;
	public static final int BLINK_SHADER_DURATION = 1200;
	public static final int CHALLENGE_BOARD_TRIANGLE_DURATION = 600;
	public static final int CHALLENGE_BOARD_EXPLOSION_DURATION = 600;
	/**
	 * Spacing modes for the control buttons: even gaps, no gaps, or even gaps capped at padding.
	 * GenerateScaledImages picks the mode by orientation before it uses it.
	 */
	private static final int CONTROL_BUTTON_SPACE_EVEN = 0;
	private static final int CONTROL_BUTTON_NO_SPACE = 1;
	/**
	 * Overwritten by GenerateScaledImages on each layout; the initial value is not what the button
	 * layout ends up using.
	 */
	private int CONTROL_BUTTON_SPACING = 1;
	private static final int CONTROL_BUTTON_PADDING = 2;
	public static final float FLASH_INTERVAL = 0.8f;
	public static final float HIGHLIGHT_INTERVAL = 0.2f;
	public static final int FLASH_FACTOR = 100;
	public static final int HIGHLIGHT_FACTOR = 100;
	/**
	 * Running flash and highlight values, reset to the constants above at the end of createPaints.
	 */
	public int flashFactor;
	public float flashInterval, flashDirection;
	public int highlightFactor;
	public float highlightInterval, highlightDirection;
	/**
	 * Twenty-six brightness steps built in initGraphics, from index 0 with no added light up to
	 * index 25, which adds 250 to each colour channel.
	 */
	public LightingColorFilter flashFilter[];
	/**
	 * Five tint filters indexed 0 to 4, filled in initGraphics.
	 */
	public LightingColorFilter colorFilter[];

	public Canvas textCanvas1, textCanvas2;
	public Bitmap textBitmap1, textBitmap2;

	public Bitmap boardBitmap;
	public Canvas boardCanvas;
	public Bitmap levelSelectBitmap;
	public Canvas levelSelectCanvas;
	public Bitmap scoreBoardBitmap;
	public Bitmap buttonOnBitmap, buttonOffBitmap, buttonBitmap;
	public Bitmap leftArrowBitmap, rightArrowBitmap;
	public Bitmap parchmentBitmap;
	public Bitmap rainbowBitmap;
	public Bitmap logoBitmap;
	public Bitmap woodBitmap, textureBitmap, undoBitmap, bombBitmap;
	public Bitmap barBitmap;
	private BitmapShader playfieldBackgroundShader, woodShader;	
		
	/**
	 * Size of the aspect-fitted game area, which excludes the control strip and the letterbox
	 * gaps.
	 */
	public int gameWidth, gameHeight;
	/**
	 * Top-left corner of the game area on the canvas. gameXOffset includes outlineXOffset, so in
	 * landscape it is the control strip width plus the centering gap.
	 */
	public int gameXOffset, gameYOffset;
	/**
	 * Size of the control strip taken from the surface: outlineXOffset is nonzero only in
	 * landscape (left strip) and outlineYOffset only in portrait (bottom strip).
	 */
	public int outlineXOffset, outlineYOffset;
	
	/**
	 * Scratch rotation matrix shared by the bitmap rotations in GenerateObjectBitmaps. Each rotate
	 * sequence there adds up to zero degrees, so the next one starts from no rotation; a new
	 * postRotate that does not cancel out would skew all later images.
	 */
	private Matrix matrix, squareMatrix;
	
	public Bitmap modeBitmap[];	
	public Bitmap outlineBitmap[];	
	public Bitmap haloBitmap[];	
	public Bitmap boardTriangleBitmap[];	
	/**
	 * Board copies of the pebble images, rotated a further 45 degrees, one per pebble variant.
	 */
	public Bitmap boardWhitePebble[];	
	/**
	 * First index is the orientation (3 is the decoded source, 1 is turned 180 degrees, 0 by 90
	 * and 2 by 270), second is the variant; whitePebble uses the same orientation index.
	 */
	public Bitmap triangleBitmap[][];
	public Bitmap whitePebble[][];
	/**
	 * Fourteen glyph images, all scaled to numberWidth by numberHeight.
	 */
	public Bitmap numberBitmap[];
	public Bitmap boardTriangleHalo;
	
	private Rect rec1, rec2;	
	private final float controlButtonSize = 0.1f;
	/**
	 * Width-to-height ratio used to size each control button.
	 */
	private final float controlButtonAspectRatio = 1.5f;
	/**
	 * Long side over short side of the game area. In portrait gameHeight becomes 1.4 times
	 * gameWidth, and in landscape the reverse.
	 */
	private final float aspectRatio = 1.4f;
	public float gameTextSize;
	public float introTextSize;
	/**
	 * Fade progress from 0 (invisible) to FADE_TIME (full alpha), advanced by elapsedTime each
	 * frame.
	 */
	private long	fadeCounter;
	public float levelTextSize;
	public float musicTextSize;
	public float gameModeTextSize;
	public static final int LEVEL_SPINNER_DURATION = 200;
	public LevelSpinner levelSpinner;
	public static final int SQUARE_DURATION = 500;
	public static final int STAR_DURATION = 1000;
	public Square graphicSquare[];
	/**
	 * Seven lines that story.setText fills before each parchment draw.
	 */
	private String parchmentLines[];
	private int gravity;
	// variables connected with the playfield layout and sizing
	public float singlePercent = 1.6f;
	/**
	 * Playfield size, square with the short side of the game area when the layout ratios in
	 * GenerateScaledImages are applied.
	 */
	public int fieldWidth = 0, fieldHeight = 0;
	/**
	 * Origin of the triangle grid on the playfield. updatePlayfieldOffset moves it to center a
	 * smaller grid, while the realField offsets keep the playfield's own corner.
	 */
	public int fieldXOffset = 0, fieldYOffset = 0;
	public int realFieldXOffset = 0, realFieldYOffset = 0;
	public int boardWidth = 0, boardHeight = 0;
	public int boardXOffset = 0, boardYOffset = 0;
	public int scoreWidth = 0, scoreHeight = 0;
	public int scoreXOffset = 0, scoreYOffset = 0;
	/**
	 * Target size of one score glyph. GenerateObjectBitmaps shrinks one side of it to match the
	 * glyph image's aspect ratio.
	 */
	public int numberWidth = 0, numberHeight = 0;
	public int levelSelectWidth = 0, levelSelectHeight = 0;
	public int levelSelectX = 0, levelSelectY = 0;
	public int extrasWidth = 0, extrasHeight = 0;
	public int extrasXOffset = 0, extrasYOffset = 0;	
	/**
	 * Rect objects made once in initGraphics and moved in place with set() by
	 * GenerateScaledImages, so the same objects are reused across layouts.
	 */
	public Rect startButton, gameModeButton[], levelButton[], controlButton[];
	// fonts
	public final Typeface FONT_ARIAL_BOLD = Typeface.create("Arial", Typeface.BOLD);
	public final int textSize = 10;
	/**
	 * Line count of the parchment; parchmentLines and both draw loops depend on it being 7.
	 */
	private final int PARCHMENT_LINES = 7;
	// Story variables
	private int currentText = 0;
	/**
	 * Alpha the parchment and its text reach at the end of a fade-in.
	 */
	private final int PARCHMENT_ALPHA = 255;
	/**
	 * Length of a full fade, in the same time units as the elapsedTime passed to
	 * drawParchmentText.
	 */
	private final int FADE_TIME = 333;
	private boolean inFade;
	/**
	 * +1 while fading in, -1 while fading out.
	 */
	private int fadeDirection;
	/**
	 * pPTx, pPTy, pPTw and pPTh are the rectangle the parchment is placed in: the whole game area
	 * or the playfield.
	 */
	private int pPTx;
	private int pPTy;
	private int pPTw;
	private int pPTh;
	private int bitmapWidth;	
	private int parchmentYOffset;
	private int parchmentXOffset;	
	private float parchmentTextSize;
	private int paddingX;
	/**
	 * Widest of the three game mode labels, used to fit gameModeTextPaint's size to the mode
	 * buttons.
	 */
	private String GAME_MODE_MEASURE_TEXT;
	private Canvas tempParchmentCanvas;
	
	
	public Story story;
	
	public GraphicsConstants()
	{
		super();
	}

	/**
	 * After this, the next drawParchmentText call with a nonzero story.displayText takes the
	 * "start fade in" path, with fadeCounter restarted at 0.
	 */
	public void clearParchmentText()
	{
		inFade = false;
		currentText = 0;
	}

	/**
	 * Runs once per frame. It compares currentText, the text now on screen, with
	 * story.displayText, the text wanted, where 0 means none. Going to 0 fades out and clears
	 * currentText once the fade ends. Going from nothing to a text fades in. A new text asked for
	 * during a fade-out reverses the fade but keeps the old text until the fade settles. Switching
	 * from one nonzero text to another with no fade running swaps immediately with no fade.
	 */
	public void drawParchmentText(Canvas canvas, long elapsedTime, String picName)
	{
		if (currentText != story.displayText)
		{
			if (story.displayText == 0)
			{
				if (!inFade)	// If no fade out currently in progress, start it now
					fadeCounter = FADE_TIME;
				// A fade-out already running keeps its counter, so it continues from its current
				// alpha instead of jumping back to full.
				fadeDirection = -1;
				inFade = true;
				if (GameConstants.SHOW_LOG)	
					Log.i("Trigo", "Parchment Text - Fade Out - FadeTime="+String.valueOf(fadeCounter));
			}
			else
			{
				if (inFade)
				{	// If fade out in progress, fade back in
					fadeDirection = 1;
					if (GameConstants.SHOW_LOG)	
						Log.i("Trigo", "Parchment Text - Re-Fade In");
				}
				else
				{
					if (currentText == 0)
					{	// If fade out of last story text already complete, start to fade in
						fadeCounter = 0;
						fadeDirection = 1;
						inFade = true;
						if (GameConstants.SHOW_LOG)	
							Log.i("Trigo", "Parchment Text - Fade In");
					}
					// Reached both when starting a fade-in and when replacing one shown text with
					// another directly.
					currentText = story.displayText;
				}
			}
		}
		if (inFade)
		{
			// Example: with fadeCounter 100, fading in and 50 time units elapsed, the counter
			// becomes 150. Fading out by 200 from 150 goes to -50, which is clamped to 0 below.
			fadeCounter += elapsedTime * fadeDirection;

			if (fadeCounter > FADE_TIME)
			{
				fadeCounter = FADE_TIME;
				inFade = false;
			}
			else	if (fadeCounter <= 0)
			{
				fadeCounter = 0;
				// A finished fade-out also clears the shown text, so the drawing block below is
				// skipped from this frame on.
				currentText = 0;
				inFade = false;
			}
			// Maps the counter linearly onto 0..255, for example 166 gives round(166 * 255 / 333)
			// = 127. Outside a fade the paints keep the last alpha set here.
			parchmentPaint.setAlpha(Math.round(fadeCounter * (float)PARCHMENT_ALPHA / FADE_TIME));
			parchmentTextPaint.setAlpha(Math.round(fadeCounter * (float)PARCHMENT_ALPHA / FADE_TIME));
			highscoreTextPaint.setAlpha(Math.round(fadeCounter * (float)PARCHMENT_ALPHA / FADE_TIME));
		}
		
		if (currentText != 0)
		{	
			gravity = Gravity.TOP;
			// During level selection and status 2 the parchment is placed over the whole game
			// area; in every other status it sits over the playfield only.
			if ((GameConstants.gameStatus == GameConstants.IN_LEVEL_SELECT) || (GameConstants.gameStatus == 2))
			{	// Parchment over the whole game area
				pPTw = gameWidth;
				pPTh = gameHeight;	
				pPTx = gameXOffset;
				pPTy = gameYOffset;
			}
			else
			{	// Parchment over the playfield
				pPTw = fieldWidth;
				pPTh = fieldHeight;	
				pPTx = realFieldXOffset;
				pPTy = realFieldYOffset;
			}
		
			// Parchment width less a padding on each side; centering and line fitting use this
			// narrower width.
			bitmapWidth = parchmentBitmap.getWidth() - 2 * padding;		
			
			// Display the text
			gravity = story.setText(parchmentLines, currentText, picName);
			
			// TOP sits one padding below the area's top, BOTTOM one padding above its bottom, and
			// any other gravity centers the image vertically.
			if (gravity == Gravity.TOP)
				parchmentYOffset = pPTy + padding;
			else
				if (gravity == Gravity.BOTTOM)
					parchmentYOffset = pPTy + pPTh - parchmentBitmap.getHeight() - padding;
				else
					parchmentYOffset = pPTy + (pPTh - parchmentBitmap.getHeight()) / 2;
			parchmentXOffset = pPTx + (pPTw - bitmapWidth) / 2;
			canvas.drawBitmap(parchmentBitmap, parchmentXOffset, parchmentYOffset, parchmentPaint);
	
			// The text layout treats the parchment image as a 240 by 240 grid whose writable part
			// is 210 wide and 200 high, starting 15 units in. That height is split over 7 lines,
			// for example a 480-pixel-high parchment gives 480 * 200 / 240 / 7, about 57.1 pixels
			// per line.
			parchmentTextSize = parchmentBitmap.getHeight()*200.0f/240.0f/PARCHMENT_LINES;
			
			parchmentTextPaint.setTextSize(parchmentTextSize - small_padding * 2);
			highscoreTextPaint.setTextSize(parchmentTextSize - small_padding * 2);
	
			// Get smallest text size of all lines:
			if (currentText == Story.HIGHSCORE_TEXT)
				for (int i=0; i<PARCHMENT_LINES ; i++)
				{
					while (highscoreTextPaint.measureText(parchmentLines[i]) > bitmapWidth*210/240)
					{
						parchmentTextSize -= 0.5f;
						parchmentTextPaint.setTextSize(parchmentTextSize);
						highscoreTextPaint.setTextSize(parchmentTextSize);
					}
				}
			else
				for (int i=0; i<PARCHMENT_LINES ; i++)
				{
					while (parchmentTextPaint.measureText(parchmentLines[i]) > bitmapWidth*210/240)
					{
						parchmentTextSize -= 0.5f;
						parchmentTextPaint.setTextSize(parchmentTextSize);
						highscoreTextPaint.setTextSize(parchmentTextSize);
					}
				}
			
			// Height a line slot loses when the text shrinks, added to every line's spacing. For
			// example a nominal 57.1 shrunk to 50 gives paddingX = 7, so the lines spread out to
			// fill the parchment.
			paddingX = Math.round(parchmentBitmap.getHeight()*200.0f/240.0f/PARCHMENT_LINES-parchmentTextSize);
			if (paddingX < 0)
				paddingX = 0;	// Text is already too large
			if (currentText == Story.HIGHSCORE_TEXT)
			{				
				parchmentTextPaint.setUnderlineText(true);
				canvas.drawText(parchmentLines[0], parchmentXOffset+bitmapWidth*15/240+(bitmapWidth*210/240-parchmentTextPaint.measureText(parchmentLines[0]))/2, parchmentYOffset+parchmentBitmap.getHeight()*15/240+parchmentTextSize*1.0f+paddingX*1.0f-small_padding, parchmentTextPaint);
				// parchmentTextPaint is shared with normal story text, so the underline must be
				// switched off again right after the title.
				parchmentTextPaint.setUnderlineText(false);

				for (int i=1; i<7; i++)
					canvas.drawText(parchmentLines[i], parchmentXOffset+bitmapWidth*15/240+(bitmapWidth*210/240-highscoreTextPaint.measureText(parchmentLines[i])), parchmentYOffset+parchmentBitmap.getHeight()*15/240+parchmentTextSize*(1.0f*(i+1))+paddingX*(1.0f*(i+1))-small_padding, highscoreTextPaint);
			}
			else
			{
				parchmentTextPaint.setUnderlineText(false);			
				for (int i=0; i<7; i++)
					canvas.drawText(parchmentLines[i], parchmentXOffset+bitmapWidth*15/240+(bitmapWidth*210/240-parchmentTextPaint.measureText(parchmentLines[i]))/2, parchmentYOffset+parchmentBitmap.getHeight()*15/240+parchmentTextSize*(1.0f*(i+1))+paddingX*(1.0f*(i+1))-small_padding, parchmentTextPaint);
			}
		}
	}
	
	/**
	 * Wraps the given bitmap in a new Canvas on each call and draws the parchment into it. A
	 * Canvas needs a mutable bitmap, so b must be mutable; the same bitmap is returned.
	 */
	public Bitmap drawParchmentText( Bitmap b, long elapsedTime, String picName)
	{
		tempParchmentCanvas = new Canvas(b);
		drawParchmentText(tempParchmentCanvas, elapsedTime, picName);
		return b;
	}

	/**
	 * Draw order matters: the tiled background covers the whole canvas, then the control strip and
	 * the letterbox bars paint over parts of it.
	 */
	public void drawGameBackground(Canvas canvas)
	{
		drawFilz(canvas);
		drawControlBarBackground(canvas);
		drawBars(canvas);		
	}

	public void drawControlBarBackground(Canvas canvas)
	{
		// Portrait: wood fills from the game area's bottom edge down to the canvas bottom, behind
		// the row of buttons. Landscape: wood fills the left strip of width outlineXOffset.
		if (portrait_mode)
		{
			rec2.set(0, gameHeight+gameYOffset, canvas.getWidth(), canvas.getHeight());
			canvas.drawRect(rec2, woodShaderPaint);
		}
		else
		{
			rec2.set(0, 0, outlineXOffset, canvas.getHeight());
			canvas.drawRect(rec2, woodShaderPaint);
		}
	}
	
	public void drawFilz(Canvas canvas)
	{
		// Covers the whole canvas with the tiled playfieldBackgroundBitmap pattern from
		// shaderPaint.
		rec2.set(0, 0, canvas.getWidth(), canvas.getHeight());
		canvas.drawRect(rec2, shaderPaint);
	}
	
	public void drawBars(Canvas canvas)
	{
		// The whole barBitmap is stretched into each bar rectangle below. Gaps of 5 pixels or less
		// get no bar.
		rec1.set(0, 0, barBitmap.getWidth(), barBitmap.getHeight());
		if (gameYOffset>5) // Use Black Bars at top and bottom
		{
			// In portrait the control strip follows the game area directly, so the gaps lie
			// at the top and at the bottom edge.
			rec2.set(0, 0, canvas.getWidth(), gameYOffset);
			canvas.drawBitmap(barBitmap, rec1, rec2, cPaint);
			
			rec2.set(0, canvas.getHeight()-gameYOffset, canvas.getWidth(), canvas.getHeight());
			canvas.drawBitmap(barBitmap, rec1, rec2, cPaint);
		}
		if (gameXOffset>5) // Use Black Bars at left and right		
		{
			// Left bar fills the centering gap between the control strip and the game area. The
			// right bar has the same width, gameXOffset - outlineXOffset, at the right edge.
			rec2.set(outlineXOffset,0, gameXOffset, canvas.getHeight());
			canvas.drawBitmap(barBitmap, rec1, rec2, cPaint);
				
			rec2.set(canvas.getWidth()-(gameXOffset-outlineXOffset), 0, canvas.getWidth(), canvas.getHeight());
			canvas.drawBitmap(barBitmap, rec1, rec2, cPaint);
		}
	}
	
	@Override
	public void initGraphics()
	{
		int i;
		
		// Base setup runs first; the code below reads context, padding and portrait_mode.
		super.initGraphics();
		
		rec1 = new Rect();
		rec2 = new Rect();
		
		// The context must be a Trigo, or the cast throws ClassCastException.
		Trigo t = (Trigo) context;
		levelSpinner = new LevelSpinner(this, 4, t);
		levelSpinner.setPosition(GameConstants.LAST_LEVEL);
		blinkShader = new Shader[BLINK_SHADER_COUNT];
		for (i=0 ; i<BLINK_SHADER_COUNT ; i++)
			blinkShader[i] = new LinearGradient(padding*20*(i*4.0f/BLINK_SHADER_COUNT), 0, padding*20+padding*20*(i*4.0f/BLINK_SHADER_COUNT), padding*20, Color.WHITE, Color.GRAY, TileMode.MIRROR);
		blinkShader2 = new Shader[BLINK_SHADER_COUNT2];
		for (i=0 ; i<BLINK_SHADER_COUNT2 ; i++)
			blinkShader2[i] = new LinearGradient(padding*20*(i*4.0f/BLINK_SHADER_COUNT2), 0, padding*20+padding*20*(i*4.0f/BLINK_SHADER_COUNT2), padding*20, Color.GREEN, Color.YELLOW, TileMode.MIRROR);
		blinkShader3 = new Shader[BLINK_SHADER_COUNT2];
		for (i=0 ; i<BLINK_SHADER_COUNT ; i++)
			blinkShader3[i] = new LinearGradient(padding*20*(i*4.0f/BLINK_SHADER_COUNT), 0, padding*20+padding*20*(i*4.0f/BLINK_SHADER_COUNT), padding*20, Color.argb(255, 10, 10, 10), Color.argb(248, 0, 0, 0), TileMode.MIRROR);
		
		currentText = 0;
		inFade = false;
		introTextSize = -1.0f;		
		gameTextSize = -1.0f;
		graphicSquare = new Square[GameConstants.MAX_NUMBER_OF_SQUARES];
		for (i=0; i<13; i++)
			graphicSquare[i] = new Square(this);
		parchmentLines = new String[7];
		modeBitmap = new Bitmap[3];
		
		// These images are used at their decoded size, not scaled to the screen, and stay until
		// releaseAll.
		woodBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.holztextur2);
		undoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.undo);
		bombBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bomb);
		// The letterbox bar image is chosen by orientation.
		if (portrait_mode)
			barBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.hbar);
		else
			barBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.vbar);
		
		levelButton = new Rect[2];
		for (i=0; i<levelButton.length;i++)
			levelButton[i] = new Rect();
		controlButton = new Rect[GameConstants.CONTROL_BUTTONS];
		for (i=0; i<controlButton.length;i++)
			controlButton[i] = new Rect();
		startButton = new Rect();
		gameModeButton = new Rect[GameConstants.GAME_MODES];
		for (i=0; i<gameModeButton.length;i++)
			gameModeButton[i] = new Rect();
		
		// Arrays sized for 4 orientations, 2 triangle variants, 3 pebble variants, 5 tint filters,
		// 26 flash steps and 14 glyphs; GenerateObjectBitmaps and the release methods loop with
		// these same counts.
		triangleBitmap = new Bitmap[4][2];
		boardTriangleBitmap = new Bitmap[2];
		haloBitmap = new Bitmap[4];
		outlineBitmap = new Bitmap[4];
		colorFilter = new LightingColorFilter[5];
		flashFilter = new LightingColorFilter[26];
		whitePebble = new Bitmap[4][3];
		boardWhitePebble = new Bitmap[3];
		numberBitmap = new Bitmap[14];
		
		matrix = new Matrix();
		squareMatrix = new Matrix();
		// squareMatrix keeps a fixed 45-degree rotation from here on.
		squareMatrix.postRotate(45.0f);
		
		// LightingColorFilter multiplies each RGB channel by the first argument's channel and then
		// adds the second argument's channel.
		colorFilter[3] = new LightingColorFilter(0xFF3333BB, 0x000055);
		colorFilter[1] = new LightingColorFilter(0xFFBB3333, 0x550000);
		colorFilter[2] = new LightingColorFilter(0xFF33BB33, 0x005500);
		colorFilter[4] = new LightingColorFilter(0xFFBBBB33, 0x555500);
		colorFilter[0] = new LightingColorFilter(0xFF333333, 0x0);
		for (i=0; i<26; i++)
			flashFilter[i] = new LightingColorFilter(0xFF444444, 0xFF000000 + 0x10101*(i*10));
	}

	/**
	 * Builds every paint this class uses. Gradients are sized in multiples of padding, so stripes
	 * scale with the device. Text paints get their typeface and colour here but their size only in
	 * GenerateScaledImages. The two bitmap shaders need playfieldBackgroundBitmap and woodBitmap
	 * already loaded.
	 */
	@Override
	public void createPaints()
	{
		// init Paint widgets
		super.createPaints();
		
		transparentPaint = new Paint();
		transparentPaint.setAntiAlias(false);
		transparentPaint.setDither(true);
		transparentPaint.setFilterBitmap(true);
		transparentPaint.setAlpha(100);
		
		standardBitmapPaint = new Paint();
		standardBitmapPaint.setAntiAlias(false);
		standardBitmapPaint.setDither(true);
		standardBitmapPaint.setFilterBitmap(true);
		
		logoPaint = new Paint();
		logoPaint.setAntiAlias(false);
		logoPaint.setDither(true);
	
		borderPaint = new Paint();
		borderPaint.setAntiAlias(false);
		borderPaint.setColor(0xFFFFFFFF);
		borderPaint.setStrokeWidth(padding);
		borderPaint.setStyle(Style.STROKE);
		borderPaint.setAlpha(80);
		
		parchmentTextPaint = new Paint();
		parchmentTextPaint.setAntiAlias(true);
		parchmentTextPaint.setStyle(Style.FILL_AND_STROKE);
		parchmentTextPaint.setColor(Color.BLACK);
		// Starts opaque; drawParchmentText rewrites this alpha on every fade frame.
		parchmentTextPaint.setAlpha(PARCHMENT_ALPHA);
		parchmentTextPaint.setTypeface(Typeface.SERIF);	

		challengeTextPaint = new Paint();
		challengeTextPaint.setAntiAlias(true);
		challengeTextPaint.setStyle(Style.FILL_AND_STROKE);
		challengeTextPaint.setColor(Color.BLACK);
		challengeTextPaint.setTypeface(Typeface.SERIF);	
		challengeTextPaint.setAlpha(100);
		
		introTextPaint = new Paint();
		introTextPaint.setAntiAlias(true);
		introTextPaint.setStyle(Style.FILL_AND_STROKE);
		introTextPaint.setColor(Color.WHITE);	
		introTextPaint.setAlpha(255);
		introTextPaint.setTypeface(Typeface.SERIF);	

		shaderTextPaint = new Paint();
		shaderTextPaint.setAntiAlias(true);
		shaderTextPaint.setStyle(Style.FILL_AND_STROKE);
		shaderTextPaint.setColor(Color.WHITE);	
		shaderTextPaint.setAlpha(255);
		shaderTextPaint.setTypeface(Typeface.SERIF);	
		shaderTextPaint.setShader(new LinearGradient(0, 0 , padding*8, padding*8 , Color.WHITE, Color.GRAY, TileMode.MIRROR));

		levelSelectTextPaint = new Paint();
		levelSelectTextPaint.setAntiAlias(true);
		levelSelectTextPaint.setStyle(Style.FILL_AND_STROKE);
		levelSelectTextPaint.setColor(Color.WHITE);	
		levelSelectTextPaint.setAlpha(255);
		levelSelectTextPaint.setTypeface(Typeface.SERIF);	

		levelSelectShaderPaint = new Paint();
		levelSelectShaderPaint.setAntiAlias(true);
		levelSelectShaderPaint.setStyle(Style.FILL_AND_STROKE);
		levelSelectShaderPaint.setColor(Color.WHITE);	
		levelSelectShaderPaint.setAlpha(255);
		levelSelectShaderPaint.setTypeface(Typeface.SERIF);	
		levelSelectShaderPaint.setShader(new LinearGradient(0, 0 , padding*8, padding*8 , Color.WHITE, Color.YELLOW, TileMode.MIRROR));

		musicTextPaint = new Paint();
		musicTextPaint.setAntiAlias(true);
		musicTextPaint.setStyle(Style.FILL_AND_STROKE);
		musicTextPaint.setColor(Color.WHITE);	
		musicTextPaint.setAlpha(255);
		musicTextPaint.setTypeface(Typeface.SERIF);	
		
		musicShaderPaint = new Paint();
		musicShaderPaint.setAntiAlias(true);
		musicShaderPaint.setStyle(Style.FILL_AND_STROKE);
		musicShaderPaint.setColor(Color.WHITE);	
		musicShaderPaint.setAlpha(255);
		musicShaderPaint.setTypeface(Typeface.SERIF);	
		musicShaderPaint.setShader(new LinearGradient(0, 0 , padding*8, padding*8 , Color.GREEN, Color.YELLOW, TileMode.MIRROR));
		
		buttonTextPaint = new Paint();
		buttonTextPaint.setAntiAlias(true);
		buttonTextPaint.setStyle(Style.FILL_AND_STROKE);
		buttonTextPaint.setColor(Color.WHITE);	
		buttonTextPaint.setAlpha(255);
		buttonTextPaint.setTypeface(Typeface.SERIF);	
			
		buttonShaderPaint = new Paint();
		buttonShaderPaint.setAntiAlias(true);
		buttonShaderPaint.setStyle(Style.FILL_AND_STROKE);
		buttonShaderPaint.setColor(Color.WHITE);	
		buttonShaderPaint.setAlpha(255);
		buttonShaderPaint.setTypeface(Typeface.SERIF);	
		buttonShaderPaint.setShader(new LinearGradient(0, 0 , padding*20, padding*20 , Color.WHITE, Color.GRAY, TileMode.MIRROR));

		yellowButtonShaderPaint = new Paint();
		yellowButtonShaderPaint.setAntiAlias(true);
		yellowButtonShaderPaint.setStyle(Style.FILL_AND_STROKE);
		yellowButtonShaderPaint.setColor(Color.WHITE);	
		yellowButtonShaderPaint.setAlpha(255);
		yellowButtonShaderPaint.setTypeface(Typeface.SERIF);	
		yellowButtonShaderPaint.setShader(new LinearGradient(0, 0 , padding*20, padding*20 , Color.WHITE, Color.YELLOW, TileMode.MIRROR));
		
		gameModeTextPaint = new Paint();
		gameModeTextPaint.setAntiAlias(true);
		gameModeTextPaint.setStyle(Style.FILL_AND_STROKE);
		gameModeTextPaint.setColor(Color.WHITE);	
		gameModeTextPaint.setAlpha(255);
		gameModeTextPaint.setTypeface(Typeface.SERIF);	
	
		gameModeShaderPaint = new Paint();
		gameModeShaderPaint.setAntiAlias(true);
		gameModeShaderPaint.setStyle(Style.FILL_AND_STROKE);
		gameModeShaderPaint.setColor(Color.WHITE);	
		gameModeShaderPaint.setAlpha(255);
		gameModeShaderPaint.setTypeface(Typeface.SERIF);	
		gameModeShaderPaint.setShader(new LinearGradient(0, 0 , padding*8, padding*8 , Color.GREEN, Color.YELLOW, TileMode.MIRROR));

		startShaderPaint = new Paint();
		startShaderPaint.setAntiAlias(true);
		startShaderPaint.setStyle(Style.FILL_AND_STROKE);
		startShaderPaint.setColor(Color.WHITE);	
		startShaderPaint.setAlpha(255);
		startShaderPaint.setTypeface(Typeface.SERIF);	
		startShaderPaint.setShader(new LinearGradient(0, 0 , padding*8, padding*8 , Color.WHITE, Color.GRAY, TileMode.MIRROR));

		levelSelectBorderPaint = new Paint();
		levelSelectBorderPaint.setAntiAlias(true);
		levelSelectBorderPaint.setStyle(Paint.Style.STROKE);
		levelSelectBorderPaint.setStrokeWidth(padding);
		levelSelectBorderPaint.setColor(Color.WHITE);
		levelSelectBorderPaint.setAlpha(255);
		levelSelectBorderPaint.setShader(new LinearGradient(0, 0 , padding, padding , Color.YELLOW, Color.BLACK, TileMode.MIRROR));

		startBorderPaint = new Paint();
		startBorderPaint.setAntiAlias(true);
		startBorderPaint.setStyle(Paint.Style.STROKE);
		startBorderPaint.setStrokeWidth(padding);
		startBorderPaint.setColor(Color.WHITE);
		startBorderPaint.setAlpha(255);
		startBorderPaint.setShader(new LinearGradient(0, 0 , padding, padding , Color.WHITE, Color.GRAY, TileMode.MIRROR));

		tutorialBorderPaint = new Paint();
		tutorialBorderPaint.setAntiAlias(true);
		tutorialBorderPaint.setStyle(Paint.Style.STROKE);
		tutorialBorderPaint.setStrokeWidth(padding*2);
		tutorialBorderPaint.setColor(Color.WHITE);
		tutorialBorderPaint.setAlpha(255);
		tutorialBorderPaint.setShader(new LinearGradient(0, 0 , padding, padding , Color.WHITE, Color.GRAY, TileMode.MIRROR));
		
		highscoreTextPaint = new Paint();
		highscoreTextPaint.setAntiAlias(true);
		highscoreTextPaint.setStyle(Style.FILL_AND_STROKE);
		highscoreTextPaint.setColor(Color.BLACK);	
		highscoreTextPaint.setAlpha(255);
		// Monospace, so the columns of the right-aligned high score lines line up.
		highscoreTextPaint.setTypeface(Typeface.MONOSPACE);
		
		parchmentPaint = new Paint();
		parchmentPaint.setDither(true);
		parchmentPaint.setFilterBitmap(true);		
		parchmentPaint.setAlpha(250);		
		
		rainbowPaint = new Paint();
		rainbowPaint.setAntiAlias(false);
		rainbowPaint.setDither(true);
		rainbowPaint.setFilterBitmap(true);
		// MULTIPLY darkens what is already on the target canvas by the drawn image;
		// GenerateObjectBitmaps uses this to lay texture and rainbow images onto the triangle
		// bitmaps and replaces the colour filter there.
		rainbowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		rainbowPaint.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0x888888));
				
		arcPaint = new Paint();		
		// The radial gradient is centered on the canvas origin, so the colour changes with
		// distance from the top-left corner and repeats every 25 paddings.
		arcPaint.setShader(new RadialGradient(0, 0 , padding*25, Color.YELLOW, Color.RED, TileMode.MIRROR));
		arcPaint.setStrokeWidth(padding*3);
		arcPaint.setAntiAlias(true);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		arcPaint.setStyle(Paint.Style.STROKE);

		squarePaint = new Paint();
		squarePaint.setAntiAlias(false);
		squarePaint.setDither(true);
		squarePaint.setFilterBitmap(true);
		// Shadow offset one padding right and down, blurred over three paddings.
		squarePaint.setShadowLayer(padding*3, padding, padding, 0x88333333);
		squarePaint.setStyle(Paint.Style.STROKE);
		squarePaint.setShader(new LinearGradient(0, 0 , padding*25, padding*25 , Color.YELLOW, Color.RED, TileMode.MIRROR));

		shadowPaint = new Paint();
		shadowPaint.setAntiAlias(false);
		shadowPaint.setColorFilter(new LightingColorFilter(0xFF111111, 0x000000));
		shadowPaint.setAlpha(50);
		shadowPaint.setDither(true);
		shadowPaint.setFilterBitmap(true);
		
		overlayPaint = new Paint();
		overlayPaint.setAntiAlias(false);
		overlayPaint.setAlpha(160);
		overlayPaint.setDither(true);
		overlayPaint.setFilterBitmap(true);
		overlayPaint.setShader(new LinearGradient(0, 0 , padding*20, padding*20 , Color.argb(250, 40, 40, 40), Color.argb(250, 0, 0, 0), TileMode.MIRROR));

		overlayPaint2 = new Paint();
		overlayPaint2.setAntiAlias(false);
		overlayPaint2.setAlpha(160);
		overlayPaint2.setDither(true);
		overlayPaint2.setFilterBitmap(true);
		overlayPaint2.setShader(new LinearGradient(0, padding*20 , padding*20, 0, Color.argb(250, 40, 0, 0), Color.argb(250, 0, 0, 40), TileMode.MIRROR));
		
		pausePaint = new Paint();
		pausePaint.setAntiAlias(false);
		pausePaint.setAlpha(255);
		pausePaint.setDither(true);
		pausePaint.setFilterBitmap(true);
		pausePaint.setShader(new LinearGradient(0, 0 , padding*20, padding*20 , Color.argb(245, 10, 10, 10), Color.argb(255, 0, 0, 0), TileMode.MIRROR));
		
		// REPEAT on both axes tiles the bitmap over any size of rectangle drawn with shaderPaint
		// or woodShaderPaint.
		playfieldBackgroundShader = new BitmapShader(playfieldBackgroundBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		shaderPaint = new Paint();
		shaderPaint.setShader(playfieldBackgroundShader);
		
		woodShader = new BitmapShader(woodBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		woodShaderPaint = new Paint();
		woodShaderPaint.setShader(woodShader);
		
		unsolvablePaint = new Paint();
		shadowPaint.setAntiAlias(false);
		unsolvablePaint.setColorFilter(new LightingColorFilter(0xFFFF1111, 0xFFFF0000));
		unsolvablePaint.setAlpha(80);
		unsolvablePaint.setDither(true);
		unsolvablePaint.setFilterBitmap(true);
		
		trianglePaint = new Paint();
		trianglePaint.setAntiAlias(false);
		trianglePaint.setDither(true);
		trianglePaint.setFilterBitmap(true);

		introTrianglePaint = new Paint();
		introTrianglePaint.setAntiAlias(false);
		introTrianglePaint.setDither(true);
		introTrianglePaint.setFilterBitmap(true);

		pebblePaint = new Paint();
		pebblePaint.setAntiAlias(false);
		pebblePaint.setDither(true);
		pebblePaint.setFilterBitmap(true);
		
		highlightPaint = new Paint();
		highlightPaint.setAntiAlias(false);
		highlightPaint.setDither(true);
		highlightPaint.setFilterBitmap(true);
		
		redHighlightPaint = new Paint();
		redHighlightPaint.setAntiAlias(false);
		redHighlightPaint.setDither(true);
		redHighlightPaint.setFilterBitmap(true);
		redHighlightPaint.setColor(Color.RED);
		redHighlightPaint.setStyle(Paint.Style.FILL);
		
		numberPaint = new Paint();
		numberPaint.setAntiAlias(false);
		numberPaint.setDither(true);
		numberPaint.setFilterBitmap(true);
		
		flashFactor = FLASH_FACTOR;
		flashInterval = FLASH_INTERVAL;
		// The directions start positive, equal to their interval.
		flashDirection = FLASH_INTERVAL;
		highlightFactor = HIGHLIGHT_FACTOR;
		highlightInterval = HIGHLIGHT_INTERVAL;
		highlightDirection = HIGHLIGHT_INTERVAL;
	}
	
	@Override
	public void init(Context c, boolean portrait_mode)
	{
		super.init(c, portrait_mode);
		// Story is built with the context cast to Trigo, so a non-Trigo context throws
		// ClassCastException here.
		story = new Story((Trigo) c);
	}
	
	/**
	 * Rebuilds every bitmap whose size depends on the layout, so GenerateScaledImages must have
	 * set the field, score, board and button sizes first. Each image is decoded, scaled and its
	 * source recycled at once, so few full-size decodes are alive together. Playfield tiles are
	 * fieldWidth/4 by fieldHeight/8, for example 120 by 60 on a 480 by 480 playfield. Rotated
	 * copies come from one decoded orientation, and each plusPercent call moves the loading
	 * progress on.
	 */
	private void GenerateObjectBitmaps(int gameWidth, int gameHeight, Context context)
	{
		Bitmap b;
		
		// Recycle images if not already done
		for (int i=0 ; i<4 ; i++)
		{
			for (int j=0 ; j<3 ; j++)
			{
				if (whitePebble[i][j] != null)
					whitePebble[i][j].recycle();
			}
		}
		for (int i=0 ; i<3 ; i++)
		{
			if (boardWhitePebble[i] != null)
				boardWhitePebble[i].recycle();
		}
		
		// A hint only; the JVM may ignore it.
		System.gc();
		
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.one_white, bitmapOptions);
		whitePebble[3][0] = Bitmap.createScaledBitmap(b, fieldWidth/4, fieldHeight/4/2, true);
		b.recycle();
		
		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.two_white, bitmapOptions);
		whitePebble[3][1] = Bitmap.createScaledBitmap(b, fieldWidth/4, fieldHeight/4/2, true);
		b.recycle();

		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.three_white, bitmapOptions);
		whitePebble[3][2] = Bitmap.createScaledBitmap(b, fieldWidth/4, fieldHeight/4/2, true);
		b.recycle();	
		
		plusPercent();
		// Pebble rotations: index 1 is the source turned 180 degrees. With the matrix at 270,
		// index 0 is index 1 turned again, a net 90 degrees, and index 2 is the source turned 270.
		matrix.postRotate(180.0f);
		
		for (int i=0 ; i<3 ; i++)
		{
			whitePebble[1][i] = Bitmap.createBitmap(whitePebble[3][i], 0, 0, whitePebble[3][i].getWidth(), whitePebble[3][i].getHeight(), matrix, true);
			plusPercent();
		}
	
		matrix.postRotate(90.0f);
		
		for (int i=0 ; i<3 ; i++)
		{
			whitePebble[0][i] = Bitmap.createBitmap(whitePebble[1][i], 0, 0, whitePebble[1][i].getWidth(), whitePebble[1][i].getHeight(), matrix, true);
			plusPercent();
		}
		
		for (int i=0 ; i<3 ; i++)
		{
			whitePebble[2][i] = Bitmap.createBitmap(whitePebble[3][i], 0, 0, whitePebble[3][i].getWidth(), whitePebble[3][i].getHeight(), matrix, true);
			plusPercent();
		}
		
		// Brings the matrix back to zero net rotation.
		matrix.postRotate(-270.0f);
		
		if (b != null)
			b.recycle();
		
		// Board pebbles are index 2 turned a further 45 degrees; the -45 below brings the matrix
		// back to zero.
		matrix.postRotate(+45.0f);
		for (int i=0 ; i<3 ; i++)
		{
			boardWhitePebble[i] = Bitmap.createBitmap(whitePebble[2][i], 0, 0, whitePebble[2][i].getWidth(), whitePebble[2][i].getHeight(), matrix, true);
			plusPercent();
		}
		matrix.postRotate(-45.0f);
		
		// Generate Triangles
		
		if (GameConstants.SHOW_LOG)	
			Log.i("Trigo", "Scaling Triangle to size " + String.valueOf(fieldWidth/4) + "/" + String.valueOf(fieldHeight/4/2));
		
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.tr_down_mid, bitmapOptions);
		if (triangleBitmap[3][0] != null)
			triangleBitmap[3][0].recycle();
		// Both triangle variants are scaled from the same decoded image and differ only in the
		// overlay multiplied onto each below.
		triangleBitmap[3][0] = Bitmap.createScaledBitmap(b, fieldWidth/4, fieldHeight/4/2, true);
		plusPercent();
		
		if (triangleBitmap[3][1] != null)
			triangleBitmap[3][1].recycle();
		triangleBitmap[3][1] = Bitmap.createScaledBitmap(b, fieldWidth/4, fieldHeight/4/2, true);
		plusPercent();
		
		// Create a Texture
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.texture);
		textureBitmap = Bitmap.createScaledBitmap(b, fieldWidth/4, fieldHeight/4/2, true);
		plusPercent();
		
		if (b!=null)
			b.recycle();
		
		// Variant 0 gets the texture and variant 1 the rainbow, both multiplied in. The larger add
		// value for the texture brightens the overlay more first, so it darkens the triangle less.
		Canvas canvas = new Canvas(triangleBitmap[3][0]);
		rainbowPaint.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0xAAAAAA));
		canvas.drawBitmap(textureBitmap, 0, 0, rainbowPaint);
		plusPercent();

		// Create a RainBow
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.rainbow);
		rainbowBitmap = Bitmap.createScaledBitmap(b, fieldWidth/4, fieldHeight/4/2, true);
		if (b!=null)
			b.recycle();		
		plusPercent();

		canvas = new Canvas(triangleBitmap[3][1]);
		// Sets rainbowPaint's filter back to the value createPaints gave it.
		rainbowPaint.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0x888888));
		canvas.drawBitmap(rainbowBitmap, 0, 0, rainbowPaint);
				
		plusPercent();

		// For each variant: the matrix at 180 gives orientation 1, then at 270 gives orientation 0
		// (from 1, a net 90) and orientation 2 (from 3). It returns to 0 and goes to 45 for the
		// board copy of orientation 2, then back to 0.
		for (int i=0 ; i<2 ; i++)
		{
			matrix.postRotate(180.0f);
			plusPercent();

			if (triangleBitmap[1][i] != null)
				triangleBitmap[1][i].recycle();

			triangleBitmap[1][i] = Bitmap.createBitmap(triangleBitmap[3][i], 0, 0, triangleBitmap[3][i].getWidth(), triangleBitmap[3][i].getHeight(), matrix, true);

			matrix.postRotate(90.0f);
			plusPercent();

			if (triangleBitmap[0][i] != null)
				triangleBitmap[0][i].recycle();
				
			triangleBitmap[0][i] = Bitmap.createBitmap(triangleBitmap[1][i], 0, 0, triangleBitmap[1][i].getWidth(), triangleBitmap[1][i].getHeight(), matrix, true);

			if (triangleBitmap[2][i] != null)
				triangleBitmap[2][i].recycle();

			triangleBitmap[2][i] = Bitmap.createBitmap(triangleBitmap[3][i], 0, 0, triangleBitmap[3][i].getWidth(), triangleBitmap[3][i].getHeight(), matrix, true);

			matrix.postRotate(-270.0f);
			plusPercent();
			
			matrix.postRotate(45.0f);

			if (boardTriangleBitmap[i] != null)
				boardTriangleBitmap[i].recycle();
			
			boardTriangleBitmap[i] = Bitmap.createBitmap(triangleBitmap[2][i], 0, 0, triangleBitmap[2][i].getWidth(), triangleBitmap[2][i].getHeight(), matrix, true);

			matrix.postRotate(-45.0f);
			plusPercent();
		}
		
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.halo_down, bitmapOptions);
		
		if (haloBitmap[3] != null)
			haloBitmap[3].recycle();
		
		haloBitmap[3] = Bitmap.createScaledBitmap(b, fieldWidth/4, fieldHeight/4/2, true);
		plusPercent();

		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.outline, bitmapOptions);

		if (outlineBitmap[3] != null)
			outlineBitmap[3].recycle();
		
		outlineBitmap[3] = Bitmap.createScaledBitmap(b, fieldWidth/4, fieldHeight/4/2, true);
		plusPercent();
		
		// Halos and outlines follow the same orientation scheme as the triangles and pebbles, and
		// the matrix again returns to zero at the end.
		matrix.postRotate(+180.0f);
		
		if (haloBitmap[1] != null)
			haloBitmap[1].recycle();
		
		haloBitmap[1] = Bitmap.createBitmap(haloBitmap[3], 0, 0, haloBitmap[3].getWidth(), haloBitmap[3].getHeight(), matrix, true);
		plusPercent();

		if (outlineBitmap[1] != null)
			outlineBitmap[1].recycle();
		
		outlineBitmap[1] = Bitmap.createBitmap(outlineBitmap[3], 0, 0, outlineBitmap[3].getWidth(), outlineBitmap[3].getHeight(), matrix, true);
		plusPercent();
		
		matrix.postRotate(+90.0f);
		
		if (haloBitmap[0] != null)
			haloBitmap[0].recycle();

		haloBitmap[0] = Bitmap.createBitmap(haloBitmap[1], 0, 0, haloBitmap[1].getWidth(), haloBitmap[1].getHeight(), matrix, true);
		plusPercent();
		
		if (outlineBitmap[0] != null)
			outlineBitmap[0].recycle();

		outlineBitmap[0] = Bitmap.createBitmap(outlineBitmap[1], 0, 0, outlineBitmap[1].getWidth(), outlineBitmap[1].getHeight(), matrix, true);
		plusPercent();
		
		if (haloBitmap[2] != null)
			haloBitmap[2].recycle();

		haloBitmap[2] = Bitmap.createBitmap(haloBitmap[3], 0, 0, haloBitmap[3].getWidth(), haloBitmap[3].getHeight(), matrix, true);
		plusPercent();
		
		if (outlineBitmap[2] != null)
			outlineBitmap[2].recycle();

		outlineBitmap[2] = Bitmap.createBitmap(outlineBitmap[3], 0, 0, outlineBitmap[3].getWidth(), outlineBitmap[3].getHeight(), matrix, true);
		plusPercent();
		
		matrix.postRotate(-270.0f);
		
		if (b!=null)
			b.recycle();

		matrix.postRotate(+45.0f);
		if (boardTriangleHalo != null)
			boardTriangleHalo.recycle();
		
		// A single board halo, orientation 2 turned 45 degrees.
		boardTriangleHalo = Bitmap.createBitmap(haloBitmap[2], 0, 0, haloBitmap[2].getWidth(), haloBitmap[2].getHeight(), matrix, true);
		matrix.postRotate(-45.0f);
		
		// Numbers
		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.nll, bitmapOptions);
		
		// Fits the glyph box to the first glyph image's aspect ratio by shrinking one side. For
		// example a 40 by 60 box (ratio 1.5) and a 100 by 120 image (ratio 1.2) give a height of
		// round(40 * 1.2) = 48, so glyphs are 40 by 48. The new sizes are stored in the fields and
		// GenerateStars reads numberWidth.
		if ((float)numberHeight/numberWidth > (float)b.getHeight()/b.getWidth())
			numberHeight = Math.round((float)numberWidth*b.getHeight()/b.getWidth());
		else
			numberWidth = Math.round((float)numberHeight*b.getWidth()/b.getHeight());

		numberBitmap[0] = Bitmap.createScaledBitmap(b, numberWidth, numberHeight, true);
		b.recycle();
		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.eins, bitmapOptions);
		numberBitmap[1] = Bitmap.createScaledBitmap(b, numberWidth, numberHeight, true);
		b.recycle();
		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.zwei, bitmapOptions);
		numberBitmap[2] = Bitmap.createScaledBitmap(b, numberWidth, numberHeight, true);
		b.recycle();
		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.drei, bitmapOptions);
		numberBitmap[3] = Bitmap.createScaledBitmap(b, numberWidth, numberHeight, true);
		b.recycle();

		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.vier, bitmapOptions);
		numberBitmap[4] = Bitmap.createScaledBitmap(b, numberWidth, numberHeight, true);
		b.recycle();
		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.fuenf, bitmapOptions);
		numberBitmap[5] = Bitmap.createScaledBitmap(b, numberWidth, numberHeight, true);
		b.recycle();
		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.sechs, bitmapOptions);
		numberBitmap[6] = Bitmap.createScaledBitmap(b, numberWidth, numberHeight, true);
		b.recycle();
		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.sieben, bitmapOptions);
		numberBitmap[7] = Bitmap.createScaledBitmap(b, numberWidth, numberHeight, true);
		b.recycle();
		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.acht, bitmapOptions);
		numberBitmap[8] = Bitmap.createScaledBitmap(b, numberWidth, numberHeight, true);
		b.recycle();
		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.neun, bitmapOptions);
		numberBitmap[9] = Bitmap.createScaledBitmap(b, numberWidth, numberHeight, true);
		b.recycle();
		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.ix, bitmapOptions);
		numberBitmap[10] = Bitmap.createScaledBitmap(b, numberWidth, numberHeight, true);
		b.recycle();
		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.icolon, bitmapOptions);
		numberBitmap[11] = Bitmap.createScaledBitmap(b, numberWidth, numberHeight, true);
		b.recycle();
		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.plus, bitmapOptions);
		numberBitmap[12] = Bitmap.createScaledBitmap(b, numberWidth, numberHeight, true);
		b.recycle();
		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.ess, bitmapOptions);
		numberBitmap[13] = Bitmap.createScaledBitmap(b, numberWidth, numberHeight, true);
		b.recycle();
		plusPercent();
		
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.background, bitmapOptions);
		scoreBoardBitmap = Bitmap.createScaledBitmap(b, scoreWidth, scoreHeight, true);
		b.recycle();
		plusPercent();
		// RGB_565 has no alpha channel. The level select backdrop is two copies of the score
		// background side by side, each stretched to half the width.
		levelSelectBitmap = Bitmap.createBitmap(levelSelectWidth, levelSelectHeight, Bitmap.Config.RGB_565);
		levelSelectCanvas = new Canvas(levelSelectBitmap);
		rec1.set(0,0,scoreBoardBitmap.getWidth(), scoreBoardBitmap.getHeight());
		rec2.set(0,0,levelSelectWidth/2, levelSelectHeight);
		levelSelectCanvas.drawBitmap(scoreBoardBitmap, rec1, rec2, cPaint);
		rec2.set(levelSelectWidth/2,0, levelSelectWidth, levelSelectHeight);
		levelSelectCanvas.drawBitmap(scoreBoardBitmap, rec1, rec2, cPaint);
			
		// Blank board bitmap with boardCanvas for drawing into it; the contents are drawn
		// elsewhere.
		boardBitmap = Bitmap.createBitmap(boardWidth, boardHeight, Bitmap.Config.RGB_565);
		plusPercent();
		boardCanvas = new Canvas(boardBitmap);
		
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.buttonon, bitmapOptions);
		// Each of the three button states is scaled to controlButton[0]; the layout gives every
		// control button the same size.
		buttonOnBitmap = Bitmap.createScaledBitmap(b, controlButton[0].width(), controlButton[0].height(), true);
		b.recycle();
		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.buttonoff, bitmapOptions);
		buttonOffBitmap = Bitmap.createScaledBitmap(b, controlButton[0].width(), controlButton[0].height(), true);
		b.recycle();
		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.buttonneutral, bitmapOptions);
		buttonBitmap = Bitmap.createScaledBitmap(b, controlButton[0].width(), controlButton[0].height(), true);
		b.recycle();
		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.leftarrowshadow, bitmapOptions);
		leftArrowBitmap = Bitmap.createScaledBitmap(b, levelButton[0].width(), levelButton[0].height(), true);
		b.recycle();
		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.rightarrowshadow, bitmapOptions);
		rightArrowBitmap = Bitmap.createScaledBitmap(b, levelButton[1].width(), levelButton[1].height(), true);
		b.recycle();
		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.parchment3, bitmapOptions);
		// Parchment covers 80% of the playfield width and 60% of its height, for example 384 by
		// 288 on a 480 by 480 playfield.
		parchmentBitmap = Bitmap.createScaledBitmap(b, Math.round(fieldWidth*0.8f), Math.round(fieldHeight*0.6f), true);
		b.recycle();
		plusPercent();
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_small, bitmapOptions);
		// Portrait: 80% of the playfield width, with height from the logo's aspect ratio.
		// Landscape: 40% of the playfield height, with width from the aspect ratio.
		if (portrait_mode)
			logoBitmap = Bitmap.createScaledBitmap(b, Math.round(fieldWidth*0.80f), Math.round(fieldWidth*0.80f * b.getHeight() / b.getWidth()), true);
		else
			logoBitmap = Bitmap.createScaledBitmap(b, Math.round(fieldHeight*0.40f * b.getWidth() / b.getHeight()), Math.round(fieldHeight*0.40f), true);
		b.recycle();		
		plusPercent();
		
		System.gc();
		
		if (GameConstants.SHOW_LOG)	
			Log.i("GRAPHICS", "Garbage Collection hinted");
	}

	/**
	 * Centers a grid of width by height cells on the playfield, each cell fieldWidth/4 wide and
	 * fieldHeight/4 high. For example a 480-pixel field and width 3 gives (480 - 360) / 2 = 60
	 * added to realFieldXOffset. Before the first layout, when gameWidth is 0, nothing changes.
	 */
	public void updatePlayfieldOffset(int width, int height)
	{
		// Calculate the offsets to center an area of width x height triangles on the playfield
		if ((gameWidth == 0) || (gameHeight == 0))
			return;
		if ((width == 0) || (height == 0))
		{
			// A zero grid size restores the default origin, which is the same corner
			// GenerateScaledImages stores in realFieldXOffset and realFieldYOffset.
			fieldXOffset = gameXOffset+gameWidth-fieldWidth;
			fieldYOffset = gameYOffset+gameHeight-fieldHeight;
			return;
		}
		fieldXOffset = realFieldXOffset + (fieldWidth-width*(fieldWidth/4))/2;
		fieldYOffset = realFieldYOffset + (fieldHeight-height*(fieldHeight/4))/2;
	}	

	
	@Override
	public void GenerateScaledImages(int width, int height, Context context)
	{				
		// Skips invalid sizes and a repeat of the last size, so the costly rebuild runs only when
		// the surface size changes.
		if ((width<=0) || (height<=0))
			return;
		if ((width == old_width) && (height == old_height))
			return;

		super.GenerateScaledImages(width, height, context);

		gameWidth = width;
		gameHeight = height;
		
		
		// Sets aside 10% of the long side for the control strip. For example a 480 by 800 portrait
		// surface gives gameHeight 720 and outlineYOffset 80, and an 800 by 480 landscape surface
		// gives gameWidth 720 and outlineXOffset 80.
		if (portrait_mode)
		{	
			gameHeight = Math.round(gameHeight*0.9f);
		}
		else
		{	
			gameWidth = Math.round(gameWidth*0.9f);			
		}
		
		outlineXOffset = width-gameWidth;
		
		outlineYOffset = height-gameHeight;
		
		if (GameConstants.SHOW_LOG) Log.i("Trigo", "Before Calibration: height="+String.valueOf(height)+" width="+String.valueOf(width)+
				" gameHeight="+String.valueOf(gameHeight)+" gameWidth="+String.valueOf(gameWidth)+" outlineYOffset="+String.valueOf(outlineYOffset));

		// Fit the game area to the aspect ratio
		if (portrait_mode)
		{
			// Shrinks whichever side is too long to keep the 1.4 ratio. Portrait 480 by 720:
			// round(1.4 * 480) = 672 is not over 720, so gameHeight becomes 672. Landscape 720 by
			// 480 likewise gives gameWidth 672.
			if (Math.round(aspectRatio*gameWidth) > gameHeight)
			{
				gameWidth = Math.round(gameHeight / aspectRatio);
			}
			else
			{
				gameHeight = Math.round(gameWidth*aspectRatio);
			}			
		}
		else
		{
			if (Math.round(aspectRatio*gameHeight) > gameWidth)
			{
				gameHeight = Math.round(gameWidth / aspectRatio);
			}
			else
			{
				gameWidth = Math.round(aspectRatio*gameHeight);
			}
		}	
		
		if (GameConstants.SHOW_LOG) Log.i("Trigo", "After Calibration: height="+String.valueOf(height)+" width="+String.valueOf(width)+
				" gameHeight="+String.valueOf(gameHeight)+" gameWidth="+String.valueOf(gameWidth));
		
		if (GameConstants.SHOW_LOG) Log.i("Trigo", "outlineXOffset="+String.valueOf(outlineXOffset) + "outlineYOffset="+String.valueOf(outlineYOffset));
		
		// Centers the game area in the space left beside the control strip. Landscape example: 80
		// + (800 - 80 - 672) / 2 = 104 and gameYOffset 0. Portrait example: gameXOffset 0 and
		// gameYOffset (800 - 80 - 672) / 2 = 24, which leaves room for the strip below.
		gameXOffset = outlineXOffset + (width -outlineXOffset - gameWidth)/2;
		gameYOffset = (height-outlineYOffset- gameHeight)/2;

		int controlButtonWidth = outlineXOffset;
		int controlButtonHeight = outlineYOffset;
		int CONTROL_BUTTON_NPAD = 0;
		int buttonSpacingX = 0;
		int buttonSpacingY = 0;
		
		// Landscape: five buttons stacked without gaps, each as tall as allowed but no wider than
		// the strip at a 1.5 ratio. Example: (480 - 0) / 5 = 96 exceeds 80 / 1.5, so height
		// becomes 53 and width stays 80.
		if (outlineXOffset > 0)	// Landscape: buttons stacked left of the game area
		{
			CONTROL_BUTTON_SPACING = CONTROL_BUTTON_NO_SPACE;
			controlButtonHeight = (height-gameYOffset*2)/5;
			if (controlButtonHeight>outlineXOffset/controlButtonAspectRatio)
				controlButtonHeight = Math.round(outlineXOffset/controlButtonAspectRatio);
			else
				controlButtonWidth = Math.round(controlButtonHeight*controlButtonAspectRatio);

			if ((CONTROL_BUTTON_SPACING == CONTROL_BUTTON_SPACE_EVEN) || (CONTROL_BUTTON_SPACING == CONTROL_BUTTON_PADDING))
			{
				CONTROL_BUTTON_NPAD = (height-gameYOffset*2-controlButtonHeight*5)/5;
			}
			
			if ((CONTROL_BUTTON_SPACING == CONTROL_BUTTON_PADDING) && (CONTROL_BUTTON_NPAD > padding))
				CONTROL_BUTTON_NPAD = padding;
			buttonSpacingY = CONTROL_BUTTON_NPAD;
		}
		else	// Portrait: buttons in a row below the game area
		{
			CONTROL_BUTTON_SPACING = CONTROL_BUTTON_SPACE_EVEN;
			controlButtonWidth = (width-gameXOffset*2)/5;
			if (controlButtonWidth>outlineYOffset*controlButtonAspectRatio)
				controlButtonWidth = Math.round(outlineYOffset*controlButtonAspectRatio);
			else
				controlButtonHeight = Math.round(controlButtonWidth/controlButtonAspectRatio);

			if ((CONTROL_BUTTON_SPACING == CONTROL_BUTTON_SPACE_EVEN) || (CONTROL_BUTTON_SPACING == CONTROL_BUTTON_PADDING))
			{
				CONTROL_BUTTON_NPAD = (width-gameXOffset*2-controlButtonWidth*5)/5;
			}
			
			if ((CONTROL_BUTTON_SPACING == CONTROL_BUTTON_PADDING) && (CONTROL_BUTTON_NPAD > padding))
				CONTROL_BUTTON_NPAD = padding;
			buttonSpacingX = CONTROL_BUTTON_NPAD;
		}
		
		for (int i=0; i<GameConstants.CONTROL_BUTTONS; i++)
		{
			// Portrait buttons are centered vertically in the strip below the game area, for
			// example y = 672 + 24 + (80 - 64) / 2 = 704. Landscape buttons are centered
			// horizontally in the left strip, starting at gameYOffset.
			if (portrait_mode)
				controlButton[i].set(gameXOffset+buttonSpacingX*i+controlButtonWidth*i, gameHeight+gameYOffset + (outlineYOffset-controlButtonHeight)/2, gameXOffset+buttonSpacingX*i+controlButtonWidth*(i+1), gameHeight+gameYOffset + (outlineYOffset-controlButtonHeight)/2+controlButtonHeight);
			else
				controlButton[i].set((outlineXOffset-controlButtonWidth)/2, gameYOffset+buttonSpacingY*i+controlButtonHeight*i, (outlineXOffset-controlButtonWidth)/2+controlButtonWidth, gameYOffset+buttonSpacingY*i+controlButtonHeight*(i+1));
		}
		
		// The ratios are fractions of 1.4: portrait field is gameWidth by gameHeight / 1.4, that
		// is square. Above it sits a 0.4-high band: the board takes 0.6 of the width, and score
		// over extras take the other 0.4, each 0.2 high. Landscape mirrors this with score, extras
		// and board stacked at 0.2, 0.2 and 0.6 of the height in a column 0.4 of the height wide.
		if (portrait_mode)
		{
			fieldWidth = gameWidth; 
			fieldHeight = Math.round(gameHeight * 0.71428573f); // Playfield
			boardWidth = Math.round(gameWidth * 0.6f);	// Challenge Board
			boardHeight = Math.round(gameHeight * 0.2857143f);
			scoreWidth = Math.round(gameWidth * 0.4f);	// Score
			scoreHeight = Math.round(gameHeight * 0.14285715f);
			levelSelectWidth = Math.round(gameWidth * 1.0f);	// LevelSelect
			levelSelectHeight = Math.round(gameHeight * 0.14285715f);
			extrasWidth = Math.round(gameWidth * 0.4f);	// Extras
			extrasHeight = Math.round(gameHeight * 0.14285715f);
			
			boardXOffset = gameXOffset;
			boardYOffset = gameYOffset;
			scoreXOffset = gameXOffset+boardWidth;
			scoreYOffset = gameYOffset;
			extrasXOffset = gameXOffset+boardWidth;
			extrasYOffset = gameYOffset+scoreHeight;			
		}
		else
		{
			fieldWidth = Math.round(gameWidth * 0.71428573f); 
			fieldHeight = gameHeight; // Playfield
			boardWidth = Math.round(gameWidth * 0.2857143f);	// Challenge Board
			boardHeight = Math.round(gameHeight * 0.6f);
			scoreWidth = Math.round(gameWidth * 0.2857143f);	// Score
			scoreHeight = Math.round(gameHeight * 0.2f);
			levelSelectWidth = Math.round(gameWidth * 0.71428573f);	// LevelSelect
			levelSelectHeight = Math.round(gameHeight * 0.2f);
			extrasWidth = Math.round(gameWidth * 0.2857143f);	// Extras
			extrasHeight = Math.round(gameHeight * 0.2f);
			
			scoreXOffset = gameXOffset;
			scoreYOffset = gameYOffset;
			boardXOffset = gameXOffset;
			boardYOffset = gameYOffset+scoreHeight+extrasHeight;
			extrasXOffset = gameXOffset;
			extrasYOffset = gameYOffset+scoreHeight;			
		}
		
		// The playfield takes the bottom-right corner of the game area: below the top band in
		// portrait, right of the side column in landscape. Portrait example: fieldHeight = 480 and
		// fieldYOffset = 24 + 672 - 480 = 216.
		fieldXOffset = gameXOffset+gameWidth-fieldWidth;
		fieldYOffset = gameYOffset+gameHeight-fieldHeight;
		realFieldXOffset = fieldXOffset;
		realFieldYOffset = fieldYOffset;
		
		numberHeight = scoreHeight-padding*2;
		// Room for five glyphs across the score box inside one padding on each side.
		numberWidth = Math.round((scoreWidth-padding*2)/5.0f);
	
		int triangleHeight = fieldHeight / 4;
		
		int xPos;
		if (portrait_mode)
			xPos = gameXOffset;
		else
			xPos = gameXOffset;
		
		// The level selector is half of levelSelectWidth wide, centered horizontally and centered
		// vertically in the third quarter of the game height. The arrow buttons, each an eighth of
		// levelSelectWidth wide, sit two paddings outside it, and the start button is the same box
		// in the last quarter.
		levelSelectX = xPos+(gameWidth-levelSelectWidth/2)/2;
		levelSelectY = gameYOffset+gameHeight/2+(gameHeight/4-levelSelectHeight)/2;		
		
		levelButton[0].set(levelSelectX-padding*2-levelSelectWidth/8, levelSelectY, levelSelectX-padding*2, levelSelectY+levelSelectHeight);
		levelButton[1].set(levelSelectX+levelSelectWidth/2+padding*2, levelSelectY, levelSelectX+levelSelectWidth/2+padding*2+levelSelectWidth/8, levelSelectY+levelSelectHeight);		
		startButton.set(levelSelectX, gameYOffset+gameHeight*3/4 + (gameHeight/4-levelSelectHeight)/2, levelSelectX+levelSelectWidth/2, gameYOffset+gameHeight*3/4 + (gameHeight/4-levelSelectHeight)/2+levelSelectHeight);
		
		// Starts from the button height less four paddings and shrinks by 0.5 until a fixed sample
		// label fits the button width less four paddings; all button text paints share the result.
		musicTextSize = controlButton[0].height() - padding*4;
		musicTextPaint.setTextSize(musicTextSize);
		while (musicTextPaint.measureText("-ZUR\u00DCCK-") > controlButton[0].width()-padding*4)
		{
			musicTextSize -= 0.5f;
			musicTextPaint.setTextSize(musicTextSize);
		}		
		musicShaderPaint.setTextSize(musicTextSize);
		buttonTextPaint.setTextSize(musicTextSize);
		yellowButtonShaderPaint.setTextSize(musicTextSize);
		buttonShaderPaint.setTextSize(musicTextSize);		
		
		// Same fitting for level select text against the width of the level selector box.
		levelTextSize = levelButton[0].height() - small_padding*2;
		levelSelectTextPaint.setTextSize(levelTextSize);
		while (levelSelectTextPaint.measureText("--Tutorial--") > levelSelectWidth/2-small_padding*2)
		{
			levelTextSize -= 0.5f;
			levelSelectTextPaint.setTextSize(levelTextSize);
		}
		levelSelectShaderPaint.setTextSize(levelTextSize);
		startShaderPaint.setTextSize(levelTextSize);
		int modeSize;
		if (portrait_mode)
		{
			modeSize = gameWidth/2;
			if (modeSize > Math.round((gameHeight/2.0f)*0.9f)/2)
				modeSize = Math.round((gameHeight/2.0f)*0.9f)/2;
			int padX = Math.round((gameWidth - modeSize*2)/3.0f);
			int padY = Math.round((gameHeight/2 - modeSize*2)/3.0f);
			
			for (int i=0; i<2; i++)
				gameModeButton[i].set(gameXOffset+padX*(i+1)+modeSize*i, gameYOffset+padY, gameXOffset+padX*(i+1)+modeSize*(i+1), gameYOffset+padY+modeSize);

			gameModeButton[2].set(gameXOffset+(gameWidth-modeSize)/2, gameYOffset+padY*2+modeSize, gameXOffset+(gameWidth-modeSize)/2+modeSize, gameYOffset+padY*2+modeSize*2);
		}
		else
		{
			// Landscape: three mode buttons, each centered in a third of the width and vertically
			// in the top half, capped at 90% of half the height.
			modeSize = gameWidth/3;
			if (modeSize > Math.round((gameHeight/2.0f)*0.9f))
				modeSize = Math.round((gameHeight/2.0f)*0.9f);
			
			for (int i=0; i<3; i++)
				gameModeButton[i].set(gameXOffset+(gameWidth/3)*i+(gameWidth/3-modeSize)/2, gameYOffset+(gameHeight/2-modeSize)/2, gameXOffset+(gameWidth/3)*i+(gameWidth/3-modeSize)/2+modeSize, gameYOffset+(gameHeight/2-modeSize)/2+modeSize);
		}		
		
		Bitmap b;
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.modeone, bitmapOptions);
		// Mode images are four paddings larger than their buttons.
		modeBitmap[0] = Bitmap.createScaledBitmap(b, modeSize+padding*4, modeSize+padding*4, true);
		b.recycle();
		plusPercent();
		
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.modetwo, bitmapOptions);
		modeBitmap[1] = Bitmap.createScaledBitmap(b, modeSize+padding*4, modeSize+padding*4, true);
		b.recycle();
		plusPercent();
		
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.modethree, bitmapOptions);
		modeBitmap[2] = Bitmap.createScaledBitmap(b, modeSize+padding*4, modeSize+padding*4, true);
		b.recycle();
		plusPercent();
		
		// Save memory
		System.gc();
		
		gameModeTextSize = gameModeButton[0].height() - small_padding*2;
		gameModeTextPaint.setTextSize(gameModeTextSize);
		Trigo t = (Trigo) context;
		// Finds the widest of the three mode labels at the starting size, then shrinks the size
		// until it fits a mode button less two small paddings, so all three labels fit.
		GAME_MODE_MEASURE_TEXT = t.getRString(R.string.gameMode0);
		if (gameModeTextPaint.measureText(t.getRString(R.string.gameMode1)) > gameModeTextPaint.measureText(GAME_MODE_MEASURE_TEXT))
			GAME_MODE_MEASURE_TEXT = t.getRString(R.string.gameMode1);
		if (gameModeTextPaint.measureText(t.getRString(R.string.gameMode2)) > gameModeTextPaint.measureText(GAME_MODE_MEASURE_TEXT))
			GAME_MODE_MEASURE_TEXT = t.getRString(R.string.gameMode2);
		while (gameModeTextPaint.measureText(GAME_MODE_MEASURE_TEXT) > gameModeButton[0].width()-small_padding*2)
		{
			gameModeTextSize -= 0.5f;
			gameModeTextPaint.setTextSize(gameModeTextSize);
		}
		gameModeShaderPaint.setTextSize(gameModeTextSize);
		// Challenge text is a third of one playfield cell's height less four paddings.
		challengeTextPaint.setTextSize((fieldHeight/4)/3 - padding*4);
		
		// Must follow the layout above: it reads the field, score, board and button sizes set here
		// and changes numberWidth and numberHeight before GenerateStars uses them.
		GenerateObjectBitmaps(gameWidth, gameHeight, context);

		GenerateExplosions(Math.round(gameWidth*0.2857143f), context);
		GenerateStars(numberWidth, context);

		scalingPercent = 100f;
		imagesCreated = true;
		if (GameConstants.SHOW_LOG)	
			Log.i("Trigo", "Scaled images created");
	}
	
	/**
	 * Recycles and nulls every size-dependent bitmap made by GenerateObjectBitmaps. Nulling makes
	 * the null checks there skip these slots next time, so no bitmap is recycled twice. Drawing
	 * must wait for GenerateScaledImages to rebuild them.
	 */
	@Override
	public void releaseScaledBitmaps()
	{
		int i, j;
		
		super.releaseScaledBitmaps();
		
		for (i=0 ; i<4 ; i++)
		{
			for (j=0 ; j<2 ; j++)
			{
				if (triangleBitmap[i][j] != null)
					triangleBitmap[i][j].recycle();
				triangleBitmap[i][j] = null;
			}
			if (haloBitmap[i] != null)
				haloBitmap[i].recycle();
			haloBitmap[i] = null;
			if (outlineBitmap[i] != null)
				outlineBitmap[i].recycle();
			outlineBitmap[i] = null;
			for (j=0 ; j<3 ; j++)
			{
				if (whitePebble[i][j] != null)
					whitePebble[i][j].recycle();
				whitePebble[i][j] = null;
			}
		}
		for (i=0 ; i<3 ; i++)
		{
			if (boardWhitePebble[i] != null)
				boardWhitePebble[i].recycle();
			boardWhitePebble[i] = null;
		}
		for (i=0 ; i<14 ; i++)
		{
			if (numberBitmap[i] != null)
				numberBitmap[i].recycle();
			numberBitmap[i] = null;
		}		
		if (scoreBoardBitmap != null)
			scoreBoardBitmap.recycle();
		scoreBoardBitmap = null;
		// The board and level select canvases lose their bitmaps here, so their references are
		// dropped too.
		boardCanvas = null;
		if (levelSelectBitmap != null)
			levelSelectBitmap.recycle();
		levelSelectBitmap = null;
		levelSelectCanvas = null;
		if (boardBitmap != null)
			boardBitmap.recycle();
		boardBitmap = null;
		if (buttonOnBitmap != null)
			buttonOnBitmap.recycle();
		buttonOnBitmap = null;
		if (buttonOffBitmap != null)
			buttonOffBitmap.recycle();		
		buttonOffBitmap = null;
		if (buttonBitmap != null)
			buttonBitmap.recycle();
		buttonBitmap = null;
		if (parchmentBitmap != null)
			parchmentBitmap.recycle();
		parchmentBitmap = null;
	}

	/**
	 * Drops the paint and shader references, including some declared by the base class.
	 * createPaints has to run again before anything is drawn with them.
	 */
	@Override
	public void releasePaints()
	{
		transparentPaint = null;
		borderPaint = null;
		starPaint = null;
		squarePaint = null;
		trianglePaint = null;
		introTrianglePaint = null;		
		pebblePaint = null;
		highlightPaint = null;
		redHighlightPaint = null;
		numberPaint = null;
		shadowPaint = null;
		parchmentTextPaint = null;
		introTextPaint = null;
		challengeTextPaint = null;
		shaderTextPaint = null;
		levelSelectTextPaint = null;
		levelSelectShaderPaint = null;
		musicTextPaint = null;
		musicShaderPaint = null;
		buttonTextPaint = null;
		yellowButtonShaderPaint = null;
		buttonShaderPaint = null;
		gameModeTextPaint = null;
		gameModeShaderPaint = null;
		startShaderPaint = null;
		levelSelectBorderPaint = null;
		startBorderPaint = null;
		tutorialBorderPaint = null;
		highscoreTextPaint = null;
		parchmentPaint = null;
		loadingPaint = null;
		standardBitmapPaint = null;
		logoPaint = null;
		overlayPaint = null;
		overlayPaint2 = null;
		pausePaint = null;
		shaderPaint = null;
		playfieldBackgroundShader = null;
		woodShader = null;
		woodShaderPaint = null;
		rainbowPaint = null;
		arcPaint = null;
	}
	
	@Override
	public void releaseAll() // Release only "initial" Bitmaps
	{
		super.releaseAll();
		
		// The matrices are dropped, so GenerateObjectBitmaps needs initGraphics to run again
		// before it can rotate images.
		matrix = null;
		squareMatrix = null;
		loadingBitmap = null;
		
		for (int i=0; i<3; i++)
		{
			if (modeBitmap[i] != null)
				modeBitmap[i].recycle();
			modeBitmap[i] = null;
		}
	
		// Only the first explosion slot is released here.
		if (explosions[0] != null)
			explosions[0].recycle();
		explosions[0] = null;
	
		if (playfieldBackgroundBitmap != null)
			playfieldBackgroundBitmap.recycle();
		playfieldBackgroundBitmap = null;
		if (woodBitmap != null)
			woodBitmap.recycle();
		woodBitmap = null;
		if (undoBitmap != null)
			undoBitmap.recycle();
		undoBitmap = null;
		if (bombBitmap != null)
			bombBitmap.recycle();
		bombBitmap = null;
		if (barBitmap != null)
			barBitmap.recycle();
		barBitmap = null;
		if (textBitmap1 != null)
			textBitmap1.recycle();
		textBitmap1 = null;
		textCanvas1 = null;
		if (textBitmap2 != null)
			textBitmap2.recycle();
		textBitmap2 = null;
		textCanvas2 = null;
		
		for (int i=0 ; i<2 ; i++)
		{
			if (boardTriangleBitmap[i] != null)
				boardTriangleBitmap[i].recycle();
			boardTriangleBitmap[i] = null;
		}
		if (boardTriangleHalo != null)
			boardTriangleHalo.recycle();
		boardTriangleHalo = null;
			
		// A hint only; the JVM may ignore it.
		System.gc();
		
		if (GameConstants.SHOW_LOG)	
			Log.i(GameConstants.LOG_NAME, "Garbage Collection hinted");
	}
}
