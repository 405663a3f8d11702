package com.qualedex.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.util.Log;

import com.qualedex.trigomania.R;

/**
 * this class stores common graphics capabilities
 */
public class BaseGraphicsConstants {
	/**
	 * Must equal STAR_BITMAP_COLUMNS * STAR_BITMAP_ROWS (4 * 2), because GenerateStars fills
	 * starBitmap at index row * 4 + column and Star.draw cycles through indices 0 to 7.
	 */
	public static final int STAR_BITMAPS = 8;
	private static final int STAR_BITMAP_COLUMNS = 4;
	private static final int STAR_BITMAP_ROWS = 2;

	public Paint cPaint;
	public Paint starPaint;
	public Paint loadingPaint;
	public Paint loadingBarPaint;

	private int previous_grey;
	private int internal_grey;
	public int grey_value;

	public Bitmap qualedexBitmap;

	public Bitmap loadingBitmap;
	public Bitmap playfieldBackgroundBitmap;

	public Star[] stars;
	public Bitmap[] starBitmap;

	public int old_width = 0;
	public int old_height = 0;

	public Context context;

	private Rect rect1;
	private Rect rect2;

	public Bitmap backgroundBitmap;
	public Canvas backgroundCanvas;

	public Bitmap bufferBitmap;
	public Canvas bufferCanvas;

	public BitmapFactory.Options bitmapOptions;

	public boolean imagesCreated = false;

	public Bitmap[] explosions;

	public int[] EXPLOSION_FRAMES;
	public int[] EXPLOSION_X;
	public int[] EXPLOSION_Y;

	public Bitmap[][] exploBitmap;

	public int exploXOffset;
	public int exploYOffset;

	public final int EXPLOSIONS = 1;
	public final int MAX_EXPLOSION_FRAMES = 16;

	/**
	 * in percent (0-100), determining current scaling progress
	 */
	public float scalingPercent = 0;

	/**
	 * determines how fast the scalingPercent grows with one single update of
	 * the process
	 */
	public float singlePercent = 1.6f;

	public boolean portrait_mode;

	public int padding = 4;
	public int small_padding = 2;

	public boolean surfaceExists = false;

	private Bitmap starBitmapSource;

	/**
	 * adds one single percentage to the scalingPercent
	 */
	public void plusPercent() {
		// Clamped so scalingPercent never exceeds 100.
		if (scalingPercent + singlePercent < 100)
			scalingPercent = scalingPercent + singlePercent;
		else
			scalingPercent = 100;
	}

	/**
	 * adds a multiple of singlePercents to the scalingPercent
	 * 
	 * @param percent
	 *            the multiples of singlePercents
	 */
	public void plusPercent(float percent) {
		// percent is a multiplier of singlePercent; for example, plusPercent(8f) adds 8 * 1.6 =
		// 12.8.
		if (scalingPercent + singlePercent * percent < 100)
			scalingPercent = scalingPercent + singlePercent * percent;
		else
			scalingPercent = 100;
	}

	/**
	 * calculates the font size of a Paint object for given width and height of
	 * a text string
	 * 
	 * @param width
	 *            the width needed
	 * @param height
	 *            the height needed
	 * @param paint
	 *            the Paint which is used
	 * @param text
	 *            the text which has to fit into the given rectangle
	 * @return a text size which does as just fit the text into the width, but
	 *         not into the height (so it uses max. the given width, and some
	 *         pixels less than height)
	 */
	public int calculateTextSize(float width, float height, Paint paint,
			String text) {
		// implicit rounding
		int textSize = Math.round(height - 0.5f);

		paint.setTextSize(textSize);
		// Shrinks one unit at a time until the text fits the width. The paint is left set to the
		// returned size, and empty text keeps the starting size.
		while (paint.measureText(text) > width) {
			textSize = textSize - 1;
			paint.setTextSize(textSize);
		}

		return textSize;
	}

	/**
	 * wipes everything out from the given area of the canvas
	 * 
	 * @param canvas
	 *            canvas containing background
	 * @param width
	 *            width of the area to wipe
	 * @param height
	 *            height of the area to wipe
	 * @param x
	 *            x-position of the upper left of the area to wipe
	 * @param y
	 *            y-position of the upper left of the area to wipe
	 */
	public void wipe(Canvas canvas, int width, int height, int x, int y) {
		canvas.save();
		// The clip limits drawColor to the given rectangle; save/restore keeps the clip from
		// affecting later drawing on the same canvas.
		canvas.clipRect(x, y, width + x, height + y);
		// Mode.CLEAR ignores the colour and leaves the area fully transparent.
		canvas.drawColor(context.getResources().getColor(
				R.color.empty_background), Mode.CLEAR);
		canvas.restore();
	}

	/**
	 * fills the given canvas with white
	 * 
	 * @param canvas
	 *            canvas containing background
	 * @param width
	 *            width of the area to whiten
	 * @param height
	 *            height of the area to whiten
	 * @param x
	 *            x-position of the upper left of the area to whiten
	 * @param y
	 *            y-position of the upper left of the area to whiten
	 */
	public void whiten(Canvas canvas, int width, int height, int x, int y) {
		canvas.save();
		canvas.clipRect(x, y, width + x, height + y);
		// Mode.SRC replaces the pixels instead of blending over them.
		canvas.drawColor(android.graphics.Color.WHITE, Mode.SRC);
		canvas.restore();
	}

	/**
	 * fills the given canvas with black
	 * 
	 * @param canvas
	 *            canvas containing background
	 * @param width
	 *            width of the area to blacken
	 * @param height
	 *            height of the area to blacken
	 * @param x
	 *            x-position of the upper left of the area to blacken
	 * @param y
	 *            y-position of the upper left of the area to blacken
	 */
	public void blacken(Canvas canvas, int width, int height, int x, int y) {
		canvas.save();
		canvas.clipRect(x, y, width + x, height + y);
		canvas.drawColor(android.graphics.Color.BLACK, Mode.SRC);
		canvas.restore();
	}

	/**
	 * fills the given canvas with a grey value, according to the
	 * scalingPercents variable
	 * 
	 * @param canvas
	 *            canvas containing background
	 * @param width
	 *            width of the area to grey
	 * @param height
	 *            height of the area to grey
	 * @param x
	 *            x-position of the upper left of the area to grey
	 * @param y
	 *            y-position of the upper left of the area to grey
	 * @param steps
	 *            number of steps in which the grey value may fall from white
	 */
	public void grey(Canvas canvas, int width, int height, int x, int y,
			int steps) {
		// previous_grey holds the value drawn by the last call, which limits how far this call may
		// darken.
		previous_grey = grey_value;

		canvas.save();
		canvas.clipRect(x, y, width + x, height + y);
		// Target grey follows scalingPercent: 0% gives 255 (white) and 100% gives 0 (black).
		internal_grey = Math.round((100 - scalingPercent) / 100 * 255f);
		// Darkening is limited to round(255 / steps) per call; for example, steps = 10 allows 26
		// per call. Brightening jumps straight to the target. With steps = 0 the step is
		// Integer.MAX_VALUE, so the clamp below applies the target at once.
		if (internal_grey < previous_grey) {
			grey_value = previous_grey - Math.round(255f / steps);
			if (grey_value < internal_grey) {
				grey_value = internal_grey;
			}
		} else
			grey_value = internal_grey;
		canvas.drawColor(android.graphics.Color.rgb(grey_value, grey_value,
				grey_value), Mode.SRC);
		canvas.restore();
	}

	/**
	 * clears an area by drawing the matching part of the background bitmap to
	 * the upper left of the given canvas
	 * 
	 * @param canvas
	 *            canvas containing background
	 * @param width
	 *            width of the area to clear
	 * @param height
	 *            height of the area to clear
	 * @param x
	 *            x-position of the upper left of the area to clear
	 * @param y
	 *            y-position of the upper left of the area to clear
	 */
	public void clearAsynch(Canvas canvas, int width, int height, int x, int y) {
		// Created lazily because releaseAll sets both rectangles to null.
		if (rect1 == null)
			rect1 = new Rect();
		if (rect2 == null)
			rect2 = new Rect();

		rect1.set(x, y, x + width, y + height);
		rect2.set(0, 0, width, height);

		// Copies the background region at (x, y) to the top-left corner of the target canvas. This
		// needs backgroundBitmap from GenerateScaledImages.
		canvas.drawBitmap(backgroundBitmap, rect1, rect2, cPaint);
	}

	/**
	 * clears an area from the given canvas (copies the same from the background
	 * bitmap)
	 * 
	 * @param canvas
	 *            canvas to clear
	 * @param width
	 *            width of the area to clear
	 * @param height
	 *            height of the area to clear
	 * @param x
	 *            x-position of the upper left of the area to clear
	 * @param y
	 *            y-position of the upper left of the area to clear
	 */
	public void clear(Canvas canvas, int width, int height, int x, int y) {
		if (rect1 == null)
			rect1 = new Rect();

		rect1.set(x, y, x + width, y + height);

		// The same rectangle serves as source and destination, so the region is restored in place.
		canvas.drawBitmap(backgroundBitmap, rect1, rect1, cPaint);
	}

	/**
	 * initializes the graphics
	 */
	public void initGraphics() {
		// Ten stars are created; the constructor leaves each one not moving until Star.init is
		// called.
		stars = new Star[10];
		for (int i = 0; i < 10; i++) {
			// fill stars array with new stars (does not initialize them)
			stars[i] = new Star(this);
		}

		starBitmap = new Bitmap[STAR_BITMAPS];

		// GenerateStars reads this source. releaseScaledBitmaps recycles it and sets it to null,
		// so initGraphics must run again before stars are regenerated.
		starBitmapSource = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.stars);

		explosions = new Bitmap[EXPLOSIONS];
		EXPLOSION_FRAMES = new int[EXPLOSIONS];
		EXPLOSION_X = new int[EXPLOSIONS];
		EXPLOSION_Y = new int[EXPLOSIONS];
		exploBitmap = new Bitmap[EXPLOSIONS][MAX_EXPLOSION_FRAMES];

		explosions[0] = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.explosion);
		// 16 frames matches the 4 x 4 tile grid in EXPLOSION_X and EXPLOSION_Y.
		EXPLOSION_FRAMES[0] = MAX_EXPLOSION_FRAMES;
		EXPLOSION_X[0] = 4;
		EXPLOSION_Y[0] = 4;
	}

	/**
	 * creates the paints needed for this drawing process
	 */
	public void createPaints() {
		loadingPaint = new Paint();

		loadingPaint.setAntiAlias(false);
		loadingPaint.setDither(true);
		loadingPaint.setFilterBitmap(true);

		loadingBarPaint = new Paint();

		loadingBarPaint.setAntiAlias(false);
		loadingBarPaint.setDither(true);
		loadingBarPaint.setFilterBitmap(true);

		loadingBarPaint.setColor(android.graphics.Color.BLUE);
		// The gradient spans padding * 20 pixels diagonally and is mirrored, fading from opaque
		// blue to alpha 80. padding must therefore be computed before createPaints runs.
		loadingBarPaint.setShader(new LinearGradient(0, 0, padding * 20,
				padding * 20, android.graphics.Color.BLUE, android.graphics.Color
						.argb(80, 0, 0, 0xff), android.graphics.Shader.TileMode.MIRROR));
	}

	/**
	 * initializes the graphics
	 * 
	 * @param context
	 *            the current context, which is used to get references to
	 *            resources
	 * @param portrait_mode
	 *            does the game run in landscape or portrait mode?
	 */
	public void init(Context context, boolean portrait_mode) {
		if (BaseGameConstants.SHOW_LOG)
			Log.i(BaseGameConstants.LOG_NAME, "Initializing Graphics");

		this.context = context;

		grey_value = 0xff;

		// Converts 4dp to pixels with rounding; for example, density 1.5 gives (int) 6.5 = 6, and
		// density 0.75 gives (int) 3.5 = 3.
		padding = (int) (context.getResources().getDisplayMetrics().density
				* 4.0f + 0.5f);
		small_padding = (int) (context.getResources().getDisplayMetrics().density
				* 2.0f + 0.5f);

		imagesCreated = false;

		scalingPercent = 0f;

		this.portrait_mode = portrait_mode;

		bitmapOptions = new BitmapFactory.Options();
		// RGB_565 has no alpha channel. It applies only to the bitmaps decoded with these options.
		bitmapOptions.inPreferredConfig = Config.RGB_565;
		bitmapOptions.inDither = true;

		qualedexBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.qualedex, bitmapOptions);

		// -1 makes the first GenerateScaledImages call with a positive size always rebuild the
		// buffers.
		old_width = -1;
		old_height = -1;

		// the rectangles are used for e.g. scaling
		rect1 = new Rect();
		rect2 = new Rect();

		// Requires context, set above, for resource decoding.
		initGraphics();
		if (BaseGameConstants.SHOW_LOG)
			Log.i(BaseGameConstants.LOG_NAME, "Graphics Initialized");

		loadingBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.loading, bitmapOptions);

		playfieldBackgroundBitmap = BitmapFactory.decodeResource(context
				.getResources(), R.drawable.background4);
		if (BaseGameConstants.SHOW_LOG)
			Log.i(BaseGameConstants.LOG_NAME, "Static Bitmaps decoded");

		cPaint = new Paint();

		cPaint.setAntiAlias(true);
		cPaint.setDither(true);
		cPaint.setFilterBitmap(true);

		starPaint = new Paint();

		starPaint.setAntiAlias(true);
		starPaint.setDither(true);
		starPaint.setFilterBitmap(true);

		// create paint objects
		createPaints();
		if (BaseGameConstants.SHOW_LOG)
			Log.i(BaseGameConstants.LOG_NAME, "Paints initialized");
	}

	/**
	 * generates the images for the different stars
	 * 
	 * @param size
	 *            size of the images to generate
	 * @param context
	 *            the application context which delivers reference to resources
	 */
	public void GenerateStars(int size, Context context) {
		// Integer division; when the source is not a multiple of 4 by 2, the leftover edge pixels
		// are dropped.
		int partWidth = starBitmapSource.getWidth() / STAR_BITMAP_COLUMNS;
		int partHeight = starBitmapSource.getHeight() / STAR_BITMAP_ROWS;
		Bitmap bitmapPart;
		for (int row = 0; row < STAR_BITMAP_ROWS; row++) {
			for (int column = 0; column < STAR_BITMAP_COLUMNS; column++) {
				bitmapPart = Bitmap.createBitmap(starBitmapSource, column
						* partWidth, row * partHeight, partWidth, partHeight);
				starBitmap[row * STAR_BITMAP_COLUMNS + column] = Bitmap
						.createScaledBitmap(bitmapPart, size, size, false);
				// Only the unscaled intermediate tile is recycled; the scaled copy is kept.
				bitmapPart.recycle();
			}
		}

		System.gc();
		if (BaseGameConstants.SHOW_LOG)
			Log.i("GRAPHICS", "Garbage Collection hinted");
	}

	/**
	 * generates the images for the explosions which can occur during different
	 * events
	 * 
	 * @param size
	 *            size of the images to generate
	 * @param context
	 *            the application context which delivers reference to resources
	 */
	public void GenerateExplosions(int size, Context context) {
		int partWidth = explosions[0].getWidth() / EXPLOSION_X[0];
		int partHeight = explosions[0].getHeight() / EXPLOSION_Y[0];
		Bitmap bitmapPart;
		for (int row = 0; row < EXPLOSION_Y[0]; row++) {
			for (int column = 0; column < EXPLOSION_X[0]; column++) {
				bitmapPart = Bitmap.createBitmap(explosions[0], column
						* partWidth, row * partHeight, partWidth, partHeight);
				// frames are stored in reverse order
				exploBitmap[0][EXPLOSION_Y[0] * EXPLOSION_X[0] - EXPLOSION_X[0]
						* row - column - 1] = Bitmap.createScaledBitmap(
						bitmapPart, size, size, false);
				bitmapPart.recycle();
			}
		}

		System.gc();
		if (BaseGameConstants.SHOW_LOG)
			Log.i("GRAPHICS", "Garbage Collection hinted");

		// A quarter of the frame size; for example, size 64 gives 16.
		exploXOffset = Math.round(size / 4f);
		exploYOffset = Math.round(size / 4f);
	}

	public void invalidateScaledImages() {
		// Any value other than the next requested size forces GenerateScaledImages to rebuild.
		old_width = 0;
		old_height = 0;
	}

	/**
	 * generates all scalable images according to a new window size
	 * 
	 * @param width
	 *            new width
	 * @param height
	 *            new height
	 * @param context
	 *            the application context
	 */
	public void GenerateScaledImages(int width, int height, Context context) {
		// Zero or negative sizes are ignored, and the current buffers are kept.
		if (width > 0 && height > 0) {
			// only scale if size is different
			if (width != old_width || height != old_height) {
				System.gc();
				if (BaseGameConstants.SHOW_LOG)
					Log.i(BaseGameConstants.LOG_NAME, "Resizing Graphics to fit resolution: "
							+ String.valueOf(width)
							+ "/"
							+ String.valueOf(height));

				// prepare the scaling
				old_width = width;
				old_height = height;

				backgroundBitmap = Bitmap.createBitmap(width, height,
						Config.RGB_565);
				// canvas for drawing onto the background bitmap
				backgroundCanvas = new Canvas(backgroundBitmap);
				// Each buffer adds 8 * 1.6 = 12.8 percent, for 25.6 in total.
				plusPercent(8f);

				bufferBitmap = Bitmap
						.createBitmap(width, height, Config.RGB_565);
				bufferCanvas = new Canvas(bufferBitmap);
				plusPercent(8f);
			}
		}
	}

	/**
	 * releases all bitmaps, which have been decoded, and have been created
	 */
	public void releaseScaledBitmaps() {
		// Cleared first so callers know the images must be generated again.
		imagesCreated = false;

		if (starBitmapSource != null)
			starBitmapSource.recycle();
		starBitmapSource = null;

		for (int i = 0; i < STAR_BITMAPS; i++) {
			if (starBitmap[i] != null)
				starBitmap[i].recycle();

			starBitmap[i] = null;
		}

		for (int j = 0; j < MAX_EXPLOSION_FRAMES; j++) {
			if (exploBitmap[0][j] != null) {
				exploBitmap[0][j].recycle();
				exploBitmap[0][j] = null;
			}
		}
	}

	/**
	 * releases all references of the Paints
	 */
	public void releasePaints() {
		cPaint = null;
		starPaint = null;
		loadingPaint = null;
		loadingBarPaint = null;
	}

	/**
	 * releases all references
	 */
	public void releaseAll() {
		if (BaseGameConstants.SHOW_LOG)
			Log.i(BaseGameConstants.LOG_NAME, "releaseAll() called");

		context = null;

		cPaint = null;
		releasePaints();
		if (BaseGameConstants.SHOW_LOG)
			Log.i(BaseGameConstants.LOG_NAME, "Sounds released");

		rect1 = null;
		rect2 = null;

		qualedexBitmap = null;

		releaseScaledBitmaps();
		if (BaseGameConstants.SHOW_LOG)
			Log.i(BaseGameConstants.LOG_NAME, "Scaled Bitmaps recycled");

		// Recycled before the canvases that draw into them are set to null.
		if (backgroundBitmap != null)
			backgroundBitmap.recycle();
		backgroundCanvas = null;
		backgroundBitmap = null;

		if (bufferBitmap != null)
			bufferBitmap.recycle();
		bufferCanvas = null;
		bufferBitmap = null;

		System.gc();
		if (BaseGameConstants.SHOW_LOG)
			Log.i(BaseGameConstants.LOG_NAME, "Garbage Collection hinted");
	}

}
