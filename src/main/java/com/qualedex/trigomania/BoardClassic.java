/*
 * Implements the classic board. It holds a grid of BoardTriangleClassic tiles, lets a tap select
 * one tile, and removes tiles. Removed tiles are refilled either at once or, when the board is
 * left empty, one tile at a time over later update calls. It also plays a single red flash over
 * the board and then keeps a dim overlay on it. Its extra state is saved both as a fixed-width
 * string placed after the base Board string and as Bundle entries. Callers drive the timing:
 * handleUpdates advances the fill and drawHighlight advances the flash, each with the milliseconds
 * elapsed since the last frame.
 */
package com.qualedex.trigomania;

import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

public class BoardClassic extends Board {

	// board data - outer loop columns/inner loop rows
	public boolean autoRefill; // refill removed tiles immediately

	// highlighting, progressive fill and tutorial hints
	private boolean boardHighlight; // true during highlight phase
	private boolean wasHighlighted;
	/**
	 * True while xFieldHighlight/yFieldHighlight name a selected tile; every use of those
	 * coordinates is guarded by this flag.
	 */
	private boolean highlightValid;

	public boolean inProgressiveFill;
	private long progressiveElapsed;
	private final int BOARD_HIGHLIGHT_MILLISECONDS = 300;
	private final int BOARD_HIGHLIGHT_ALPHA = 200;

	private int highlightCounter;
	private int highlightDirection;

	public int xFieldHighlight; // x selected board triangle coordinate
	public int yFieldHighlight;

	BoardClassic(GraphicsConstants gc, SoundConstants sc) {
		super(gc, sc);

		autoRefill = false;

		// The array is allocated at maximum size; columns and rows from Board limit which part of
		// it is played and drawn.
		field = new BoardTriangleClassic[GameConstants.MAX_BOARD_COLUMNS][GameConstants.MAX_BOARD_ROWS];
		init();
	}
	@Override
	public int stringLength() {
		// 5 booleans, 4 ints and one long
		return (super.stringLength() + 5 + 20 + 15);
	}
	/**
	 * Field order here must match the offsets in fromString: five one-character booleans, then
	 * four ints, then the long.
	 */
	public String toString() {
		String text = "";
		text += super.toString();
		// Game data
		text += GameConstants.booleanToString(boardHighlight);
		text += GameConstants.booleanToString(wasHighlighted);
		text += GameConstants.booleanToString(highlightValid);
		text += GameConstants.booleanToString(inProgressiveFill);
		text += GameConstants.booleanToString(autoRefill);
		text += GameConstants.intToString(highlightCounter);
		text += GameConstants.intToString(highlightDirection);
		text += GameConstants.intToString(xFieldHighlight);
		text += GameConstants.intToString(yFieldHighlight);
		text += GameConstants.longToString(progressiveElapsed);

		return (text);
	}
	public Bundle saveState() {
		Bundle state = super.saveState();
		state.putBoolean("boardHighlight",boardHighlight);
		state.putBoolean("wasHighlighted",wasHighlighted);
		state.putBoolean("highlightValid",highlightValid);
		state.putBoolean("inProgressiveFill",inProgressiveFill);
		state.putBoolean("autoRefill",autoRefill);
		state.putInt("highlightCounter",highlightCounter);
		state.putInt("highlightDirection",highlightDirection);
		state.putInt("xFieldHighlight",xFieldHighlight);
		state.putInt("yFieldHighlight",yFieldHighlight);
		state.putLong("progressiveElapsed",progressiveElapsed);
		return(state);
	}

	public boolean fromString(String text) {
		if (text.length() != stringLength())
			return (false);

		// The base part is parsed from the prefix; its return value is ignored because the total
		// length was already checked.
		super.fromString(text.substring(0,super.stringLength()));

		int pos = super.stringLength();

		boardHighlight = GameConstants.stringToBoolean(text,pos + 0 + 0 + 0,false);
		wasHighlighted = GameConstants.stringToBoolean(text,pos + 1 + 0 + 0,false);
		highlightValid = GameConstants.stringToBoolean(text,pos + 2 + 0 + 0,false);
		inProgressiveFill = GameConstants.stringToBoolean(text,pos + 3 + 0 + 0,false);
		autoRefill = GameConstants.stringToBoolean(text,pos + 4 + 0 + 0,false);
		highlightCounter = GameConstants.stringToInt(text,pos + 5 + 0 + 0,0);
		// Each int takes 5 characters, so the ints start at offsets 5, 10, 15 and 20 after the
		// base part, and the long starts at offset 25.
		highlightDirection = GameConstants.stringToInt(text,pos + 5 + 5 + 0,0);
		xFieldHighlight = GameConstants.stringToInt(text,pos + 5 + 10 + 0,0);
		yFieldHighlight = GameConstants.stringToInt(text,pos + 5 + 15 + 0,0);
		progressiveElapsed = GameConstants.stringToLong(text,pos + 5 + 20 + 0,0L);

		return (true);
	}

	public void restoreState(Bundle state) {
		super.restoreState(state);

		boardHighlight = state.getBoolean("boardHighlight",false);
		wasHighlighted = state.getBoolean("wasHighlighted",false);
		highlightValid = state.getBoolean("highlightValid",false);
		inProgressiveFill = state.getBoolean("inProgressiveFill",false);
		autoRefill = state.getBoolean("autoRefill",false);
		highlightCounter = state.getInt("highlightCounter");
		highlightDirection = state.getInt("highlightDirection");
		xFieldHighlight = state.getInt("xFieldHighlight",0);
		yFieldHighlight = state.getInt("yFieldHighlight",0);
		progressiveElapsed = state.getLong("progressiveElapsed",0);
	}

	public void triggerBoardHighlight() {
		// The flash runs only once; a new flash can start only after wasHighlighted is reset by
		// triggerProgressiveFill or clear.
		if (!boardHighlight && !wasHighlighted && !inProgressiveFill) {
			boardHighlight = true;
			highlightCounter = 0;
			highlightDirection = 1;

			// Tutorial Hint One: Highlighting
			if (gc.story.tutorialOn && !gc.story.tutorialShown[Story.TUTORIAL_NO_MORE_BOARD_TILES]) {
				gc.story.tutorialShown[Story.TUTORIAL_NO_MORE_BOARD_TILES] = true;
				gc.story.displayText = 100;
			}
			sc.playSound[sc.CONFLICT_SOUND] = true;
		}
	}

	public void drawHighlight(Canvas canvas, long timeDelta) {
		if (boardHighlight) {
			// The counter climbs by the elapsed time until it reaches 300, then falls back. Once
			// it drops below 0 the flash ends and the overlay stays.
			highlightCounter += highlightDirection * timeDelta;
			int max = BOARD_HIGHLIGHT_MILLISECONDS;

			if (highlightCounter > max) {
				highlightCounter = max;
				highlightDirection = -1;
			} else if (highlightCounter < 0) {
				highlightCounter = 0;
				boardHighlight = false;
				wasHighlighted = true;
			}
			// The alpha follows the counter linearly, for example a counter of 150 gives
			// round(150*200/300) = 100.
			int inter = Math.round((highlightCounter * (float) BOARD_HIGHLIGHT_ALPHA) / max);
			gc.redHighlightPaint.setAlpha(inter);
			canvas.drawRect(gc.boardXOffset, gc.boardYOffset,
					gc.boardXOffset + gc.boardWidth,gc.boardYOffset + gc.boardHeight,
					gc.redHighlightPaint);
		} else if (wasHighlighted)
			canvas.drawRect(gc.boardXOffset, gc.boardYOffset, gc.boardXOffset + gc.boardWidth,
					gc.boardYOffset + gc.boardHeight,gc.overlayPaint);
	}

	public boolean highlightValid() {
		// A stored selection counts only if its tile still has a color, so a removed tile is no
		// longer treated as selected.
		return (highlightValid && field(xFieldHighlight, yFieldHighlight).color != GameConstants.COLOR_EMPTY);
	}
	public void removeTile(int xSel, int ySel) {
		// With autoRefill the tile gets a new random color at once and the empty-board check is
		// skipped.
		if(autoRefill)
			field(xSel, ySel).randomFill();
		else {
			field(xSel, ySel).remove();
			boolean boardEmpty = true;

			// Scans the whole allocated array; a single tile with a color keeps boardEmpty false.
			for (int i = 0; i < GameConstants.MAX_BOARD_COLUMNS; ++i)
				for (int j = 0; j < GameConstants.MAX_BOARD_ROWS; ++j) {
					boardEmpty = boardEmpty &&
							(field[i][j].color == GameConstants.COLOR_EMPTY);
				}
			if (boardEmpty) {
				triggerProgressiveFill();
			}
		}
	}
	public void downlightTile() {
		if (highlightValid)
			field(xFieldHighlight, yFieldHighlight).downlight();
		highlightValid = false;
	}

	public boolean handleUpdates(long timeDelta) {
		if (inProgressiveFill)
			return progressiveFill(timeDelta);
		return false;
	}

	public void triggerProgressiveFill() {
		if (GameConstants.SHOW_LOG) Log.i("Trigo","BoardClassic: triggerProgressiveFill");
		inProgressiveFill = true;
		progressiveElapsed = 0;
		// Clearing wasHighlighted removes the overlay and allows a later flash.
		wasHighlighted = false;
	}

	private boolean progressiveFill(long timeDelta) {	
		for (int i = 0; i < columns; i++) {
			for (int j = 0; j < rows; j++) {
				// row by row, one tile every 50 ms
				if ((i + j * columns) * 50
						>= progressiveElapsed
						&& (i + j * columns) * 50
								< progressiveElapsed + timeDelta)
					field(i, j).randomFill();
			}
		}
		progressiveElapsed += timeDelta;
		// With 8x6 tiles the fill ends on the first frame after 2400 ms.
		if (progressiveElapsed > rows * columns
				* 50) {
			inProgressiveFill = false;
			return true;
		}
		return false;
	}

	public void initialFill() {
		for (int i = 0; i < columns; i++) {
			for (int j = 0; j < rows; j++) {
				field(i, j).randomFill();
			}
		}
	}
	private void init() {
		inProgressiveFill = false;
		progressiveElapsed = 0;

		for (int i = 0; i < GameConstants.MAX_BOARD_COLUMNS; ++i)
			for (int j = 0; j < GameConstants.MAX_BOARD_ROWS; ++j)
				field[i][j] = new BoardTriangleClassic(i, j, gc, this);
	}
	public void clear() {
		super.clear();
		xFieldHighlight = 0;
		yFieldHighlight = 0;
		highlightValid = false;
		wasHighlighted = false;
		boardHighlight = false;
		inProgressiveFill = false;
		progressiveElapsed = 0;
	}

	@Override
	public void setDimensions(int columns, int rows) {
		// board is rotated: swap the highlighted coordinates
		if ((this.columns == rows) && (this.rows == columns)) {
			int tmp = xFieldHighlight;
			xFieldHighlight = yFieldHighlight;
			yFieldHighlight = tmp;
			if (GameConstants.SHOW_LOG) Log.i("TRIGO","Set Board Dimensions - Swap xFieldHighlight/yFieldHighlight");
		}
		super.setDimensions(columns, rows);
	}
	public boolean onTouchEvent(MotionEvent e) {

		float xReal = e.getX();
		float yReal = e.getY();

		float xShifted = xReal - gc.boardXOffset;
		float yShifted = yReal - gc.boardYOffset;

		// row and column size projected on the mobile phone display
		int colProjected = gc.boardWidth / columns;
		int rowProjected = gc.boardHeight / rows;

		// clicked
		int colClick = (int) Math.floor(xShifted / colProjected);
		int rowClick = (int) Math.floor(yShifted / rowProjected);

		// old triangle in focus in touch event ?
		if (highlightValid && (colClick == xFieldHighlight)
				&& (rowClick == yFieldHighlight)) {
			field(xFieldHighlight, yFieldHighlight).downlight();
			highlightValid = false;
			return true;
		}
		// otherwise click on another field in focus
		if (highlightValid)
			field(xFieldHighlight, yFieldHighlight).downlight();
		field(colClick, rowClick).highlight();
		xFieldHighlight = colClick;
		yFieldHighlight = rowClick;
		highlightValid = true;
		return true;

	}

}
