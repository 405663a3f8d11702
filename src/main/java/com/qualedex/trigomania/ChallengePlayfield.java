/*
 * A puzzle playfield where the goal is to clear squares. It groups field triangles into fixed
 * squares. After each update it empties every square whose cells are all filled, starts that
 * square's animation and refills some of its cells at random. The constructor builds the
 * square-to-cell map once. initialFill or tutorialFill sets up the board, and setDeletionTarget
 * sets the goal. handleUpdates then counts cleared squares down until isComplete reports true, and
 * saveState and restoreState carry the target and fill rate alongside the base state.
 */
package com.qualedex.trigomania;

import android.os.Bundle;

public class ChallengePlayfield extends Playfield
{
	/**
	 * Squares still to clear; handleUpdates subtracts each call's deletions, so it can drop below
	 * zero, which isComplete also treats as done.
	 */
	public int deletionTarget;
	private int fillPercentage;
	private boolean[] squareCompleted;
	private int squaresDeleted;
	/**
	 * For each square, the (x, y, corner) address in field of each of its cells, filled in once by
	 * the constructor.
	 */
	private Coordinates[][] square = new Coordinates[GameConstants.MAX_NUMBER_OF_SQUARES][GameConstants.TRIANGLES_PER_SQUARE];
	/**
	 * Loop counters shared by the constructor and handleUpdates; randomFillSquare's parameter
	 * shadows squareIndex.
	 */
	private int squareIndex = 0, cellIndex;

	public Bundle saveState()
	{
		Bundle state = super.saveState();
		state.putInt("deletionTarget", deletionTarget);
		state.putInt("fillPercentage", fillPercentage);

		return state;
	}

	public void restoreState(Bundle savedState)
	{
		super.restoreState(savedState);
		deletionTarget = savedState.getInt("deletionTarget", 0);
		// Missing keys give a target of 0, which makes isComplete true, and a fill rate of 50.
		fillPercentage = savedState.getInt("fillPercentage", 50);
	}

	private int numberOfFieldsToRefill()
	{
		// The division is integer division and truncates before Math.round sees it: were
		// SQUARE_MAXIMUM_REFILL 5, a rate of 50 gives 250 / 100 = 2, not 2.5 rounded.
		return Math.round(fillPercentage * GameConstants.SQUARE_MAXIMUM_REFILL / 100);
	}

	private void randomFillSquare(int squareIndex, int numberOfFields)
	{
		int filledFields = 0, index;

		// Only cells that randomFill reports as filled are counted, so a repeated pick costs a
		// retry, not a refill; the second bound stops it asking for more cells than a square has.
		while(filledFields < numberOfFields && filledFields < GameConstants.TRIANGLES_PER_SQUARE)
		{
			index = random.nextInt(GameConstants.TRIANGLES_PER_SQUARE);

			if(randomFill(square[squareIndex][index].x, square[squareIndex][index].y, square[squareIndex][index].corner))
				filledFields++;
		}
	}

	public int handleUpdates()
	{
		// All squares are judged before any is emptied because squares share cells (square 0 and
		// square 9 both contain (1, 0, 3)); clearing one first would hide the other's completion.
		for(squareIndex = 0; squareIndex < GameConstants.MAX_NUMBER_OF_SQUARES; squareIndex++)
		{
			squareCompleted[squareIndex] = true;

			// Stops at the first unfilled cell.
			for(cellIndex = 0; cellIndex < GameConstants.TRIANGLES_PER_SQUARE && squareCompleted[squareIndex]; cellIndex++)
				if(!field[square[squareIndex][cellIndex].x][square[squareIndex][cellIndex].y][square[squareIndex][cellIndex].corner].isFilled())
					squareCompleted[squareIndex] = false;
		}

		squaresDeleted = 0;

		for(squareIndex = 0; squareIndex < GameConstants.MAX_NUMBER_OF_SQUARES; squareIndex++)
		{
			if(squareCompleted[squareIndex])
			{
				squaresDeleted++;

				for(cellIndex = 0; cellIndex < GameConstants.TRIANGLES_PER_SQUARE; cellIndex++)
					field[square[squareIndex][cellIndex].x][square[squareIndex][cellIndex].y][square[squareIndex][cellIndex].corner].empty();

				gc.graphicSquare[squareIndex].init(GraphicsConstants.SQUARE_DURATION);

				// Completion was decided in the first pass, so refilled cells cannot set off
				// further clears in this call.
				randomFillSquare(squareIndex, numberOfFieldsToRefill());
			}
		}

		deletionTarget -= squaresDeleted;

		return squaresDeleted;
	}

	ChallengePlayfield(GraphicsConstants gc)
	{
		super(gc);

		// Allocate the cell coordinates of all 13 squares...

		for(squareIndex = 0; squareIndex < GameConstants.MAX_NUMBER_OF_SQUARES; squareIndex++)
			for(cellIndex = 0; cellIndex < GameConstants.TRIANGLES_PER_SQUARE; cellIndex++)
				square[squareIndex][cellIndex] = new Coordinates();

		// 3 in a row, 3 in a column...

		for(squareIndex = 0; squareIndex < 3; squareIndex++)
			for(cellIndex = 0; cellIndex < 3; cellIndex++)
			{
				// A 3 by 3 grid indexed column + 3 * row; each square takes two corners from each
				// of the four cells it spans, e.g. square 4 uses cells (1,1), (2,1), (1,2) and
				// (2,2).
				square[squareIndex + 3 * cellIndex][0].set(squareIndex, cellIndex, 2);
				square[squareIndex + 3 * cellIndex][1].set(squareIndex, cellIndex, 3);
				square[squareIndex + 3 * cellIndex][2].set(squareIndex + 1, cellIndex, 0);
				square[squareIndex + 3 * cellIndex][3].set(squareIndex + 1, cellIndex, 3);
				square[squareIndex + 3 * cellIndex][4].set(squareIndex, cellIndex + 1, 2);
				square[squareIndex + 3 * cellIndex][5].set(squareIndex, cellIndex + 1, 1);
				square[squareIndex + 3 * cellIndex][6].set(squareIndex + 1, cellIndex + 1, 0);
				square[squareIndex + 3 * cellIndex][7].set(squareIndex + 1, cellIndex + 1, 1);

				gc.graphicSquare[squareIndex + 3 * cellIndex].set(squareIndex, cellIndex, 1);
			}

		// 2 in a row and 2 in a column...

		for(squareIndex = 0; squareIndex < 2; squareIndex++)
			for(cellIndex = 0; cellIndex < 2; cellIndex++)
			{
				// Squares 9 to 12 are offset: each takes all four corners of cell (x+1, y+1) plus
				// one from each neighbour, e.g. square 9 centres on (1, 1).
				square[squareIndex + 9 + 2 * cellIndex][0].set(squareIndex + 1, cellIndex, 3);
				square[squareIndex + 9 + 2 * cellIndex][1].set(squareIndex, cellIndex + 1, 2);
				square[squareIndex + 9 + 2 * cellIndex][2].set(squareIndex + 1, cellIndex + 1, 0);
				square[squareIndex + 9 + 2 * cellIndex][3].set(squareIndex + 1, cellIndex + 1, 3);
				square[squareIndex + 9 + 2 * cellIndex][4].set(squareIndex + 1, cellIndex + 1, 2);
				square[squareIndex + 9 + 2 * cellIndex][5].set(squareIndex + 1, cellIndex + 1, 1);
				square[squareIndex + 9 + 2 * cellIndex][6].set(squareIndex + 2, cellIndex + 1, 0);
				square[squareIndex + 9 + 2 * cellIndex][7].set(squareIndex + 1, cellIndex + 2, 1);

				gc.graphicSquare[squareIndex + 9 + 2 * cellIndex].set(squareIndex, cellIndex, 3);
			}

		squareCompleted = new boolean[GameConstants.MAX_NUMBER_OF_SQUARES];
	}

	public void tutorialFill(int level)
	{
		clear();

		// A rate of 0 sets the valid flags without a random fill and makes numberOfFieldsToRefill
		// return 0, so tutorial squares are not refilled.
		initialFill(0);

		field[0][0][2].set(3, 1);
		field[0][0][3].set(3, 3);
		field[1][0][0].set(4, 1);
		field[1][0][3].set(4, 0);

		// level 4

		if(level == 4)
			field[1][0][2].set(4, 3);

		field[2][0][3].set(3, 3);

		field[0][1][1].set(1, 3);
		field[0][1][2].set(1, 2);
		field[0][1][3].set(3, 2);
		field[1][1][1].set(2, 0);
		field[1][1][2].set(2, 2);
		field[2][1][1].set(1, 3);
		field[2][1][0].set(1, 2);
		field[2][1][3].set(4, 2);

		field[0][2][1].set(3, 3);
		field[0][2][2].set(2, 3);
		field[1][2][0].set(4, 3);
		field[1][2][1].set(4, 0);
		field[1][2][2].set(1, 0);
		field[2][2][0].set(1, 2);
		field[2][2][1].set(2, 2);

		deletionTarget = 2;
	}

	public void initialFill(int fillPercentage)
	{
		int columnIndex, rowIndex, side, i, numberOfFields;

		this.fillPercentage = fillPercentage;

		for(columnIndex = 0; columnIndex < columns; columnIndex++)
			for(rowIndex = 0; rowIndex < rows; rowIndex++)
			{
				for(side = 0; side < 4; side++)
				{
					// Triangles facing outward on the board's edge are invalid: side 0 in the
					// first column, 2 in the last, 1 in the top row, 3 in the bottom row.
					if((columnIndex == 0 && side == 0) ||
							(columnIndex == columns - 1 && side == 2) ||
							(rowIndex == 0 && side == 1) ||
							(rowIndex == rows - 1 && side == 3))
						field[columnIndex][rowIndex][side].isValid = false;
					else
						field[columnIndex][rowIndex][side].isValid = true;
				}
			}

		if(fillPercentage > 0)
		{
			// Float division here: 3 rows by 3 columns at 50 gives 36 * 50 / 100 = 18 randomFill
			// calls, counted whether or not each succeeds.
			numberOfFields = Math.round(rows * columns * 4 * fillPercentage / 100.0f);

			for(i = 0; i < numberOfFields; i++)
				randomFill();
		}
	}

	public void setDeletionTarget(int level, int move)
	{
		// Level 10, move 7 gives 2.0 + floor(7 / 3) = 4; the result is then clamped to between 1
		// and 10.
		deletionTarget = (int)Math.round(level * 20.0f / 100 + Math.floor(move / 3.0));

		if(deletionTarget == 0)
			deletionTarget = 1;
		else if(deletionTarget > 10)
			deletionTarget = 10;
	}

	public boolean isComplete()
	{
		return (deletionTarget <= 0);
	}
}
