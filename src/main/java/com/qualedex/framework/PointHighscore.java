package com.qualedex.framework;

import android.util.Log;

/**
 * Extends the functionality of class Highscore for games
 * where the highest scores win.<P>
 * 
 * @see Highscore
 */
public class PointHighscore extends Highscore {
	
	/**
	 * Initialization of the highscore class.
	 * 
	 * @param levels			number of levels
	 * @param numberOfScores	number of scores per level
	 * 
	 * @see Highscore
	 */
	public PointHighscore(int levels, int numberOfScores) {
		super(levels, numberOfScores);
	} // end of PointHighscore

	/** 
	 * @return true if score to store is not lower than lowest old highscore
	 */
	public boolean isHighscore(int level, long score) {
		// A score equal to the lowest entry still counts. An invalid level is never a highscore.
		return (level >= 0 && level < getLevels()) && (score >= this.score[level][getNumberOfScores() - 1].getScore());
	} // end of isHighscore()
	
	/**
	 * Stores a highscore.
	 * 
	 * @param level				level
	 * @param score				score value to store
	 * @param name				name of user to store
	 */
	public void storeScore(int level, long score, String name) {
		
		Log.i("HIGHSCORES", "Level: " + String.valueOf(level) + " - Score: " + String.valueOf(score) + " - Name: " + name);
		if (level >= 0 && level < getLevels()) {
			for (int i = 0; i < getNumberOfScores(); i++) {
				// The first rank whose score is not higher takes the new entry, so ties go above
				// the older score. Example: [500, 300, 100] plus 300 gives [500, 300 (new), 300].
				if (score >= this.score[level][i].getScore()) {
					insertScore(level, i, score, name);
					break;
				}
			}
		}
		
	} // end of storeScore()
	
	@Override
	public long getDefaultScore() {
		// Empty slots hold 0, so any non-negative score can fill them.
		return 0;
	} // end of getDefaultScore()
	
} // end of class PointHighscore
