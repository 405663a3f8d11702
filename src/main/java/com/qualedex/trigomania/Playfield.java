/*
 * Holds a grid of square cells, each split into four triangles (left, right, up, down), and the
 * rules for placing tiles of a color and pebble count on them. A tile fits when every filled
 * neighbour shares its color or pebble count, or either one is a joker. canBeFilled and
 * markSolvable flag empty spots that no tile could ever fill, and isSolvable and hasFillableFields
 * later read those stored flags. The constructor allocates every Triangle up to the maximum size,
 * and setDimensions then picks the active columns and rows that game logic and drawing scan. A
 * touch is mapped to a cell and triangle, and one highlighted tile position is tracked and saved
 * with the board in a Bundle.
 */
package com.qualedex.trigomania;

import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import java.util.Date;
import java.util.Random;

public abstract class Playfield {
	// reusable objects
	Coordinates			cBFneighbour1, cBFneighbour2, cBFneighbour3;
	/**
	 * Reused by markSolvable for every spot it checks, so the scan allocates nothing per triangle.
	 */
	Coordinates			mSCoordinates;
	
	/**
	 * Active size set by setDimensions; it must not exceed MAX_COLUMNS or MAX_ROWS, because the
	 * loops over the active area index field with it directly.
	 */
	public int			columns;
	public int			rows;
	
	/**
	 * Position of the highlighted triangle; it only counts while highlightValid is true, since
	 * highlightTile stores it even for an empty spot.
	 */
	private int			xFieldHighlight;
	private int			yFieldHighlight;
	private int			cornerHighlight;
	private int			previousXDir;
	private int			previousYDir;
	
	/**
	 * Set by highlightTile only when the triangle at the stored position was filled; cleared by
	 * downlightTile and clear.
	 */
	private boolean		highlightValid = false;
	/**
	 * Playfield-wide highlight flag, separate from the single highlighted tile; saveState does not
	 * store it.
	 */
	private boolean		isHighlighted = false;
	
	/**
	 * Indexed [x][y][corner]; init fills the whole maximum-sized array, so saving, restoring,
	 * counting and clearing can walk all of it, while game rules and drawing only walk the active
	 * columns × rows.
	 */
	public Triangle[][][]	field = new Triangle[GameConstants.MAX_COLUMNS][GameConstants.MAX_ROWS][4];
	
	/**
	 * Scratch values written by numberOfTiles and the three-argument randomFill.
	 */
	int					tileCount, rfcolor, rfpebbles;
	
	public Random		random;
	
	public GraphicsConstants	gc;
	
	/**
	 * Seeds the generator with the current time in milliseconds, then has init create every
	 * Triangle before any other method can touch field.
	 */
	Playfield(GraphicsConstants graphicsConstants) {
		gc = graphicsConstants;
		long date = new Date().getTime();
		random = new Random();
		random.setSeed(date);
		init();
	}
	
	/**
	 * Stores each triangle's own Bundle under a key built from its indices, e.g. "PT3-1-2" for x
	 * 3, y 1, corner 2, covering the whole maximum-sized grid and not just the active area.
	 */
	public Bundle saveState() {
		Bundle map = new Bundle();
		
		map.putInt("columns", columns);
		map.putInt("rows", rows);
		
		map.putInt("xFieldHighlight", xFieldHighlight);
		map.putInt("yFieldHighlight", yFieldHighlight);
		map.putInt("cornerHighlight", cornerHighlight);
		map.putInt("previousXDir", previousXDir);
		map.putInt("previousYDir", previousYDir);
		map.putBoolean("highlightValid", highlightValid);
		
		for (int x = 0; x < GameConstants.MAX_COLUMNS; x++) {
			for (int y = 0; y < GameConstants.MAX_ROWS; y++) {
				for (int corner = 0; corner < 4; corner++) {
					map.putBundle("PT" + String.valueOf(x) + 
									"-" + 
									String.valueOf(y) + 
									"-" + 
									String.valueOf(corner), field[x][y][corner].saveState());
				}
			}
		}
	   
	    return map;
	}
	
	/**
	 * Expects every Triangle to exist already (the constructor sees to that) and reads the same
	 * "PTx-y-corner" keys saveState wrote; missing ints fall back to 0 and a missing
	 * highlightValid to false.
	 */
	public void restoreState(Bundle map) {
		columns = map.getInt("columns", 0);
		rows = map.getInt("rows", 0);
		
		xFieldHighlight = map.getInt("xFieldHighlight", 0);
		yFieldHighlight = map.getInt("yFieldHighlight", 0);
		cornerHighlight = map.getInt("cornerHighlight", 0);
		previousXDir = map.getInt("previousXDir", 0);
		previousYDir = map.getInt("previousYDir", 0);
		highlightValid = map.getBoolean("highlightValid", false);
		
		for (int x = 0; x < GameConstants.MAX_COLUMNS; x++) {
			for (int y = 0; y < GameConstants.MAX_ROWS; y++) {
				for (int corner = 0; corner < 4; corner++) {
					field[x][y][corner].restoreState(map.getBundle("PT" + String.valueOf(x) + 
																"-" + 
																String.valueOf(y) + 
																"-" + 
																String.valueOf(corner)));
				}
			}
		}
	}
	
	/**
	 * Counts filled triangles over the whole maximum-sized array, not just the active area, and
	 * leaves the result in tileCount too.
	 */
	public int numberOfTiles() {
		tileCount = 0;
		for (int x = 0; x < GameConstants.MAX_COLUMNS; x++) {
			for (int y = 0; y < GameConstants.MAX_ROWS; y++) {
				for (int corner = 0; corner < 4; corner++) {
					if (field[x][y][corner].isFilled()) {
						tileCount++;
					}
				}
			}
		}
		
		return tileCount;
	}
	
	/**
	 * Scans every triangle without stopping early; one filled triangle anywhere makes the result
	 * false.
	 */
	public boolean isEmpty() {
		boolean empty = true;
		
		for (int x = 0; x < GameConstants.MAX_COLUMNS; x++) {
			for (int y = 0; y < GameConstants.MAX_ROWS; y++) {
				for (int corner = 0; corner < 4; corner++) {
					if (field[x][y][corner].isFilled()) {
						empty = false;
					}
				}
			}
		}
		
		return empty;
	}
	
	public void downlightTile() {
		if (highlightValid) {
			field[xFieldHighlight][yFieldHighlight][cornerHighlight].downlight();
			highlightValid = false;
		}
	}
	
	/**
	 * Re-checks isFilled, so a highlight whose triangle has since become empty reports no tile.
	 */
	public boolean hasHighlightedTile() {
		boolean tile = false;
		
		if (highlightValid) {
			tile = field[xFieldHighlight][yFieldHighlight][cornerHighlight].isFilled();
		}
		
		return tile;
	}
	
	public void highlight() {
		isHighlighted = true;
	}
	
	public void downlight() {
		isHighlighted = false;
	}
	
	public boolean isHighlighted() {
		return isHighlighted;
	}
	
	/**
	 * Matches only while highlightValid is true, so a stored position left over from an empty spot
	 * never counts.
	 */
	public boolean tileIsHighlighted(Coordinates coordinates) {
		boolean isHighlighted = false;
		
		if (highlightValid) {
			if ((coordinates.x == xFieldHighlight) && (coordinates.y == yFieldHighlight) &&
					(coordinates.corner == cornerHighlight)) {
				isHighlighted = true;
			}
		}
		
		return isHighlighted;
	}

	/**
	 * Removes the old highlight first, so at most one triangle carries it; if the new spot is
	 * empty the position is still stored but highlightValid stays false.
	 */
	public void highlightTile(int x, int y, int corner) {
		this.downlightTile();
		
		xFieldHighlight = x;
		yFieldHighlight = y;
		cornerHighlight = corner;
		if (field[xFieldHighlight][yFieldHighlight][cornerHighlight].isFilled()) {
			field[xFieldHighlight][yFieldHighlight][cornerHighlight].highlight();
			highlightValid = true;
		}
       
	}

	
	public void placeTriangle(int color, int pebbles, Coordinates coordinates) {
		field[coordinates.x][coordinates.y][coordinates.corner].set(color, pebbles);
	}
	
	/**
	 * Returns false only for an invalid or occupied spot, or for an empty spot whose three
	 * neighbours are all filled with tiles no single tile could match; fewer than three filled
	 * neighbours always leaves the spot fillable.
	 */
	public boolean canBeFilled(Coordinates coordinates) {
		boolean notSolvable;
		
		if (!field[coordinates.x][coordinates.y][coordinates.corner].isValid) {
			return false;
		} else if (field[coordinates.x][coordinates.y][coordinates.corner].color != GameConstants.COLOR_EMPTY) {
			return false;
		}

		notSolvable = false;
	
		// Neighbour holders are created once and reused; clearing them each call ensures a
		// neighbour counts only if it was set during this call.
		if (cBFneighbour1 == null) { cBFneighbour1 = new Coordinates(); }
		if (cBFneighbour2 == null) { cBFneighbour2 = new Coordinates(); }
		if (cBFneighbour3 == null) { cBFneighbour3 = new Coordinates(); }

		cBFneighbour1.clear();
		cBFneighbour2.clear();
		cBFneighbour3.clear();
	  
		// C Y C L E   A N D   I D E T I F Y   A L L   N E I G H B O U R S
	
		if (coordinates.corner == GameConstants.CORNER_LEFT) {
			if (coordinates.x > 0) {
				if (field[coordinates.x-1][coordinates.y][GameConstants.CORNER_RIGHT].isFilled()) {
					cBFneighbour1.set(coordinates.x-1, coordinates.y, GameConstants.CORNER_RIGHT);
				}
			}
			if (field[coordinates.x][coordinates.y][GameConstants.CORNER_UP].isFilled()) {
				cBFneighbour2.set(coordinates.x, coordinates.y, GameConstants.CORNER_UP);
		  	}
			if (field[coordinates.x][coordinates.y][GameConstants.CORNER_DOWN].isFilled()) {
				cBFneighbour3.set(coordinates.x, coordinates.y, GameConstants.CORNER_DOWN);
		  	}
		} else if (coordinates.corner == GameConstants.CORNER_RIGHT) {
			if (coordinates.x < (columns - 1)) {
				if (field[coordinates.x+1][coordinates.y][GameConstants.CORNER_LEFT].isFilled()) {
					cBFneighbour1.set(coordinates.x+1, coordinates.y, GameConstants.CORNER_LEFT);
				}
			}
			if (field[coordinates.x][coordinates.y][GameConstants.CORNER_UP].isFilled()) {
				cBFneighbour2.set(coordinates.x, coordinates.y, GameConstants.CORNER_UP);
			}
			if (field[coordinates.x][coordinates.y][GameConstants.CORNER_DOWN].isFilled()) {
				cBFneighbour3.set(coordinates.x, coordinates.y, GameConstants.CORNER_DOWN);
			}
		} else if (coordinates.corner == GameConstants.CORNER_UP) {
			if (field[coordinates.x][coordinates.y][GameConstants.CORNER_RIGHT].isFilled()) {
				cBFneighbour1.set(coordinates.x, coordinates.y, GameConstants.CORNER_RIGHT);
			}
			if (field[coordinates.x][coordinates.y][GameConstants.CORNER_LEFT].isFilled()) {
				cBFneighbour2.set(coordinates.x, coordinates.y, GameConstants.CORNER_LEFT);
			}
			if (coordinates.y > 0) {
				if (field[coordinates.x][coordinates.y-1][GameConstants.CORNER_DOWN].isFilled()) {
					cBFneighbour3.set(coordinates.x, coordinates.y-1, GameConstants.CORNER_DOWN);
				}
			}
		} else if (coordinates.corner == GameConstants.CORNER_DOWN) {
			if (field[coordinates.x][coordinates.y][GameConstants.CORNER_RIGHT].isFilled()) {
				cBFneighbour1.set(coordinates.x, coordinates.y, GameConstants.CORNER_RIGHT);
			}
			if (field[coordinates.x][coordinates.y][GameConstants.CORNER_LEFT].isFilled()) {
				cBFneighbour2.set(coordinates.x, coordinates.y, GameConstants.CORNER_LEFT);
			}
			if (coordinates.y < (rows - 1)) {
				if (field[coordinates.x][coordinates.y+1][GameConstants.CORNER_UP].isFilled()) {
					cBFneighbour3.set(coordinates.x, coordinates.y+1, GameConstants.CORNER_UP);
				}
			}
		}
	  
		if (cBFneighbour1.isValid() 
				&& cBFneighbour2.isValid() 
				&& cBFneighbour3.isValid()) {
			// All three neighbours are filled
	  
			int cBFColor1  = field[cBFneighbour1.x][cBFneighbour1.y][cBFneighbour1.corner].color;
			int cBFColor2  = field[cBFneighbour2.x][cBFneighbour2.y][cBFneighbour2.corner].color;
			int cBFColor3  = field[cBFneighbour3.x][cBFneighbour3.y][cBFneighbour3.corner].color;
	  
			// With three distinct colors and three distinct pebble counts, a tile can match at
			// most one neighbour by color and one by pebbles, so the third never matches. A
			// joker neighbour fits anything, so it keeps the spot fillable.
			if ((cBFColor1 != GameConstants.COLOR_JOKER) 
					&& (cBFColor2 != GameConstants.COLOR_JOKER) 
					&& (cBFColor3 != GameConstants.COLOR_JOKER) 
					&& (cBFColor1 != cBFColor2) 
					&& (cBFColor1 != cBFColor3) 
					&& (cBFColor2 != cBFColor3)) {
				//And color pattern does not fit (all colors are different)
		  
				int cBFPattern1 = field[cBFneighbour1.x][cBFneighbour1.y][cBFneighbour1.corner].pebbles;
				int cBFPattern2 = field[cBFneighbour2.x][cBFneighbour2.y][cBFneighbour2.corner].pebbles;
				int cBFPattern3 = field[cBFneighbour3.x][cBFneighbour3.y][cBFneighbour3.corner].pebbles;
		  
				// Example: neighbour colors 1, 2, 3 with pebbles 0, 1, 2 mark the spot unsolvable;
				// pebbles 0, 1, 1 would not, since a tile with color 1 and pebbles 1 matches all
				// three.
				if ((cBFPattern1 != cBFPattern2) 
						&& (cBFPattern1 != cBFPattern3) 
						&& (cBFPattern2 != cBFPattern3)) {
					notSolvable = true;	
					//And pattern does not fit (all patterns are different)
				}
			}
		}
	  
		return !notSolvable;
	}

	/**
	 * Finds the same up-to-three filled neighbours as canBeFilled, then requires triangleFit
	 * against each; an empty spot with no filled neighbours always fits.
	 */
	public boolean wouldFit(int color, int pebbles, Coordinates coordinates) {
		boolean fit;

		fit = false;
		
		if (!field[coordinates.x][coordinates.y][coordinates.corner].isValid
				|| field[coordinates.x][coordinates.y][coordinates.corner].color != GameConstants.COLOR_EMPTY) {
			if (GameConstants.SHOW_LOG) {
				Log.i("TRIGO", "Can't place tile - field invalid or occupied");
			}
			return false;
		}
	
		Coordinates triangle1 = null;
		Coordinates triangle2 = null;
		Coordinates triangle3 = null;
	
		// C Y C L E   A N D   I D E T I F Y   A L L   N E I G H B O U R S
	
		if (coordinates.corner == GameConstants.CORNER_LEFT) {
			if (coordinates.x > 0) {
				if (field[coordinates.x-1][coordinates.y][GameConstants.CORNER_RIGHT].isFilled()) {
					triangle1 = new Coordinates(coordinates.x-1, coordinates.y, GameConstants.CORNER_RIGHT);
				}
			}
			if (field[coordinates.x][coordinates.y][GameConstants.CORNER_UP].isFilled()) {
				triangle2 = new Coordinates(coordinates.x, coordinates.y, GameConstants.CORNER_UP);
			}
			if (field[coordinates.x][coordinates.y][GameConstants.CORNER_DOWN].isFilled()) {
				triangle3 = new Coordinates(coordinates.x, coordinates.y, GameConstants.CORNER_DOWN);
			}
		} else if (coordinates.corner == GameConstants.CORNER_RIGHT) {
			if (coordinates.x < (columns - 1)) {
				if (field[coordinates.x+1][coordinates.y][GameConstants.CORNER_LEFT].isFilled()) {
					triangle1 = new Coordinates(coordinates.x+1, coordinates.y, GameConstants.CORNER_LEFT);
				}
			}
			if (field[coordinates.x][coordinates.y][GameConstants.CORNER_UP].isFilled()) {
				triangle2 = new Coordinates(coordinates.x, coordinates.y, GameConstants.CORNER_UP);
			}
			if (field[coordinates.x][coordinates.y][GameConstants.CORNER_DOWN].isFilled()) {
				triangle3 = new Coordinates(coordinates.x, coordinates.y, GameConstants.CORNER_DOWN);
			}
		} else if (coordinates.corner == GameConstants.CORNER_UP) {
			if (field[coordinates.x][coordinates.y][GameConstants.CORNER_RIGHT].isFilled()) {
				triangle1 = new Coordinates(coordinates.x, coordinates.y, GameConstants.CORNER_RIGHT);
			}
			if (field[coordinates.x][coordinates.y][GameConstants.CORNER_LEFT].isFilled()) {
				triangle2 = new Coordinates(coordinates.x, coordinates.y, GameConstants.CORNER_LEFT);
			}
			if (coordinates.y > 0) {
				if (field[coordinates.x][coordinates.y-1][GameConstants.CORNER_DOWN].isFilled()) {
					triangle3 = new Coordinates(coordinates.x, coordinates.y-1, GameConstants.CORNER_DOWN);
				}
			}
		} else if (coordinates.corner == GameConstants.CORNER_DOWN) {
			if (field[coordinates.x][coordinates.y][GameConstants.CORNER_RIGHT].isFilled()) {
				triangle1 = new Coordinates(coordinates.x, coordinates.y, GameConstants.CORNER_RIGHT);
			}
			if (field[coordinates.x][coordinates.y][GameConstants.CORNER_LEFT].isFilled()) {
				triangle2 = new Coordinates(coordinates.x, coordinates.y, GameConstants.CORNER_LEFT);
			}
			if (coordinates.y < (rows - 1)) {
				if (field[coordinates.x][coordinates.y+1][GameConstants.CORNER_UP].isFilled()) {
					triangle3 = new Coordinates(coordinates.x, coordinates.y+1, GameConstants.CORNER_UP);
				}
			}
		}
	  
		fit = true;
		// Once a neighbour fails, the later checks are skipped, since fit cannot turn true again.
		if (triangle1 != null) {
			if (!triangleFit(color, pebbles, field[triangle1.x][triangle1.y][triangle1.corner].color, field[triangle1.x][triangle1.y][triangle1.corner].pebbles)) {
				fit = false;
			}
		}
		if (triangle2 != null) {
			if (fit) {
				if (!triangleFit(color, pebbles, field[triangle2.x][triangle2.y][triangle2.corner].color, field[triangle2.x][triangle2.y][triangle2.corner].pebbles)) {
					fit = false;
				}
			}
		}
		if (triangle3 != null) {
			if (fit) {
				if (!triangleFit(color, pebbles, field[triangle3.x][triangle3.y][triangle3.corner].color, field[triangle3.x][triangle3.y][triangle3.corner].pebbles)) {
					fit = false;
				}
			}
		}
	  
		return fit;
	}

	/**
	 * Example: color 1 with 2 pebbles fits color 3 with 2 pebbles on the matching count; color 1
	 * with 0 pebbles against color 2 with 1 pebble fits only if one side is the joker color.
	 */
	public boolean triangleFit(int color1, int pebbles1, int color2, int pebbles2) {
		if (
			(color1 == color2) || 
			(pebbles1 == pebbles2) || 
			(color1 == GameConstants.COLOR_JOKER) || 
			(color2 == GameConstants.COLOR_JOKER)
			) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Empties every triangle in the maximum-sized array and resets the highlight state, but keeps
	 * columns and rows.
	 */
	public void clear() {
		for (int x = 0; x < GameConstants.MAX_COLUMNS; x++) {
			for (int y = 0; y < GameConstants.MAX_ROWS; y++) {
				for (int corner = 0; corner < 4; corner++) {
					field[x][y][corner].clear();     
				}
			}
		}
		
		previousXDir = 0;
		previousYDir = 0;
		xFieldHighlight = 0;
		yFieldHighlight = 0;
		cornerHighlight = 0;
		highlightValid = false;
		isHighlighted = false;
	}

	/**
	 * Creates one Triangle per index in the maximum-sized array, so later code never meets a null
	 * entry; the active size starts at zero until setDimensions.
	 */
	private void init() {
		for (int x = 0; x < GameConstants.MAX_COLUMNS; x++) {
			for (int y = 0; y < GameConstants.MAX_ROWS; y++) {
				for (int corner = 0; corner < 4; corner++) {
					field[x][y][corner] = new Triangle(x, y, corner, gc);
				}
			}
		}
		
		columns = 0;
		rows = 0;
		
		isHighlighted = false;
		highlightValid = false;
	}

	public void setDimensions(int columns2, int rows2) {
		columns = columns2;
		rows = rows2;
	}

	/**
	 * The result means only that the spot was empty: it is true even when the drawn tile did not
	 * fit and nothing was placed.
	 */
	public boolean randomFill(int x, int y, int corner) {
		boolean fieldIsNotFilled = false;
	  
		if (field[x][y][corner].isFilled()) {
			return fieldIsNotFilled;
		}
	  
		// Color is drawn from 1 to MAX_COLOR and pebbles from 0 to MAX_PEBBLE inclusive.
		rfcolor = random.nextInt(GameConstants.MAX_COLOR) + 1;
		rfpebbles = random.nextInt(GameConstants.MAX_PEBBLE + 1);
		  
		if (wouldFit(rfcolor, rfpebbles, new Coordinates(x, y, corner))) {
			field[x][y][corner].set(rfcolor, rfpebbles);
		}
		fieldIsNotFilled = true;

		return fieldIsNotFilled;
	}

	/**
	 * Loops until one tile is placed, so it needs columns and rows above zero (nextInt rejects
	 * zero) and at least one empty valid spot where a drawn tile can fit; otherwise neither loop
	 * ends.
	 */
	public void randomFill() {
		int x = random.nextInt(columns);
		int y = random.nextInt(rows);
		int corner = random.nextInt(4);
		boolean done = false;
	  
		while (!done) {
			while ((field[x][y][corner].isFilled() || !field[x][y][corner].isValid)) {
				x = random.nextInt(columns);
				y = random.nextInt(rows);
				corner = random.nextInt(4);
			}
	  
			int color = random.nextInt(GameConstants.MAX_COLOR) + 1;
			int pebbles = random.nextInt(GameConstants.MAX_PEBBLE + 1);
			if (wouldFit(color, pebbles, new Coordinates(x, y, corner))) {
				field[x][y][corner].set(color, pebbles);
				done = true;
			} else {
				// some spots take no tile at all, so another spot is drawn
				x = random.nextInt(columns);
				y = random.nextInt(rows);
				corner = random.nextInt(4);
			}
		}
	}

	/**
	 * Stops at the first empty spot in the active area where wouldFit accepts the tile; wouldFit
	 * itself rejects invalid spots.
	 */
	public boolean fitsAnywhere(int color, int pebbles) {
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				for (int corner = 0; corner < 4; corner++) {
					if (!field[x][y][corner].isFilled()) {
						if (wouldFit(color, pebbles, new Coordinates(x, y, corner))) {
							return true;
						}
					}
				}
			}
		}
	  
		return false;
	}

	/**
	 * Reads the isSolvable flags markSolvable stored, without recomputing them, so it reflects the
	 * board as of the last markSolvable call.
	 */
	public boolean hasFillableFields() {
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				for (int corner = 0; corner < 4; corner++) {
					if (!field[x][y][corner].isFilled()) {
						if (field[x][y][corner].isSolvable) {
							return true;
						}
					}
				}
			}
		}
	  
		return false;
	}

	/**
	 * Recomputes canBeFilled for each empty valid spot in the active area and stores it in the
	 * triangle; the result turns false when setSolvable reports false for any of them. An
	 * exception is logged and the scan moves on to the next spot.
	 */
	public boolean markSolvable() {
		boolean solvable = true;
	  
		if (mSCoordinates == null) { mSCoordinates = new Coordinates(); }
	  
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				for (int corner = 0; corner < 4; corner++) {
					mSCoordinates.set(x, y, corner);
					if (!field[x][y][corner].isFilled()) {
						if (field[x][y][corner].isValid) {
							try {
								if (!field[x][y][corner].setSolvable(canBeFilled(mSCoordinates))) {
									solvable = false;
								}
							} catch(Exception e) {
								Log.e("Trigo", "Exception in Class Playfield - markSolvable()", e);
							}
						}
					}
				}
			}
		}
	  
		return solvable;
	}

	/**
	 * Like hasFillableFields, this reads stored flags only; call markSolvable after the board
	 * changes or the answer may be stale.
	 */
	public boolean isSolvable() {
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				for (int corner = 0; corner < 4; corner++) {
					if (!field[x][y][corner].isFilled()) {
						if (!field[x][y][corner].isSolvable) {
							return false;
						}
					}
				}
			}
		}
	  
	  
		return true;
	}

	/**
	 * Draws every active triangle's empty state, then a frame around the whole field; it changes
	 * stroke width and alpha on the shared border paint.
	 */
	public void drawEmpty(Canvas canvas) {
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				for (int corner = 0; corner < 4; corner++) {
					field[x][y][corner].drawEmpty(canvas, columns, rows);
				}
			}
		}
	  
		gc.borderPaint.setStrokeWidth(4);
		gc.borderPaint.setAlpha(80);
		canvas.drawRect(gc.realFieldXOffset, gc.realFieldYOffset, gc.realFieldXOffset + gc.fieldWidth, gc.realFieldYOffset + gc.fieldHeight, gc.borderPaint);
	}
    
	/**
	 * Marks triangles next to one whose shadow was just drawn for a repaint without shadow; the
	 * marked triangles lie in the same cell or in the cells at x+1 and/or y+1, and edge checks
	 * keep indices inside the active area.
	 */
	private void repaintTouchedFields(int x, int y, int corner) {
		if (corner == GameConstants.CORNER_UP) {
			field[x][y][GameConstants.CORNER_RIGHT].markForNoShadowRepaint();
			field[x][y][GameConstants.CORNER_DOWN].markForNoShadowRepaint();
			if (x < columns - 1) {
				field[x+1][y][GameConstants.CORNER_UP].markForNoShadowRepaint();
				field[x+1][y][GameConstants.CORNER_LEFT].markForNoShadowRepaint();
			}
		} else if (corner == GameConstants.CORNER_RIGHT) {
			if (x < columns - 1) {
				field[x+1][y][GameConstants.CORNER_LEFT].markForNoShadowRepaint();
				field[x+1][y][GameConstants.CORNER_DOWN].markForNoShadowRepaint();
				if (y < rows - 1) {
					field[x+1][y+1][GameConstants.CORNER_UP].markForNoShadowRepaint();
					field[x+1][y+1][GameConstants.CORNER_LEFT].markForNoShadowRepaint();
				}
			}
		} else if (corner == GameConstants.CORNER_DOWN) {
			if (y < rows - 1) {
				field[x][y+1][GameConstants.CORNER_UP].markForNoShadowRepaint();
				field[x][y+1][GameConstants.CORNER_RIGHT].markForNoShadowRepaint();
				if (x < columns - 1) {
					field[x+1][y+1][GameConstants.CORNER_LEFT].markForNoShadowRepaint();
					field[x+1][y+1][GameConstants.CORNER_UP].markForNoShadowRepaint();
				}
			}
		} else if (corner == GameConstants.CORNER_LEFT) {
			field[x][y][GameConstants.CORNER_DOWN].markForNoShadowRepaint();
			field[x][y][GameConstants.CORNER_RIGHT].markForNoShadowRepaint();
			if (y < rows - 1) {
				field[x][y+1][GameConstants.CORNER_LEFT].markForNoShadowRepaint();
				field[x][y+1][GameConstants.CORNER_UP].markForNoShadowRepaint();
			}
		}
	}

	/**
	 * Draws in two passes over the active area: all shadows first, then all triangles, so no
	 * shadow is painted over a triangle; the neighbour marks set in the first pass are in place
	 * before the second pass draws. Returns true if either pass drew anything.
	 */
	public boolean draw(Canvas canvas, boolean highlightIsValid) {
		boolean fieldHasBeenUpdated = false;
	  
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				for (int corner = 0; corner < 4; corner++) {
					if (field[x][y][corner].drawShadow(canvas, highlightIsValid)) {
						fieldHasBeenUpdated = true;
						repaintTouchedFields(x, y, corner);
					}
				}
			}
		}
	  
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				for (int corner = 0; corner < 4; corner++) {
					if (field[x][y][corner].draw(canvas, highlightIsValid)) {
						fieldHasBeenUpdated = true;
					}
				}
			}
		}
	  
		return fieldHasBeenUpdated;
	}
	
	public Coordinates getSelectedField(MotionEvent event) {
		int xDir, yDir;
		int xSection, ySection;
		int xField;
		int yField;
		int xVal, yVal;
		int lMinDistance;
		int lowestDistance;
	   
	    // Only the triangle loses its highlight here; highlightValid and the stored position are
	    // left as they are.
	    if (highlightValid) {
			field[xFieldHighlight][yFieldHighlight][cornerHighlight].downlight();
		}
	    
	    float xf = event.getX();
		float yf = event.getY();
		// Converts the touch to field-local pixels; one cell is a quarter of the field width and
		// height, with integer division.
		xf -= gc.fieldXOffset;
		yf -= gc.fieldYOffset;
		xSection = gc.fieldWidth / 4;
		ySection = gc.fieldHeight / 4;
		xField = (int)Math.floor(xf / xSection);
		yField = (int)Math.floor(yf / ySection);
		// xVal and yVal are distances from the cell's left and top edges, xDir and yDir distances
		// to its right and bottom edges.
		xVal = Math.round(xf - xField * xSection);
		yVal = Math.round(yf - yField * ySection);
		xDir = Math.round((xField + 1) * xSection - xf);
		yDir = Math.round((yField + 1) * ySection - yf);

		lowestDistance = Integer.MAX_VALUE;
		
		lMinDistance = xVal;
		if (lMinDistance < lowestDistance) {
			lowestDistance = lMinDistance;
		}
		
		lMinDistance = xDir;
		if (lMinDistance < lowestDistance) {
			lowestDistance = lMinDistance;
		}
		
		lMinDistance = yVal;
		if (lMinDistance < lowestDistance) {
			lowestDistance = lMinDistance;
		}
		
		lMinDistance = yDir;
		if (lMinDistance < lowestDistance) {
			lowestDistance = lMinDistance;
		}
		
		int sCor;
		Coordinates returnCoordinates;
        
		// the corner is picked by the nearest cell edge
		if (xVal == lowestDistance) {
			sCor = 0;
		} else if (xDir == lowestDistance) {
			sCor = 2;
		} else if (yVal == lowestDistance || yDir != lowestDistance) {
			sCor = 1;
		} else {
			sCor = 3;
		}
		
		// The cell is not clamped to the grid, so a touch outside the field yields indices that
		// are negative or too large.
		returnCoordinates = new Coordinates(xField, yField, sCor);
		
		return(returnCoordinates);
	}    
	
	/**
	 * Left to subclasses; nothing in this class calls these four methods.
	 */
	public abstract int handleUpdates();
	
	public abstract void initialFill(int i);
	
	public abstract void tutorialFill(int i);
	
	public abstract boolean isComplete();
}
