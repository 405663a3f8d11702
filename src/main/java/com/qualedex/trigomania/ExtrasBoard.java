/*
 * Keeps the row of extra power-up tiles shown beside the game board and turns touches on them into
 * game actions. The constructor builds one ExtrasElement per column in row 0. initialFill chooses
 * which extras sit in the first two columns. Touches, multiplier changes and delay timers act on
 * those elements and call back into GameMechanics through handleExtra or undo. The remembered
 * highlight lets the next touch or downlightTile dim the tile lit by the previous touch.
 */
package com.qualedex.trigomania;

import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import java.util.Date;
import java.util.Random;

public class ExtrasBoard {
	
	/**
	 * Indexed [column][row]; init fills only row 0, which is the only row the save, restore and
	 * clear methods touch.
	 */
	public ExtrasElement[][] field;
	/**
	 * Drawing bounds set by setDimensions; init resets them to zero, so nothing is drawn until
	 * setDimensions runs.
	 */
	public int columns, rows;
	public boolean highlightValid;
	public int xFieldHighlight, yFieldHighlight;
	public GraphicsConstants gc = null;
	private GameMechanics game = null;
	private Random random;
	/**
	 * Holds the last result of handleUpdates.
	 */
	boolean updateOk = false;
	
	ExtrasBoard(GraphicsConstants gc, GameMechanics game) {
		this.gc = gc;
		this.game = game;
		field = new ExtrasElement[GameConstants.MAX_EXTRAS_COLUMNS][GameConstants.MAX_EXTRAS_ROWS];
		
		// seed the pseudo random generator with the current time
		long time = (new Date()).getTime();
		random = new Random();
		random.setSeed(time);
		
		// Must run before saveState, restoreState or clear, since those call methods on the row-0
		// elements it creates.
		init();
	}
	
	public Bundle saveState() {
		Bundle b = new Bundle();
		b.putInt("columns", columns);
		b.putInt("rows", rows);
		b.putInt("xFieldHighlight", xFieldHighlight);
		b.putInt("yFieldHighlight", yFieldHighlight);
		b.putBoolean("highlightValid", highlightValid);
		// Each element is nested under a key built from its column and row, for example "EE1-0"
		// for column 1.
		for(int i = 0; i < GameConstants.MAX_EXTRAS_COLUMNS; i++)
				b.putBundle("EE"+String.valueOf(i)+"-"+String.valueOf(0), field[i][0].saveState());
		return b;
	}
	
	/**
	 * Expects a Bundle written by saveState; missing scalar keys fall back to zero or false.
	 */
	public void restoreState(Bundle b) {
		columns = b.getInt("columns", 0);
		rows = b.getInt("rows", 0);
		xFieldHighlight = b.getInt("xFieldHighlight", 0);
		yFieldHighlight = b.getInt("yFieldHighlight", 0);
		highlightValid = b.getBoolean("highlightValid", false);
		for(int i = 0; i < GameConstants.MAX_EXTRAS_COLUMNS; i++)
			field[i][0].restoreState(b.getBundle("EE"+String.valueOf(i)+"-"+String.valueOf(0)));
	}
	
	public void fillTile(int x, int y, int type) {
		field[x][y].set(type);
	}
	
	/**
	 * Always leaves highlightValid false, even when nothing was lit.
	 */
	public void downlightTile() {
		if (highlightValid) {
			field[xFieldHighlight][yFieldHighlight].downlight();
		}
		highlightValid = false;
	}
	
	/**
	 * Returns -1 when no tile is highlighted.
	 */
	public int getHighlightedTile() {
		int type = -1;
		if (highlightValid)
			type = field[xFieldHighlight][yFieldHighlight].type;
		return type;
	}
	
	/**
	 * Acts on the first column holding the type whose push() returns true, so at most one extra is
	 * used per call.
	 */
	public boolean triggerExtrasType(int type) {
		boolean successful = false;
		for (int x = 0; x < GameConstants.MAX_EXTRAS_COLUMNS; x++) {
			if ((field[x][0].type == type) && (field[x][0].push())) {
				// action has to be performed
				game.handleExtra(type);
				successful = true;
				break;
			}
		}
		return successful;
	}
	
	public boolean hasExtrasType(int type) {
		boolean available = false;
		for (int x = 0; x < GameConstants.MAX_EXTRAS_COLUMNS; x++) {
			// A matching type only counts while its multiplyer is above zero.
			if (field[x][0].type == type && field[x][0].multiplyer > 0) {
				available = true;
				break;
			}
		}
		return available;
	}

	
	public boolean handleUpdates(long currentTime) {
		updateOk = false;
		
		// do update process
		if (field[0][0].handleUpdates(currentTime)) {
			if (field[1][0].handleUpdates(currentTime)) {
				updateOk = true;	
			}
		}
		
		return updateOk;
	}

	public void clearDelay() {
		// -1 is the "no delay running" value that onTouchEvent checks before a delay can start.
		setDelay(-1L);
	}
	
	public void setDelay(long time2go) {
		for (int x = 0; x < GameConstants.MAX_EXTRAS_COLUMNS; x++) {
			if (field[x][0].type == ExtrasElement.TYPE_DELAY) {
				field[x][0].setTime(time2go);
			}
		}
	}
	
	/**
	 * Returns the time of the first delay tile found, or -1 when there is none.
	 */
	public long getDelay() {
		for (int x = 0; x < GameConstants.MAX_EXTRAS_COLUMNS; x++) {
			for (int y = 0; y < GameConstants.MAX_EXTRAS_ROWS; y++) {
				if (field[x][y].type == ExtrasElement.TYPE_DELAY) {
					return field[x][y].getTime();
				}
			}
		}
		return -1L;
	}
	
	public void initialFill(int maxTriangles, int difficulty) {
		// Both slots are cleared first so no old type or count carries over.
		field[0][0].clear();
		field[1][0].clear();
		// Difficulty 0 adds a time malus to reshuffle and grants no multiplier; 1 and 2 grant one;
		// any other value gets reshuffle and joker with no multiplier.
		if (difficulty == 2) {
			field[0][0].set(ExtrasElement.TYPE_RESHUFFLE);
			field[1][0].set(ExtrasElement.TYPE_JOKER);
			increaseMultiplyer(maxTriangles);
		} else if (difficulty == 0) {
			field[0][0].set(ExtrasElement.TYPE_RESHUFFLE);
			field[0][0].timeMalus = GameConstants.RESHUFFLE_MALUS;
			field[1][0].set(ExtrasElement.TYPE_UNDO);
		} else if (difficulty == 1) {
			field[0][0].set(ExtrasElement.TYPE_DELAY);
			field[1][0].set(ExtrasElement.TYPE_BOMB);
			increaseMultiplyer(maxTriangles);
		} else {
			field[0][0].set(ExtrasElement.TYPE_RESHUFFLE);
			field[1][0].set(ExtrasElement.TYPE_JOKER);
		}

	}

	/**
	 * Only slots that currently hold undo are changed, giving at most one undo each.
	 */
	public void setUndoMultiplyer() {
		if (field[0][0].type == ExtrasElement.TYPE_UNDO) {
			field[0][0].setMultiplyer(1);
		}
		if (field[1][0].type == ExtrasElement.TYPE_UNDO) {
			field[1][0].setMultiplyer(1);
		}
	}
	
	public void clearUndoMultiplyer() {
		if (field[0][0].type == ExtrasElement.TYPE_UNDO) {
			field[0][0].setMultiplyer(0);
		}
		if (field[1][0].type == ExtrasElement.TYPE_UNDO) {
			field[1][0].setMultiplyer(0);
		}
	}
	
	public void increaseMultiplyer(int maxTriangles) {
		field[0][0].increaseMultiplyer(maxTriangles);
		field[1][0].increaseMultiplyer(maxTriangles);
	}
		
	public void clearMultiplyer() {
		field[0][0].multiplyer = 0;
		field[1][0].multiplyer = 0;
	}
		
	private void init() {
		
		for (int x = 0; x < GameConstants.MAX_EXTRAS_COLUMNS; x++) {
			field[x][0] = new ExtrasElement(x, 0, gc);
		}
		
		// reset dimensions
		columns = 0;
		rows = 0;
	}
	
	public void clear() {
		
		for (int x = 0; x < GameConstants.MAX_EXTRAS_COLUMNS; x++) {
			field[x][0].clear();
		}
		
		// reset highlight
		xFieldHighlight = 0;
		yFieldHighlight = 0;
		highlightValid = false;
	}
	
	public void setDimensions(int x, int y) {
		columns = x;
		rows = y;
	} 
	
	public boolean onTouchEvent(MotionEvent event) {

		if (highlightValid) {
			field[xFieldHighlight][yFieldHighlight].downlight();
		}
		
		float x = event.getX();
		float y = event.getY();
		
		// reset negative values
		if (x - gc.extrasXOffset < 0)
			x = 0;
		else 
			x = x - gc.extrasXOffset; // remove offset of extras field
		if (y - gc.extrasYOffset < 0)
			y = 0;
		else
			y = y - gc.extrasYOffset; // remove offset of extras field

		int width = gc.extrasWidth / GameConstants.MAX_EXTRAS_COLUMNS;
		int height = gc.extrasHeight / GameConstants.MAX_EXTRAS_ROWS;
		// Example: with a cell width of 100 and x = 250 after the offset, floor gives column 2.
		// Touches past the right edge are clamped to the last column below.
		int columnTouched = (int) Math.floor(x / width);
		int rowTouched = (int) Math.floor(y / height);
		
		// checking maximum limits
		if (columnTouched >= GameConstants.MAX_EXTRAS_COLUMNS)
			columnTouched = GameConstants.MAX_EXTRAS_COLUMNS - 1;
		if (rowTouched >= GameConstants.MAX_EXTRAS_ROWS)
			rowTouched = GameConstants.MAX_EXTRAS_ROWS - 1;
		
		// check which extra has been touched
		if (GameConstants.SHOW_LOG)  Log.i("Trigo", "ExtrasField Touched " + String.valueOf(columnTouched) + "/" + String.valueOf(rowTouched) + " - Type=" + String.valueOf(field[columnTouched][rowTouched].type));
		// Joker and any other type have no case here, so touching them only moves the highlight.
		switch (field[columnTouched][rowTouched].type) {
		case ExtrasElement.TYPE_BOMB:
			if (field[columnTouched][rowTouched].push()) {
				game.handleExtra(ExtrasElement.TYPE_BOMB);
			}
			break;
		case ExtrasElement.TYPE_UNDO:
			if (field[columnTouched][rowTouched].push()) {
				game.undo();
			}
			break;
		case ExtrasElement.TYPE_DELAY:
			// delay can only be started when no delay is running
			if (
					(field[columnTouched][rowTouched].getTime() == -1L)
					&& 
					(field[columnTouched][rowTouched].push())
					) {
				game.handleExtra(ExtrasElement.TYPE_DELAY);
			}
			break;
		case ExtrasElement.TYPE_RESHUFFLE:
			if (field[columnTouched][rowTouched].push()) {
				game.handleExtra(ExtrasElement.TYPE_RESHUFFLE);
			}
			break;
		}
		
		// The touched tile is highlighted even if no action ran, replacing the highlight dimmed at
		// the top of the method.
		field[columnTouched][rowTouched].highlight();
		xFieldHighlight = columnTouched;
		yFieldHighlight = rowTouched;
		highlightValid = true;
			
		return true; // processed touch event
	}

	/**
	 * Covers only the columns and rows set by setDimensions.
	 */
	public void drawEmpty(Canvas canvas) {
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				field[x][y].emptyDraw(canvas);
			}
		}
	}
	
	/**
	 * Returns true if any element's draw asks for more frames, for example while an animation is
	 * still running.
	 */
	public boolean draw(Canvas canvas, boolean gettingDark, long animationPhase) {
		boolean continueDrawing = false;
		
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				if (field[x][y].draw(canvas, gettingDark, animationPhase)) {
					continueDrawing = true;
				}
			}
		}
		
		return(continueDrawing);
	}
				
}
