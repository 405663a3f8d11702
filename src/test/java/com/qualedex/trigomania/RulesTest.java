/*
 * Checks the rules that GameConstants, ClassicPlayfield and TimeHighscore keep, with no activity
 * running. The GameConstants encoders write numbers into fixed-width text, and the decoders read
 * them back from a given offset or return the caller's default. The time formatter shows minutes
 * and seconds, and str2 clamps its value to two digits. randomFill must end even when one spot can
 * take no tile, and the time table must put the lower time first.
 */
package com.qualedex.trigomania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualedex.framework.TimeHighscore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that the saved game state, the clock, the board's fill and the time table rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void encodersKeepTheirWidthAndRoundTrip() {
        // Each value, whether negative, zero or five digits, encodes to exactly five characters.
        // Decoding at offset 1 of "x" plus the code gives the value back, so the decoder reads
        // from its start index and 42 is never the result.
        for (int v : new int[] {-9999, -1, 0, 7, 99999}) {
            assertEquals(5, GameConstants.intToString(v).length());
            assertEquals(v, GameConstants.stringToInt("x" + GameConstants.intToString(v), 1, 42));
        }
        // A six-digit value still yields five characters, so the width stays fixed even when the
        // value cannot fit; no round trip is checked for it.
        assertEquals(5, GameConstants.intToString(123456).length());
        for (long v : new long[] {-1, 0, 5999000, System.currentTimeMillis(), 999999999999999L}) {
            assertEquals(15, GameConstants.longToString(v).length());
            assertEquals(v, GameConstants.stringToLong(GameConstants.longToString(v), 0, 42));
        }
        // The comparison uses a delta of 0, so the 20-character form must keep tiny and extreme
        // floats exactly.
        for (float v : new float[] {0f, -0.1f, 3.3333333f, 1.0E-20f, -Float.MAX_VALUE}) {
            assertEquals(20, GameConstants.floatToString(v).length());
            assertEquals(v, GameConstants.stringToFloat(GameConstants.floatToString(v), 0, 42), 0f);
        }
        // A boolean takes one character, "1" for true and "0" for false, and stringToBoolean reads
        // the character at the given index.
        assertEquals("10", GameConstants.booleanToString(true) + GameConstants.booleanToString(false));
        assertTrue(GameConstants.stringToBoolean("01", 1, false));
        assertFalse(GameConstants.stringToBoolean("01", 0, true));
    }

    @Test
    public void decodersFallBackToTheirDefaults() {
        // Text that does not parse gives the default, and so does "12", which is shorter than five
        // characters.
        assertEquals(42, GameConstants.stringToInt("  a 1", 0, 42));
        assertEquals(42, GameConstants.stringToInt("12", 0, 42));
        assertEquals(7L, GameConstants.stringToLong("", 0, 7));
        assertEquals(0.5f, GameConstants.stringToFloat("nonsense", 3, 0.5f), 0f);
        // A character other than 0 or 1, or an index past the end, gives the default.
        assertTrue(GameConstants.stringToBoolean("x", 0, true));
        assertFalse(GameConstants.stringToBoolean("", 4, false));
    }

    @Test
    public void timesShowAsMinutesAndSeconds() {
        assertEquals("00:00", GameConstants.timeToString(0));
        // 65999 ms is 65.999 s, shown as 01:05, so the seconds are cut off, not rounded. 5999000
        // ms is the 99:59 limit.
        assertEquals("01:05", GameConstants.timeToString(65999));
        assertEquals("99:59", GameConstants.timeToString(5999000));
        assertEquals("00", GameConstants.str2(-3));
        assertEquals("07", GameConstants.str2(7));
        assertEquals("99", GameConstants.str2(100));
    }

    @Test
    public void aRandomFillPassesOverASpotThatNoTileFits() throws Exception {
        for (int round = 0; round < 20; round++) {
            ClassicPlayfield playfield = new ClassicPlayfield(null);
            playfield.setDimensions(2, 1);
            playfield.initialFill(0);
            // the right triangle of cell 0 has three neighbours that share no colour or pebbles
            playfield.field[1][0][0].set(1, 0);
            playfield.field[0][0][1].set(2, 1);
            playfield.field[0][0][3].set(3, 2);
            // The fill runs on a daemon thread joined for 5 s, so an endless loop fails the test
            // instead of hanging it; 20 rounds cover different random draws.
            Thread fill = new Thread(() -> {
                for (int i = 0; i < 4; i++)
                    playfield.randomFill();
            });
            fill.setDaemon(true);
            fill.start();
            fill.join(5000);
            assertFalse("the fill hangs", fill.isAlive());
            // Two cells of four triangles give 8 spots; all but the blocked one get filled, which
            // leaves 7.
            assertEquals(7, playfield.numberOfTiles());
            assertFalse(playfield.field[0][0][2].isFilled());
        }
    }

    @Test
    public void theLowerTimeRanksHigher() {
        TimeHighscore table = new TimeHighscore(4, 3);
        // An empty table accepts even the longest shown time.
        assertTrue(table.isHighscore(1, 5999000));
        table.storeScore(1, 90000, "slow");
        table.storeScore(1, 30000, "fast");
        table.storeScore(1, 60000, "middle");
        assertEquals("fast", table.getName(1, 0));
        assertEquals("middle", table.getName(1, 1));
        assertEquals("slow", table.getName(1, 2));
        // With three times stored, 90001 ms (slower than the slowest) is no highscore, while an
        // equal 90000 ms is one.
        assertFalse(table.isHighscore(1, 90001));
        assertTrue(table.isHighscore(1, 90000));
        assertFalse(table.isHighscore(4, 1));
        // Storing a time slower than all three leaves the last row as it was.
        table.storeScore(1, 120000, "slowest");
        assertEquals("slow", table.getName(1, 2));
        // Index 0 with no stored score reads as "..." with the 99:59 time.
        assertEquals("... - 99:59", table.getName(0, 0) + " - " + GameConstants.timeToString(table.getScore(0, 0)));
    }
}
