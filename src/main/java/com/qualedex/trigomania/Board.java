/*
 * Base for a grid of triangles stored in a fixed MAX_BOARD_COLUMNS by MAX_BOARD_ROWS array, which
 * each subclass must allocate and fill before the board is used. The active size is columns by
 * rows, set through setDimensions, and field(i, j) maps it onto storage so both orientations share
 * one array. State moves through two parallel forms, a fixed-width string and a Bundle. Each
 * writes a header of sizes and the joker flag followed by every stored triangle, and the save and
 * load methods of each form must keep the same order and keys.
 */
package com.qualedex.trigomania;

import android.graphics.Canvas;
import android.os.Bundle;

import java.util.Date;
import java.util.Random;

public abstract class Board {
    public GraphicsConstants gc;
    public SoundConstants sc;

    public BoardTriangle[][] field;

    public int columns, rows;
    public int maxColor, maxPebble;
    public boolean includeJokers = false;

    public Random random;

    Board(GraphicsConstants gc, SoundConstants sc)
    {
        this.gc = gc;
        this.sc = sc;


        // The random generator is seeded from the wall clock, so each board gets a different
        // sequence.
        Date date = new Date();
        long seed = date.getTime();

        random = new Random();
        random.setSeed(seed);

        // Calls Board's own private init, which sets the colour and pebble limits and zero
        // dimensions; field is still null at this point.
        init();
    }

    public int stringLength()
    {
        // four ints of 5 characters, one boolean character, then the six triangles
        return 4*5+1 + 3*2*field[0][0].stringLength();
    }

    @Override
    public String toString()
    {
        String result = "";

        result += GameConstants.intToString(columns);
        result += GameConstants.intToString(rows);
        result += GameConstants.intToString(maxColor);
        result += GameConstants.intToString(maxPebble);
        result += GameConstants.booleanToString(includeJokers);

        // Every stored triangle is written, not just the active columns by rows, so the length
        // stays fixed for fromString.
        for (int i=0; i<GameConstants.MAX_BOARD_COLUMNS; i++)
            for (int j=0; j<GameConstants.MAX_BOARD_ROWS; j++)
                result += field[i][j].toString();

        return result;
    }

    public Bundle saveState() {
        Bundle result = new Bundle();

        result.putInt("columns", columns);
        result.putInt("rows", rows);
        result.putInt("maxColor", maxColor);
        result.putInt("maxPebble", maxPebble);
        result.putBoolean("includeJokers", includeJokers);

        for (int i=0; i<GameConstants.MAX_BOARD_COLUMNS; i++)
            for (int j=0; j<GameConstants.MAX_BOARD_ROWS; j++)
                result.putBundle("BT"+String.valueOf(i)+"-"+String.valueOf(j), field[i][j].saveState());

        return result;
    }

    public boolean fromString(String str)
    {
        int p, l;
        boolean result = true;

        // A string of any other length is refused before any field changes.
        if (str.length()!=stringLength())
            return false;

        // Header fields are assigned before the triangles are read, so a false return from a
        // triangle can leave them changed.
        columns = GameConstants.stringToInt(str,0,0);
        rows = GameConstants.stringToInt(str,5,0);
        maxColor = GameConstants.stringToInt(str,2*5,0);
        maxPebble = GameConstants.stringToInt(str,3*5,0);
        includeJokers = GameConstants.stringToBoolean(str, 4*5, false);
        p = 4*5+1;
        l = field[0][0].stringLength();

        // Triangle slots follow the header at offset p, each l characters long; the loops stop at
        // the first triangle that rejects its slice.
        for (int i=0; i<GameConstants.MAX_BOARD_COLUMNS && result; i++)
            for (int j=0; j<GameConstants.MAX_BOARD_ROWS && result; j++)
                if (result)
                    result = field[i][j].fromString(str.substring(p+(i*2+j)*l,p+(i*2+j+1)*l));

        return result;
    }

    public void restoreState(Bundle savedInstanceState)
    {
        columns = savedInstanceState.getInt("columns", 0);
        rows = savedInstanceState.getInt("rows", 0);
        maxColor = savedInstanceState.getInt("maxColor", 0);
        maxPebble = savedInstanceState.getInt("maxPebble", 0);
        includeJokers = savedInstanceState.getBoolean("includeJokers", false);

        // The keys "BT<i>-<j>" must match the ones saveState writes.
        for (int i=0; i<GameConstants.MAX_BOARD_COLUMNS; i++)
            for (int j=0; j<GameConstants.MAX_BOARD_ROWS; j++)
                field[i][j].restoreState(savedInstanceState.getBundle("BT"+String.valueOf(i)+"-"+String.valueOf(j)));
    }

    public BoardTriangle field(int i, int j)
    {
        // With columns 2 and rows 3, field(0, 2) returns field[2][0]: when there are not more
        // columns than rows, the indices are swapped so storage keeps its wide shape.
        if (columns > rows)
            return field[i][j];
        else
            return field[j][i];
    }

    private void init()
    {
        maxColor = GameConstants.MAX_COLOR;
        maxPebble = GameConstants.MAX_PEBBLE;
        columns = 0;
        rows = 0;
    }

    public void clear()
    {
        for (int i=0; i<GameConstants.MAX_BOARD_COLUMNS; i++)
            for (int j=0; j<GameConstants.MAX_BOARD_ROWS; j++)
                field[i][j].clear();
    }

    public void setDimensions(int columns, int rows)
    {
        this.columns = columns;
        this.rows = rows;
    }

    public void drawEmpty(Canvas canvas)
    {
        int i, j;

        for (i=0; i<columns; i++)
            for (j=0; j<rows; j++)
                field(i,j).drawVacant(canvas, columns, rows);
    }

    public boolean draw(Canvas canvas, boolean fullRedraw, long timeElapsed)
    {
        int i, j;
        boolean result = false;

        // Only the active area is visited; the result is true if any triangle's draw returned
        // true.
        for (i=0; i<columns; i++)
            for (j=0; j<rows; j++)
                if (field(i,j).draw(canvas, columns, rows, fullRedraw, timeElapsed))
                    result = true;

        return result;
    }


    public abstract boolean handleUpdates(long timeElapsed);

    public abstract void initialFill();
}
