package com.qualedex.trigomania;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

// abstract class for the common features of every kind of triangle that is used in a board

public abstract class BoardTriangle {

	public int color; // 0 - no tile
	public int pebbles;

	// physical position inside the board
	public int x;
	public int y;

	public boolean clearOnDraw; // if false - drawing relative to the board origin
	public boolean isHighlighted; // true when selected
	public boolean needsRepaint; // true when the triangle must be redrawn

	public GraphicsConstants gc;
	private int columnSize;
	private int rowSize;
	private int realX;
	private int realY;

	public Board board;

	/**
	 * Offsets: color 0, pebbles 5, x 10, y 15, isHighlighted 20, clearOnDraw 21.
	 */
	public int stringLength()
	{
		// 4 ints and 2 booleans
		return (5 + 5 + 5 + 5 + 1 + 1);
	}
	public String toString() {
		String text = "";

		text += GameConstants.intToString(color);
		text += GameConstants.intToString(pebbles);
		text += GameConstants.intToString(x);
		text += GameConstants.intToString(y);
		text += GameConstants.booleanToString(isHighlighted);
		text += GameConstants.booleanToString(clearOnDraw);

		return(text);
	}

	public boolean fromString(String text)
	{
		if (text.length() != stringLength())
			return(false);
		int pos = 0;

		color = GameConstants.stringToInt(text, pos + 0, 0);
		pebbles = GameConstants.stringToInt(text, pos + 5,0);
		x = GameConstants.stringToInt(text, pos + 10,0);
		y = GameConstants.stringToInt(text, pos + 15,0);
		isHighlighted = GameConstants.stringToBoolean(text,pos + 20,false);
		clearOnDraw = GameConstants.stringToBoolean(text,pos + 21,false);
		// needsRepaint is not encoded. A restored tile is always redrawn.
		needsRepaint = true;

		return(true);
	}

	public Bundle saveState()
	{
		Bundle state = new Bundle();

		state.putInt("color",color);
		state.putInt("pebbles",pebbles);
		state.putInt("x",x);
		state.putInt("y",y);
		state.putBoolean("isHighlighted",isHighlighted);
		state.putBoolean("clearOnDraw",clearOnDraw);

		return(state);
	}

	public void restoreState(Bundle state)
	{
		color = state.getInt("color",0);
		pebbles = state.getInt("pebbles",0);
		x = state.getInt("x",0);
		y = state.getInt("y",0);
		isHighlighted = state.getBoolean("isHighlighted",false);
		clearOnDraw = state.getBoolean("clearOnDraw",false);
		// Not stored in the Bundle; set so the restored tile is drawn.
		needsRepaint = true;
	}

	public boolean isEmpty()
	{
		// Can be overwritten in inheriting classes
		return (color == GameConstants.COLOR_EMPTY);
	}
	public void set(int color, int pebbles)
	{
		this.color = color;
		this.pebbles = pebbles;
		this.needsRepaint = true;
	}

	BoardTriangle(int x, int y, GraphicsConstants gc, Board board) {
		this.board = board;
		// board is set before the abstract clear() runs, but x, y and gc are not yet assigned, so
		// an override must not rely on them.
		clear();
		this.x = x;
		this.y = y;
		this.gc = gc;

		this.clearOnDraw = true;
	}

	abstract public void randomFill();

	public void highlight() {
		isHighlighted = true;
		needsRepaint = true;
	}

	public void downlight() {
		isHighlighted = false;
		needsRepaint = true;
	}

	public void remove() {
		color = GameConstants.COLOR_EMPTY;
		pebbles = GameConstants.PEBBLES_NONE;
		needsRepaint = true;
		// Removing a tile also drops its selection.
		isHighlighted = false;
	}
	public int transformedX()
	{
		return(x);
	}
	public int transformedY()
	{
		return (y);
	}
	public int xShift(int column_count, int row_count)
	{
		return(0);
	}
	public int yShift(int column_count, int row_count)
	{
		return(0);
	}

	private void calcShiftPosition() {
		if (gc.portrait_mode) {
			realX += xShift(columnSize,rowSize);
			realY += yShift(columnSize,rowSize);
		} else {
			// In landscape the board axes are swapped, so the type-specific shifts swap too.
			realX += yShift(columnSize,rowSize);
			realY += xShift(columnSize,rowSize);
		}
	}
	/**
	 * Example: boardWidth 300 over 3 columns gives columnSize 100. In portrait, x = 2 yields realX
	 * = boardXOffset + 200.
	 */
	private void calcSourcePaintPosition(int column_count, int row_count)
	{
		// size and position of the board cell
		columnSize = gc.boardWidth / column_count;
		rowSize = gc.boardHeight / row_count;

		if (gc.portrait_mode) {
			realX = gc.boardXOffset + transformedX() * columnSize;
			realY = gc.boardYOffset + transformedY() * rowSize;
		} else {
			realX = gc.boardXOffset + transformedY() * rowSize;
			realY = gc.boardYOffset + transformedX() * columnSize;
		}

		// drawing relative to the board origin
		if (!clearOnDraw) {
			realX -= gc.boardXOffset;
			realY -= gc.boardYOffset;
		}
	}
	public boolean specialDraw()
	{
		return false;
	}

	private void calcTransformedPaintPosition()
	{
		// Offsets by a third of the bitmap, then centres its middle two thirds in the cell. With a
		// 150 px bitmap in a 100 px cell, realX moves left 50 and the centring term is 0.
		if (!specialDraw()) {
			// center the triangle bitmap inside the cell
			realX -= gc.boardTriangleBitmap[0].getWidth() / 3;
			realY -= gc.boardTriangleBitmap[0].getHeight() / 3;

			realX += (columnSize - gc.boardTriangleBitmap[0].getWidth() * 2 / 3) / 2;
			realY += (rowSize - gc.boardTriangleBitmap[0].getHeight() * 2 / 3) / 2;
		} else {
			realX -= gc.exploXOffset;
			realY -= gc.exploYOffset;
		}
	}

	// draw an empty board position
	public void drawVacant(Canvas canvas, int column_count, int row_count)
	{
		// With clearOnDraw false, an empty tile draws nothing.
		if (clearOnDraw) {
			// get canvas source position for jobs where necessary
			calcSourcePaintPosition(column_count,row_count);

			if (clearOnDraw) {
				// clear the cell the board triangle has to be drawn to
				gc.clear(canvas, columnSize, rowSize, realX,realY);
			}
			// shift the position to the correct drawing tile position
			calcTransformedPaintPosition();

			// draw halo

			canvas.drawBitmap(gc.boardTriangleHalo, realX, realY, gc.shadowPaint);

			// draw vacant triangle
			canvas.drawBitmap(gc.boardTriangleBitmap[0], realX + gc.small_padding,
					realY + gc.small_padding, gc.shadowPaint);
		}
	}
	/**
	 * Any color other than COLOR_JOKER must be a valid index into gc.colorFilter.
	 */
	public void setColorFilter(long timeDelta) {
		// a joker is drawn without a color filter
		if (color == GameConstants.COLOR_JOKER)
			gc.trianglePaint.setColorFilter(null);
		else {
			gc.trianglePaint.setColorFilter(gc.colorFilter[color]);
		}

		gc.pebblePaint.setColorFilter(null);
	}

	public abstract void clear();

	/**
	 * A highlighted tile is redrawn every frame, not only after a change.
	 */
	public boolean needsRepaint() {
		return (needsRepaint || isHighlighted);
	}
	public Bitmap getBitmap()
	{
		if (color == 100)
			return(gc.boardTriangleBitmap[1]);
		return (gc.boardTriangleBitmap[0]);
	}

	public boolean draw(Canvas canvas, int column_count, int row_count, boolean force,
							 long timeDelta)
	{
		boolean draws = false;

		// Only when specialDraw() is true is the tile drawn every frame regardless of flags.
		if (!force && !needsRepaint() && !specialDraw())
			return (false);

		// reset the repaint flag
		needsRepaint = false;

		boolean vacant_Triangle = (color == GameConstants.COLOR_EMPTY);

		if (vacant_Triangle && !specialDraw()) {
			drawVacant(canvas, column_count, row_count);
		} else {
			// get canvas source position for jobs where necessary
			calcSourcePaintPosition(column_count,row_count);

			if (clearOnDraw) {
				// clear the cell the triangle has to be drawn to
				gc.clear(canvas, columnSize, rowSize, realX, realY);
			}
			// shift the position to the correct drawing tile position
			calcTransformedPaintPosition();

			if (!specialDraw()) {
				// additional shift specific to the triangle type
				calcShiftPosition();

				setColorFilter(timeDelta);

				// draw triangle in vacant state
				canvas.drawBitmap(gc.boardTriangleBitmap[0], realX + gc.small_padding,
						realY + gc.small_padding, gc.shadowPaint);
			}

			// draw the triangle piece itself
			canvas.drawBitmap(getBitmap(),
					realX, realY,
					gc.trianglePaint);

			// draw halo if triangle is selected
			if (!specialDraw()) {
				if (isHighlighted) {
					gc.highlightPaint.setAlpha(gc.highlightFactor);

					// highlight selected triangle
					canvas.drawBitmap(gc.boardTriangleHalo, realX, realY, gc.highlightPaint);
				}
				// draw pebbles
				if (pebbles != GameConstants.PEBBLES_NONE) {
					if (pebbles == GameConstants.PEBBLES_ONE_WHITE) {
						canvas.drawBitmap(gc.boardWhitePebble[0], realX, realY,
								gc.pebblePaint);
					} else if (pebbles == GameConstants.PEBBLES_TWO_WHITE) {
						canvas.drawBitmap(gc.boardWhitePebble[1], realX, realY,
								gc.pebblePaint);
					} else if (pebbles == GameConstants.PEBBLES_THREE_WHITE) {
						canvas.drawBitmap(gc.boardWhitePebble[2], realX, realY,
								gc.pebblePaint);
					}
				}
			}
		}
		draws = true;
		return (draws);
	}
}
