/*
 * Adds a fill flash and a one-piece preview to a board triangle. randomFill places the predrawn
 * next piece, or a fresh random one if none exists, and then draws a new next piece. Every set
 * starts a flash that setColorFilter advances per frame by tinting the shared paints in gc.
 * Preview and flash state are kept through both toString/fromString and saveState/restoreState.
 */
package com.qualedex.trigomania;

import android.os.Bundle;
import android.util.Log;

public class BoardTriangleClassic extends BoardTriangle {

	/**
	 * Flash brightness step, 0–255. flashDirection is its change per elapsed time unit; the sign
	 * gives rising or falling.
	 */
	public int flashValue;
	private float flashDirection;

	public boolean inFlash;
	
	/**
	 * Preview piece; COLOR_EMPTY means none has been drawn yet.
	 */
	private int nextColor;
	private int nextPebbles;
	
	
	@Override
	public int stringLength() { return super.stringLength() + 5 + 5 + 5 + 20 + 1; }
	
	@Override
	public String toString() {
    	
    	String str = super.toString();
    	str += GameConstants.intToString(nextColor);
    	str += GameConstants.intToString(nextPebbles);
    	str += GameConstants.intToString(flashValue);
    	str += GameConstants.floatToString(flashDirection);
    	str += GameConstants.booleanToString(inFlash);
		
		return str;
	}

	@Override
	public Bundle saveState() {

		Bundle bundle = super.saveState();

		bundle.putInt("nextColor", nextColor);
		bundle.putInt("nextPebbles", nextPebbles);
		bundle.putInt("flashValue", flashValue);
		bundle.putFloat("flashDirection", flashDirection);
		bundle.putBoolean("inFlash", inFlash);
		
		return bundle;
	}

	@Override
	public boolean fromString(String str) {
    	
    	if(str.length() != stringLength()) return false;
		
		super.fromString(str.substring(0, super.stringLength()));
		
		int i=super.stringLength();
		
		
		nextColor=GameConstants.stringToInt(str, i+0, 0);
		nextPebbles=GameConstants.stringToInt(str, i+1*5, 0);
		flashValue=GameConstants.stringToInt(str, i+2*5, 0);
		flashDirection=GameConstants.stringToFloat(str, i+3*5, 0);
		inFlash=GameConstants.stringToBoolean(str, i+3*5+20, false);
		
		needsRepaint = true;
		
		return true;
	}

	@Override
	public void restoreState(Bundle bundle) {

		super.restoreState(bundle);

		nextColor = bundle.getInt("nextColor", 0);
		nextPebbles = bundle.getInt("nextPebbles", 0);
		flashValue = bundle.getInt("flashValue", 0);
		flashDirection = bundle.getFloat("flashDirection", 0);
		inFlash = bundle.getBoolean("inFlash", false);
	}

	
	public void randomFill() {
				
		if(nextColor==GameConstants.COLOR_EMPTY) {
			if((board.random.nextInt(GameConstants.jokerProbability)==0)&&(board.includeJokers)) set(GameConstants.COLOR_JOKER,0);
			else set(board.random.nextInt(board.maxColor)+1, board.random.nextInt(board.maxPebble+1));
			
			if(GameConstants.SHOW_LOG) Log.i("Trigo","BoardTriangle " 
					+ String.valueOf(x) + "/" + String.valueOf(y) 
					+ " randomFill - new random number");
		}
		else {
			set(nextColor, nextPebbles);
			if(GameConstants.SHOW_LOG) Log.i("Trigo","BoardTriangle " 
					+ String.valueOf(x) + "/" + String.valueOf(y) 
					+ " randomFill - use predrawn number");
		}
		
		// Runs on every fill, so the preview always stays one piece ahead.
		if((board.random.nextInt(GameConstants.jokerProbability)==0)&&(board.includeJokers)) setNext(GameConstants.COLOR_JOKER,0); 
		else setNext(board.random.nextInt(board.maxColor)+1, board.random.nextInt(board.maxPebble+1));
	}
	
	private void setNext(int aColor, int aPebbles) {
		
		nextColor=aColor;
		nextPebbles=aPebbles;
	}

	@Override
	public void set(int aColor, int aPebbles) {

		super.set(aColor, aPebbles);
		
		// A new piece flashes, starting on the rising half.
		flashDirection=gc.flashInterval;
		inFlash=true;
	}
	
	BoardTriangleClassic(int aColumn, int aRow, GraphicsConstants aGc, Board aBoard) {
		
		super(aColumn, aRow, aGc, aBoard);
	}
	
	public void remove() {
		super.remove();
		
		flashValue=0;
		flashDirection=0;
		inFlash=false;
	}

	public void clear() {
		
		remove();
		// Dropping the preview makes the next randomFill draw both pieces fresh.
		nextColor = GameConstants.COLOR_EMPTY;
		nextPebbles = GameConstants.PEBBLES_NONE;
	}
	
	/**
	 * Sets the filters on gc's shared paints, so this must run just before this triangle is drawn
	 * with them. The value rises, clamps at 255 and reverses, then falls; dropping below 0 ends
	 * the flash.
	 */
	public void setColorFilter(long elapsedTime) {
		
		int index;
		
		if(inFlash) {
			flashValue=Math.round(flashValue+elapsedTime*flashDirection);
			
			if(flashValue>255) {
				flashValue=255;
				flashDirection=-gc.flashInterval;
			}
			else if(flashValue<0) {
				flashValue=0;
				flashDirection=gc.flashInterval;
				inFlash=false;
			}
			
			// Integer division, so 255 gives index 25; flashFilter needs at least 26 entries.
			index=(int) Math.floor(flashValue/10);
			gc.trianglePaint.setColorFilter(gc.flashFilter[index]);
			gc.pebblePaint.setColorFilter(gc.flashFilter[index]);
		}
		// Checked after the flash step, so a flash that ends this frame already gets the resting
		// filter. Jokers draw untinted.
		if(!inFlash) {
			if(color==GameConstants.COLOR_JOKER) gc.trianglePaint.setColorFilter(null);
			else gc.trianglePaint.setColorFilter(gc.colorFilter[color]);
			gc.pebblePaint.setColorFilter(null);
		}
	}
	
	@Override
	public boolean needsRepaint() {
		
		// Kept true during a flash so every step is redrawn.
		return((needsRepaint)||(isHighlighted)||(inFlash));
	}
}
