package com.qualedex.framework;

import android.os.Bundle;

/**
 * Class for storing and managing game highscores.
 */
public abstract class Highscore {

	/**
	 * Indexed as [level][rank]. The order of ranks within a level is kept by the subclass's
	 * storeScore, not here.
	 */
	public Score score[][];															/* Score array							*/
	private int levels;																/* Number of levels						*/
	private int numberOfScores;														/* Number of highscores per level		*/
	private final String defaultName = "...";										/* Default highscore name				*/
	
	public class Score {															/* Highscore class						*/
		
		private long score;															/* Score value							*/
		private String name;														/* User name							*/
		
		/**
		 * Runs during the Highscore constructor, so getDefaultScore is called before any subclass
		 * constructor body has run. It must not rely on subclass fields.
		 */
		public Score() {
			reset();
		} // end of Score
		
		public void reset() {
			score = getDefaultScore();
			name = defaultName;
		} // end of reset()
		
		public Score(long score, String name) {
			this.score = score;
			this.name = name;
		} // end of Score
		
		public long getScore() {
			return score;
		} // end of getScore()
		
		public String getName() {
			return name;
		} // end of getName()
		
		public void setScore(long score) {
			this.score = score;
		} // end of setScore()
		
		public void setName(String name) {
			this.name = name;
		} // end of setName()
		
	} // end of class Score
	
	/**
	 * Initialization of the highscore class.
	 * 
	 * @param levels			number of levels
	 * @param numberOfScores	number of scores per level
	 */
	public Highscore(int levels, int numberOfScores) {
		
		this.levels = levels;
		this.numberOfScores = numberOfScores;
		// Every slot is filled, so the getters and parsers never meet a null Score.
		score = new Score[levels][numberOfScores];
		
		for (int i = 0; i < levels; i++) {
			for (int j = 0; j < numberOfScores; j++) {
				score[i][j] = new Score();
			}
		}
		
	} // end of Highscore
	
	/**
	 * Reset the highscore.
	 */
	public void reset() {
		for (int i = 0; i < levels; i++) {
			for (int j = 0; j < numberOfScores; j++) {
				score[i][j].reset();
			}
		}
	} // end of reset()
	
	/**
	 * @return number of levels
	 */
	public int getLevels() {
		return levels;
	} // end of getLevels()
	
	/**
	 * @return number of scores per level
	 */
	public int getNumberOfScores() {
		return numberOfScores;
	} // end of getNumberOfScores()
	
	/**
	 * @return name of the given level and rank
	 */
	public String getName(int level, int rank) {
		// A level or rank outside the table gives an empty name instead of throwing.
		if (level >= 0 && level < levels && rank >= 0 && rank < numberOfScores) {
			return score[level][rank].getName();
		}
		return "";
	} // end of getName()
	
	/**
	 * @return score of the given level and rank
	 */
	public long getScore(int level, int rank) {
		// Out-of-range indexes give 0 instead of throwing.
		if (level >= 0 && level < levels && rank >= 0 && rank < numberOfScores) {
			return score[level][rank].getScore();
		}
		return 0;
	} // end of getScore()
	
	/**
	 * Parse highscores from a string.
	 */
	public boolean fromString(String sValues) {
		
		boolean ok = true;															/* Parsing success flag					*/
		
		int indexToStart;															/* Index of token to start				*/
		int indexThatStarts;														/* Index where string token starts		*/
		int indexThatEnds;															/* Index where string token ends		*/
		
		// This is a lower bound of 12 characters per entry: e.g. 3 levels with 5 scores need at
		// least 180. A real entry is longer, since each tag alone is 11 characters with
		// single-digit indexes.
		if (sValues.length() >= levels * numberOfScores * 12) {
			for (int i = 0; i < levels && ok; i++) {
				for (int j = 0; j < numberOfScores && ok; j++) {
					// Entries are found by their tag, so their order in the string does not
					// matter. The separators on both sides keep level 1 from matching level 11.
					indexToStart = sValues.indexOf("ßßßßß" + String.valueOf(i) + "ßß" + String.valueOf(j) + "ßß");
					if (indexToStart >= 0) {
						indexThatStarts = indexToStart + ("ßßßßß" + String.valueOf(i) + "ßß" + String.valueOf(j) + "ßß").length();
						// The score runs up to the name marker, or to the end of the string if
						// none follows.
						indexThatEnds = sValues.indexOf("üüüüü", indexThatStarts);
						if (indexThatEnds < 0) {
							indexThatEnds = sValues.length();
						}
						try {
							score[i][j].setScore(Long.parseLong(sValues.substring(indexThatStarts, indexThatEnds)));							
						} catch (Exception e) {
							ok = false;
						}
					} else {
						ok = false;
					}
					indexToStart = sValues.indexOf("üüüüü" + String.valueOf(i) + "üü" + String.valueOf(j) + "üü");
					if (indexToStart >= 0) {
						indexThatStarts = indexToStart + ("üüüüü" + String.valueOf(i) + "üü" + String.valueOf(j) + "üü").length();
						// The name runs up to the next score marker, so a name containing "ßßßßß"
						// is cut there when read back.
						indexThatEnds = sValues.indexOf("ßßßßß", indexThatStarts);
						if (indexThatEnds < 0) {
							indexThatEnds = sValues.length();
						}
						score[i][j].setName(sValues.substring(indexThatStarts, indexThatEnds));
					} else {
						ok = false;
					}
				}
			}
		} else {
			ok = false;
		}
		
		// Earlier entries may already be overwritten. Resetting means a failed parse leaves only
		// defaults, never a mix of parsed and old values.
		if (!ok) {
			reset();
		}
		
		return ok;
		
	} // end of fromString()
	
	/**
	 * Represent highscores as a string.
	 */
	public String toString() {
		String sReturn = "";
		for (int i = 0; i < levels; i++) {
			for (int j = 0; j < numberOfScores; j++) {
				// Example: level 0, rank 1, score 250, name "abc" gives
				// "ßßßßß0ßß1ßß250üüüüü0üü1üüabc".
				sReturn += "ßßßßß" + String.valueOf(i) + "ßß" + String.valueOf(j) + "ßß" + String.valueOf(score[i][j].getScore());
				sReturn += "üüüüü" + String.valueOf(i) + "üü" + String.valueOf(j) + "üü" + score[i][j].getName();
			}
		}
		return sReturn;
	} // end of toString()
	
	/**
	 * Abstract method for retrieving the default score value.
	 */
	public abstract long getDefaultScore();
	
	/**
	 * Abstract method for checking whether a score is one of the highest per level.
	 * 
	 * @param level			level
	 * @param score			score value
	 */
	public abstract boolean isHighscore(int level, long score);
	
	/**
	 * Abstract method for storing a score.
	 * 
	 * @param level			level
	 * @param score			score value
	 * @param name			player name
	 */
	public abstract void storeScore(int level, long score, String name);
	
	/**
	 * Puts a score at the given rank of a level. The entries from that rank on move one down,
	 * and the last one falls out.
	 */
	protected void insertScore(int level, int rank, long score, String name) {
		for (int j = getNumberOfScores() - 1; j > rank; j--) {
			// Shifts references down from the bottom, so the last entry falls out.
			this.score[level][j] = this.score[level][j-1];
		}
		this.score[level][rank] = new Score(score, name);
	} // end of insertScore()
	
	/**
	 * Restore score values and names from bundle.
	 * 
	 * @param inState		bundle whose data to restore
	 */
	public void restoreState(Bundle inState) {
		// Keys must match those written by saveState. A missing key gives 0 and a null name from
		// the Bundle getters.
		for (int i = 0; i < levels; i++) {
			for (int j = 0; j < numberOfScores; j++) {
				score[i][j].setScore(inState.getLong("Score" + String.valueOf(i) + String.valueOf(j)));
				score[i][j].setName(inState.getString("Name" + String.valueOf(i) + String.valueOf(j)));
			}
		}			
	} // end of restoreState()

	/**
	 * Save score values and names to bundle.
	 * 
	 * @return bundle where to store score values and names
	 */
	public Bundle saveState() {
		Bundle outState = new Bundle();
		for (int i = 0; i < levels; i++) {
			for (int j = 0; j < numberOfScores; j++) {
				outState.putLong("Score" + String.valueOf(i) + String.valueOf(j), score[i][j].getScore());
				outState.putString("Name" + String.valueOf(i) + String.valueOf(j), score[i][j].getName());
			}
		}
		return outState;
	} // end of saveState()
	
} // end of class Highscore
