/*
 * Holds the state of one cell in a grid of special items laid out as
 * GameConstants.MAX_EXTRAS_COLUMNS by MAX_EXTRAS_ROWS cells, and paints that cell. Callers change
 * the state through set, clear, push, increaseMultiplyer and the time setters, and most of these
 * raise needsRepaint. draw repaints only when that flag, forceRedraw or highlighting asks for it,
 * and it clears the flag. A delay cell counts down through handleUpdates, where a timeLeft of -1
 * means no countdown. saveState and restoreState copy the game fields through a Bundle under fixed
 * keys, while gc and the scratch rectangles come only from the three-argument constructor.
 */
package com.qualedex.trigomania;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

public class ExtrasElement {

	public static final int TYPE_EMPTY = 0;
	public static final int TYPE_RESHUFFLE = 2;
	public static final int TYPE_JOKER = 4;
	public static final int TYPE_BOMB = 5;
	public static final int TYPE_DELAY = 6;
	public static final int TYPE_UNDO = 7;
	
	
	
	
	/**
	 * Pixel origin and cell size are recomputed from gc on each emptyDraw and draw, so they carry
	 * nothing between frames.
	 */
	private int realX;
	private int realY;
	private int columnSize;
	private int rowSize;
	/**
	 * Remaining countdown in milliseconds for a delay cell; -1 means no countdown is running,
	 * which handleUpdates and draw both test for.
	 */
	private long timeLeft = -1;
	private GraphicsConstants gc;
	/**
	 * Scratch rectangles reused by draw: rec1 is the bitmap source, rec2 the fitted target, and
	 * rec3 to rec6 the per-glyph slots.
	 */
	private Rect rec1, rec2, rec3, rec4, rec5, rec6;
	private RectF recF;
	/**
	 * Number of glyph slots, 3 or 4, that the time-malus label is split into.
	 */
	private float characters;
	private Bitmap tempBitmap;
	
	public int x;
	public int y;
	public int type;
	/**
	 * Shown as a number when above 1; increaseMultiplyer caps it at MAX_MULTIPLYER, which keeps
	 * the numberBitmap index at 9 or below.
	 */
	public int multiplyer;
	public boolean needsRepaint;
	public boolean isValid;
	/**
	 * While above zero, push succeeds without spending the multiplier, and draw shows the value as
	 * a label.
	 */
	public int timeMalus;
	public boolean isHighlighted;
	
	public static final int MAX_MULTIPLYER = 9;
	
	
	/**
	 * Leaves gc and the rectangles null, so an element made this way can hold and restore state
	 * but cannot be drawn.
	 */
	ExtrasElement() {
		clear();
	}
	
	/**
	 * x and y are the column and row index in the extras grid, not pixels; emptyDraw multiplies
	 * them by the cell size.
	 */
	ExtrasElement(int x, int y, GraphicsConstants gc) {
		clear();
		this.x = x;
		this.y = y;
		this.gc = gc;
		rec1 = new Rect();
		rec2 = new Rect();
		rec3 = new Rect();
		rec4 = new Rect();
		rec5 = new Rect();
		rec6 = new Rect();
		recF = new RectF();
	}
	
	/**
	 * The keys must match those read in restoreState; gc and the drawing scratch are not part of
	 * the saved state.
	 */
	public Bundle saveState() {
		Bundle state = new Bundle();
		
		state.putInt("type", type);
		state.putInt("x", x);
		state.putInt("y", y);
		state.putInt("multiplyer", multiplyer);
		state.putInt("timeMalus", timeMalus);
		state.putBoolean("isValid", isValid);
		state.putBoolean("isHighlighted", isHighlighted);
		
		state.putLong("timeLeft", timeLeft);
		
		return state;
	}
	
	/**
	 * Adds number but never past MAX_MULTIPLYER: at 7, adding 5 gives 9; at 9 nothing changes and
	 * no repaint is requested.
	 */
	public void increaseMultiplyer(int number) {
		if (multiplyer < MAX_MULTIPLYER) {
			if (multiplyer + number > MAX_MULTIPLYER) {
				multiplyer = MAX_MULTIPLYER;
			} else {
				multiplyer += number;
			}
			needsRepaint = true;
		}
	}
	
	/**
	 * Values above MAX_MULTIPLYER are ignored rather than clamped, so the old value stays.
	 */
	public void setMultiplyer(int number) {
		if (number <= MAX_MULTIPLYER) {
			multiplyer = number;
			needsRepaint = true;
		}
	}
	
	/**
	 * Returns whether the cell can be used: a positive timeMalus allows it at no cost, otherwise
	 * one multiplier unit is spent; with both at zero it returns false and changes nothing.
	 */
	public boolean push() {
		if (timeMalus > 0) {
			return true;
		}
		
		if (multiplyer > 0) {
			multiplyer--;
			needsRepaint = true;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Missing keys fall back to an empty, invalid cell with no countdown; repaint is forced so the
	 * restored state gets drawn.
	 */
	public void restoreState(Bundle state) {
		type = state.getInt("type", TYPE_EMPTY);
		x = state.getInt("x", 0);
		y = state.getInt("y", 0);
		multiplyer = state.getInt("multiplyer", 0);
		timeMalus = state.getInt("timeMalus", 0);
		isValid = state.getBoolean("isValid", false);
		isHighlighted = state.getBoolean("isHighlighted", false);
		
		timeLeft = state.getLong("timeLeft", -1);
		
		needsRepaint = true;
	}
	
	/**
	 * Makes the cell a fresh item of the given type with no uses, no malus and no countdown;
	 * callers set those afterwards.
	 */
	public void set(int type) {
		this.type = type;
		isValid = true;
		timeMalus = 0;
		multiplyer = 0;
		needsRepaint = true;
		isHighlighted = false;
		timeLeft = -1;
	}
	
	/**
	 * Only cells that can currently be used get highlighted; no repaint flag is needed because
	 * draw repaints whenever isHighlighted is set.
	 */
	public void highlight() {
		if (multiplyer > 0 || timeMalus > 0){
			isHighlighted = true;
		}
	}
	
	public void downlight() {
		isHighlighted = false;
		needsRepaint = true;
	}
	
	public void clear() {
		type = TYPE_EMPTY;
		isValid = false;
		needsRepaint = true;
		timeMalus = 0;
		isHighlighted = false;
		multiplyer = 0;
		timeLeft = -1;
	}
	
	/**
	 * Starts or resets the countdown that handleUpdates decrements; -1 stops it.
	 */
	public void setTime(long time) {
		timeLeft = time;
		needsRepaint = true;
	}
	
	public long getTime() {
		return timeLeft;
	}
	
	/**
	 * Only a delay cell with a running countdown advances, and it returns true on each such tick.
	 * An overshoot snaps to -1: timeLeft 500 with timeDiff 700 gives -200, stored as -1, which
	 * ends the countdown.
	 */
	public boolean handleUpdates(long timeDiff) {
		boolean finished = false;
		if (type == TYPE_DELAY) {
			if (timeLeft == -1) {
				return finished;
			} else {
				timeLeft -= timeDiff;
				finished = true;
				needsRepaint = true;
				if (timeLeft < 0) {
					timeLeft = -1;
				}
			}
		}
		return finished;
	}
	
	/**
	 * Cells split the extras area by integer division: an extrasWidth of 200 over 2 columns gives
	 * 100, so column 1 starts at extrasXOffset + 100. The border is inset one pixel at the sides
	 * and top and two at the bottom.
	 */
	public void emptyDraw(Canvas canvas) {
		columnSize = gc.extrasWidth / GameConstants.MAX_EXTRAS_COLUMNS;
		rowSize = gc.extrasHeight / GameConstants.MAX_EXTRAS_ROWS;

		realX = gc.extrasXOffset + (x * columnSize);
		realY = gc.extrasYOffset + (y * rowSize);

		gc.clear(canvas, columnSize, rowSize, realX, realY);
		
		// borderPaint is shared through gc, so its width and alpha are set here before each use.
		gc.borderPaint.setStrokeWidth(2);
		gc.borderPaint.setAlpha(80);
		
		canvas.drawRect(realX + 1, realY + 1, realX + columnSize - 1, realY + rowSize - 2, gc.borderPaint);
	}
	
	/**
	 * Returns true when something was painted. Invalid cells are always painted empty; valid ones
	 * are skipped unless forced, flagged or highlighted.
	 */
	public boolean draw(Canvas canvas, boolean forceRedraw, long timeDiff) {
		if (!isValid) {
			emptyDraw(canvas);
			return true;
		}
		
		if (!forceRedraw && !needsRepaint && !isHighlighted) {
			return false;
		}
		
		// Cleared before painting so that a branch below, the highlighted joker, can set it again
		// to request the next frame.
		needsRepaint = false;
		
		emptyDraw(canvas);
		
		columnSize = gc.extrasWidth / GameConstants.MAX_EXTRAS_COLUMNS;
		rowSize = gc.extrasHeight / GameConstants.MAX_EXTRAS_ROWS;

		realX = gc.extrasXOffset + (x * columnSize);
		realY = gc.extrasYOffset + (y * rowSize);

		if (type == TYPE_UNDO || type == TYPE_BOMB) {
			if (type == TYPE_UNDO) {
				tempBitmap = gc.undoBitmap;
			} else if (type == TYPE_BOMB) {
				tempBitmap = gc.bombBitmap;
			} else {
				tempBitmap = gc.undoBitmap;
			}
			rec1.set(
					0, 0,
					tempBitmap.getWidth(),
					tempBitmap.getHeight());
			rec2.set(
					realX + gc.padding,
					realY + gc.padding,
					realX + columnSize - gc.padding,
					realY + rowSize - gc.padding);
			// Usable cells are drawn with highlightPaint, spent ones with shadowPaint.
			if (multiplyer > 0 || timeMalus > 0) {
				gc.highlightPaint.setAlpha(200);
				canvas.drawBitmap(tempBitmap, rec1, rec2, gc.highlightPaint);
			} else {
				canvas.drawBitmap(tempBitmap, rec1, rec2, gc.shadowPaint);
			}
		} else if (type == TYPE_JOKER) {			
			// Usable jokers get a shadow copy shifted by small_padding, then the triangle in full
			// colour with any colour filter removed, and while highlighted a halo whose alpha
			// follows gc.highlightFactor.
			if (multiplyer > 0 || timeMalus > 0) {
				gc.trianglePaint.setColorFilter(null);
				gc.clear(canvas, columnSize, rowSize, realX, realY);
				canvas.drawBitmap(gc.boardTriangleBitmap[1],
						realX
						- (gc.boardTriangleBitmap[0].getWidth() / 3)
						+ (columnSize - gc.boardTriangleBitmap[0].getWidth() * 2 / 3) / 2
						+ gc.small_padding,
						realY
						- (gc.boardTriangleBitmap[0].getWidth() / 3)
						+ (rowSize - gc.boardTriangleBitmap[0].getHeight() * 2 / 3) / 2
						+ gc.small_padding,
						gc.shadowPaint);
				canvas.drawBitmap(gc.boardTriangleBitmap[1],
						realX
						- (gc.boardTriangleBitmap[0].getWidth() / 3)
						+ (columnSize - gc.boardTriangleBitmap[0].getWidth() * 2 / 3) / 2,
						realY
						- (gc.boardTriangleBitmap[0].getWidth() / 3)
						+ (rowSize - gc.boardTriangleBitmap[0].getHeight() * 2 / 3) / 2,
						gc.trianglePaint);
				if (isHighlighted) {
					gc.highlightPaint.setAlpha(gc.highlightFactor);
					canvas.drawBitmap(gc.boardTriangleHalo,
							realX
							- (gc.boardTriangleBitmap[0].getWidth() / 3)
							+ (columnSize - gc.boardTriangleBitmap[0].getWidth() * 2 / 3) / 2,
							realY
							- (gc.boardTriangleBitmap[0].getWidth() / 3)
							+ (rowSize - gc.boardTriangleBitmap[0].getHeight() * 2 / 3) / 2,
							gc.highlightPaint);
					// Keeps a highlighted joker repainting every frame so that changes in the halo
					// alpha show.
					needsRepaint = true;
				}
			} else {
				gc.clear(canvas, columnSize, rowSize, realX, realY);
				canvas.drawBitmap(gc.boardTriangleBitmap[1],
						realX
						- (gc.boardTriangleBitmap[0].getWidth() / 3)
						+ (columnSize - gc.boardTriangleBitmap[0].getWidth() * 2 / 3) / 2,
						realY
						- (gc.boardTriangleBitmap[0].getWidth() / 3)
						+ (rowSize - gc.boardTriangleBitmap[0].getHeight() * 2  / 3) / 2,
						gc.shadowPaint);
			}
		} else if (type == TYPE_DELAY) {
			// A running countdown keeps the ring bright even with no uses left.
			if (multiplyer > 0 || timeMalus > 0 || timeLeft > -1) {
				gc.arcPaint.setAlpha(200);
			} else {
				gc.arcPaint.setAlpha(50);
			}
			recF.set(
					realX + 2 * gc.padding,
					realY + 2 * gc.padding,
					realX + columnSize - 2 * gc.padding,
					realY + rowSize - 2 * gc.padding);
			if (timeLeft == -1) {
				canvas.drawArc(recF, -90, 360, false, gc.arcPaint);
			} else {
				// The sweep starts at the top (-90 degrees) and shrinks with time: a timeLeft of
				// 2500 out of DELAY_MILLISECONDS 10000 gives a 90 degree arc.
				canvas.drawArc(recF, -90, timeLeft / (float) GameConstants.DELAY_MILLISECONDS * 360, false, gc.arcPaint);
			}
		} else if (type == TYPE_RESHUFFLE) {
			// Draws a 2 by 2 grid of triangles, each as a shadow plus a copy shifted up and left
			// by small_padding; the colorFilter index xi + yi * 2 + 1 runs from 1 to 4, one filter
			// per quadrant.
			for (int xi = 0; xi < 2; xi++) {
				for (int yi = 0; yi < 2; yi++) {
					rec1.set(
							0,
							0,
							gc.boardTriangleBitmap[0].getWidth(),
							gc.boardTriangleBitmap[0].getHeight());
					rec2.set(
							realX  + (columnSize - gc.small_padding) * (xi) / 2,
							realY  + (rowSize - gc.padding) * (yi) / 2 - gc.small_padding,
							realX  + (columnSize - gc.small_padding) * (xi + 1) / 2,
							realY  + (rowSize - gc.padding) * (yi + 1) / 2 - gc.small_padding);
					canvas.drawBitmap(gc.boardTriangleBitmap[0], rec1, rec2, gc.shadowPaint);
					
					rec2.set(
							realX  + (columnSize - gc.small_padding) * (xi) / 2 - gc.small_padding,
							realY  + (rowSize - gc.padding) * (yi) / 2 - gc.small_padding*2,
							realX  + (columnSize - gc.small_padding) * (xi + 1) / 2 - gc.small_padding,
							realY  + (rowSize - gc.padding) * (yi + 1) / 2 - gc.small_padding*2);

					if (multiplyer > 0 || timeMalus > 0) {
						gc.trianglePaint.setColorFilter(gc.colorFilter[xi + yi * 2 + 1]);
						canvas.drawBitmap(gc.boardTriangleBitmap[0], rec1, rec2, gc.trianglePaint);
					} else {
						canvas.drawBitmap(gc.boardTriangleBitmap[0], rec1, rec2, gc.shadowPaint);
					}
				}
			}
		}
		
		// A multiplier above 1 takes precedence over timeMalus. Two glyphs, numberBitmap[10] and
		// then the digit, fill the middle half of the cell, shrunk to keep the glyph proportions:
		// a 100 by 80 cell gives a 50 by 40 box, and 20 by 30 glyphs 25 wide need a height of
		// round(37.5) = 38, so 1 pixel is trimmed at the top and bottom.
		if (multiplyer > 1) {
			rec1.set(0, 0, gc.numberBitmap[0].getWidth(), gc.numberBitmap[0].getHeight());
			rec2.set(realX + (columnSize / 4), realY + (rowSize / 4), realX + (columnSize * 3 / 4), realY + (rowSize * 3 / 4));
			if (rec2.width() / 2f / rec2.height() > rec1.width() / (float) rec1.height()) {
				rec2.set(rec2.left + (rec2.width() - (Math.round(rec2.height() * (rec1.width() / (float) rec1.height()) * 2))) / 2, rec2.top, rec2.right - (rec2.width() - (Math.round(rec2.height() * (rec1.width() / (float) rec1.height()) * 2))) / 2, rec2.bottom);
			} else if (rec2.width() / 2f / rec2.height() < rec1.width() / (float) rec1.height()) {
				rec2.set(rec2.left, rec2.top + (rec2.height() - (Math.round(rec2.width() / 2f * (rec1.height() / (float) rec1.width())))) / 2, rec2.right, rec2.bottom - (rec2.height() - (Math.round(rec2.width() / 2f * (rec1.height() / (float) rec1.width())))) / 2);
			}
			rec3.set(rec2.left, rec2.top, rec2.left + rec2.width() / 2, rec2.bottom);
			rec4.set(rec2.left + rec2.width() / 2, rec2.top, rec2.right, rec2.bottom);
			canvas.drawBitmap(gc.numberBitmap[10], rec1, rec3, gc.numberPaint);
			canvas.drawBitmap(gc.numberBitmap[multiplyer], rec1, rec4, gc.numberPaint);
		} else if (timeMalus > 1) {
			rec1.set(0, 0, gc.numberBitmap[0].getWidth(), gc.numberBitmap[0].getHeight());
			// Values at or above JOKER_MALUS use four slots over the padded cell, smaller ones
			// three slots over the middle three quarters; the box is then fitted to the glyph
			// aspect in the same way as the multiplier.
			if (timeMalus >= GameConstants.JOKER_MALUS) {
				rec2.set(realX + gc.padding, realY + gc.padding, realX + columnSize - gc.padding, realY + rowSize - gc.padding);
				characters = 4;
			} else {
				rec2.set(realX + (columnSize / 8), realY + (rowSize / 8), realX + (columnSize * 7 / 8), realY + (rowSize * 7 / 8));
				characters = 3;
			}
			if (rec2.width() / (float) characters / rec2.height() > rec1.width() / (float) rec1.height()) {
				rec2.set(rec2.left + (rec2.width() - (Math.round(rec2.height() * (rec1.width() / (float) rec1.height()) * characters))) / 2, rec2.top, rec2.right - (rec2.width() - (Math.round(rec2.height() * (rec1.width() / (float) rec1.height()) * characters))) / 2, rec2.bottom);
			} else if (rec2.width() / (float) characters / rec2.height() < rec1.width() / (float) rec1.height()) {
				rec2.set(rec2.left, rec2.top + (rec2.height() - (Math.round(rec2.width() / (float) characters * (rec1.height() / (float) rec1.width())))) / 2, rec2.right, rec2.bottom - (rec2.height() - (Math.round(rec2.width() / (float) characters * (rec1.height() / (float) rec1.width())))) / 2);
			}
			if (characters >= 4) {
				rec3.set(rec2.left + rec2.width() / 4 *0, rec2.top, rec2.left + rec2.width() / 4 * 1, rec2.bottom);
				rec4.set(rec2.left + rec2.width() / 4 *1, rec2.top, rec2.left + rec2.width() / 4 * 2, rec2.bottom);
				rec5.set(rec2.left + rec2.width() / 4 *2, rec2.top, rec2.left + rec2.width() / 4 * 3, rec2.bottom);
				rec6.set(rec2.left + rec2.width() / 4 *3, rec2.top, rec2.left + rec2.width() / 4 * 4, rec2.bottom);
			} else {
				rec3.set(rec2.left + rec2.width() / 3 *0, rec2.top, rec2.left + rec2.width() / 3 * 1, rec2.bottom);
				rec5.set(rec2.left + rec2.width() / 3 *1, rec2.top, rec2.left + rec2.width() / 3 * 2, rec2.bottom);
				rec6.set(rec2.left + rec2.width() / 3 *2, rec2.top, rec2.left + rec2.width() / 3 * 3, rec2.bottom);
			}
			// numberBitmap[12] and [13] go in the outer slots, the ones digit in rec5 and, with
			// four slots, the tens digit in rec4, so JOKER_MALUS 10 shows 1 then 0; only the last
			// two digits are ever drawn.
			canvas.drawBitmap(gc.numberBitmap[12], rec1, rec3, gc.numberPaint);
			canvas.drawBitmap(gc.numberBitmap[13], rec1, rec6, gc.numberPaint);
			canvas.drawBitmap(gc.numberBitmap[timeMalus % 10], rec1, rec5, gc.numberPaint);
			if (characters >= 4) {
				canvas.drawBitmap(gc.numberBitmap[timeMalus / 10 % 10], rec1, rec4, gc.numberPaint);
			}
		}
		
		return true;
	}
	
}
