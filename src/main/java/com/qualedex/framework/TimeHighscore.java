package com.qualedex.framework;

import android.util.Log;

/**
 * Extends the functionality of class Highscore for games
 * where the lowest times win.<P>
 * 
 * @see Highscore
 */
public class TimeHighscore extends Highscore {
	
	/**
	 * Empty slots hold 99:59 in milliseconds, the slowest time the clock shows.
	 */
	private static final long DEFAULT_TIME = 5999000;
	
	/**
	 * Initialization of the highscore class.
	 * 
	 * @param levels			number of levels
	 * @param numberOfScores	number of times per level
	 * 
	 * @see Highscore
	 */
	public TimeHighscore(int levels, int numberOfScores) {
		super(levels, numberOfScores);
	} // end of TimeHighscore

	/** 
	 * @return true if time to store is not higher than the slowest old highscore
	 */
	public boolean isHighscore(int level, long score) {
		return (level >= 0 && level < getLevels()) && (score <= this.score[level][getNumberOfScores() - 1].getScore());
	} // end of isHighscore()
	
	/**
	 * Stores a highscore.
	 * 
	 * @param level				level
	 * @param score				time to store in milliseconds
	 * @param name				name of user to store
	 */
	public void storeScore(int level, long score, String name) {
		
		Log.i("HIGHSCORES", "Level: " + String.valueOf(level) + " - Time: " + String.valueOf(score) + " - Name: " + name);
		if (level >= 0 && level < getLevels()) {
			for (int i = 0; i < getNumberOfScores(); i++) {
				// The first rank whose time is not lower takes the new entry.
				if (score <= this.score[level][i].getScore()) {
					insertScore(level, i, score, name);
					break;
				}
			}
		}
		
	} // end of storeScore()
	
	@Override
	public long getDefaultScore() {
		return DEFAULT_TIME;
	} // end of getDefaultScore()
	
} // end of class TimeHighscore
