/*
 * Adds slide and explosion animations to a board triangle that sits at a fixed slot 0–5 on a snake
 * path: row 0 runs right to left, row 1 left to right. Calling set with an origin slot starts a
 * move. handleUpdates advances that move, and the transformed and shift methods turn its progress
 * into a drawn cell plus a pixel offset. blowUp starts an explosion that getBitmap shows as frames
 * until handleUpdates ends it. All animation state survives both the string round trip and the
 * Bundle round trip.
 */
package com.qualedex.trigomania;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

public class BoardTriangleChallenge extends BoardTriangle {
	
	private boolean inMove;
	private boolean inExplosion;

	public long totalElapsed;
	private long explosionElapsed;	
	public long moveTime;

	/**
	 * Slot the current move starts from. It equals position when idle and is -1 when the piece
	 * enters from before slot 0.
	 */
	private int originPosition;
	/**
	 * Fixed slot from calcPosition, assigned once in the constructor.
	 */
	private int position;

	@Override
	public int stringLength() { return super.stringLength() + 5 + 15 + 15 + 15 + 1 + 1; }
	
	@Override
	public String toString() {
		
    	String str = super.toString();
    	str += GameConstants.intToString(originPosition);
    	str += GameConstants.longToString(totalElapsed);
    	str += GameConstants.longToString(explosionElapsed);
    	str += GameConstants.longToString(moveTime);
    	str += GameConstants.booleanToString(inMove);
    	str += GameConstants.booleanToString(inExplosion);
    		
		return str;
	}

	@Override
	public Bundle saveState() {
		
		Bundle bundle = super.saveState();

		bundle.putInt("originPosition", originPosition);
		
		bundle.putLong("totalElapsed", totalElapsed);
		bundle.putLong("explosionElapsed", explosionElapsed);
		bundle.putLong("moveTime", moveTime);

		bundle.putBoolean("inMove", inMove);
		bundle.putBoolean("inExplosion", inExplosion);

		return bundle;
	}

	@Override
	public boolean fromString(String str) {
		
    	// The leading super.stringLength() characters go to the parent; the fields follow at fixed
    	// offsets.
    	if(str.length() != stringLength()) return false;
		
		super.fromString(str.substring(0, super.stringLength()));
		
		int i=super.stringLength();
		
		
		originPosition=GameConstants.stringToInt(str, i+0, -1);
		totalElapsed=GameConstants.stringToLong(str, i+5, 0);
		explosionElapsed=GameConstants.stringToLong(str, i+5+1*15, 0);
		moveTime=GameConstants.stringToLong(str, i+5+2*15, 0);
		inMove=GameConstants.stringToBoolean(str, i+5+3*15, false);
		inExplosion=GameConstants.stringToBoolean(str, i+5+3*15+1, false);
		
		needsRepaint = true;
		
		return true;
	}

	@Override
	public void restoreState(Bundle bundle) {
		
		super.restoreState(bundle);

		originPosition = bundle.getInt("originPosition", -1);
		totalElapsed = bundle.getLong("totalElapsed", 0);
		explosionElapsed = bundle.getLong("explosionElapsed", 0);
		moveTime = bundle.getLong("moveTime", 0);
		inMove = bundle.getBoolean("inMove", false);
		inExplosion = bundle.getBoolean("inExplosion", false);

	}



	/**
	 * Treats the first argument as column and the second as row, as the constructor passes them.
	 * For example, row 0, column 0 gives slot 2 and row 1, column 0 gives slot 3; anything else
	 * gives -1.
	 */
	private int calcPosition(int aColor, int aPebbles) {
		
		int result = -1;
		
		if(aPebbles==0) {
			if(aColor==0) result = 2;
			else if(aColor==1) result = 1;
			else if(aColor==2) result = 0;
		}
		else if(aPebbles==1) {
			if(aColor==0) result = 3;
			else if(aColor==1) result = 4;
			else if(aColor==2) result = 5;
		}
		
		return result;
	}
	/**
	 * Inverse of calcPosition for the column, e.g. slot 4 gives column 1. A slot outside 0–5 logs
	 * an error and returns -1.
	 */
	private int calcXfromPosition(int aPosition) {

		if((aPosition==0)||(aPosition==5)) return 2;
		else if((aPosition==1)||(aPosition==4)) return 1;
		else if((aPosition==2)||(aPosition==3)) return 0;		
		else {
			Log.e("Trigo","BoardTriangleChallenge " + String.valueOf(aPosition) + " - illegal calc position - X");
			return -1;
		}			
	}
	private int calcYfromPosition(int aPosition) {

		if((aPosition==0)||(aPosition==1)||(aPosition==2)) return 0;		
		else if((aPosition==3)||(aPosition==4)||(aPosition==5)) return 1;
		else {
			Log.e("Trigo","BoardTriangleChallenge " + String.valueOf(aPosition) + " - illegal calc position - Y");
			return -1;
		}			
	}
	
	public void randomFill() {
		
		// One fill in ten is a joker (COLOR_JOKER) when jokers are on. Origin -1 makes the piece
		// slide in from before position 0.
		if((board.random.nextInt(GameConstants.jokerProbability)==0)&&(board.includeJokers)) {
			set(GameConstants.COLOR_JOKER,0,-1,0);
		}
		else {
			set(board.random.nextInt(board.maxColor)+1, board.random.nextInt(board.maxPebble+1),-1,0);
		}
	}
	
	// handleUpdate flag serves for optimizing the unnecessary redraws
	private boolean huResult;
	/**
	 * Returns true when either animation ran this tick. Passing moveTime calls clearAnimation,
	 * which also ends any explosion still running.
	 */
	public boolean handleUpdates(long aElapsedTime) {
		
		huResult = false;
		
		if(inExplosion) {
			explosionElapsed+=aElapsedTime;
			if(explosionElapsed > GraphicsConstants.CHALLENGE_BOARD_EXPLOSION_DURATION) {
				inExplosion=false;
				needsRepaint = true;
			}
			huResult = true;
		}
		if(inMove) {
			totalElapsed+=aElapsedTime;
			if(totalElapsed > moveTime) {
				clearAnimation();
			}
			huResult = true;
		}
		return huResult;
	}

	public void blowUp() {

		explosionElapsed=0;
		inExplosion=true;
		needsRepaint =true;
	}
	
	/**
	 * Copies the piece together with its origin and elapsed time, so the slide continues from
	 * where the source had reached.
	 */
	public void set(BoardTriangleChallenge aTriangle) {
		
		set(aTriangle.color, aTriangle.pebbles, aTriangle.originPosition, aTriangle.totalElapsed);
	}
	
	public void set(int aColor, int aPebbles, int aOriginPosition, long aTotalElapsed) {
		
		set(aColor, aPebbles);
		// Assigned after set(aColor, aPebbles), because that call resets originPosition to
		// position.
		originPosition=aOriginPosition;
		if(originPosition!=position) {
			totalElapsed = aTotalElapsed;
			if(totalElapsed==0) totalElapsed=1;
			// Each slot step takes a sixth of CHALLENGE_BOARD_TRIANGLE_DURATION. From origin -1 to
			// slot 2 is three steps, so the move lasts half the duration.
			moveTime = ((position-originPosition)*GraphicsConstants.CHALLENGE_BOARD_TRIANGLE_DURATION)/6;
			inMove=true;
		}
		else clearAnimation();
	}
	
	@Override
	public void set(int aColor, int aPebbles) {

		super.set(aColor, aPebbles);
		
		clearAnimation();
	}	
	
	BoardTriangleChallenge(int aColumn, int aRow, GraphicsConstants aGc, Board aBoard) {
		
		super(aColumn, aRow, aGc, aBoard);

		position = calcPosition(aColumn, aRow);
		
		clearOnDraw = false;
		
		clearAnimation();
	}
	
	@Override
	public void clear() {
		remove();
		clearAnimation();
	}
	
	/**
	 * Returns to rest. Setting originPosition to position is what marks the triangle as not
	 * moving.
	 */
	private void clearAnimation() {
		
		inExplosion=false;
		explosionElapsed=0;
		inMove=false;
		totalElapsed=0;
		moveTime = 0;
		originPosition=position;
		needsRepaint=true;
	}
	
	@Override
	public boolean needsRepaint() {
		
		// Also true throughout a move or explosion, so every frame of the animation is redrawn.
		return((needsRepaint)||(isHighlighted)||(inMove)||(inExplosion));
	}
	
	private float tempPosition() {		
		// Linear interpolation between origin and slot. With origin -1, slot 2 and half of
		// moveTime elapsed: 3*0.5-1 = 0.5.
		return (float)(position-originPosition)*totalElapsed/moveTime+originPosition;
	}
	
	/**
	 * Scratch values, overwritten on each call.
	 */
	private int tempPos;
	private float deltaFactor;
	private float tempPosition;
	@Override
	public int xShift(int aX, int aY) {
		
		// tempPos is the cell drawn and deltaFactor the fraction still to travel. At 0.5 the piece
		// is drawn in slot 1 shifted half of aX. Slots 0–2 run right to left, so that shift is
		// positive; slots 4–5 run left to right, so it is negative. Slot 3 lies straight below
		// slot 2, so it gets no horizontal shift.
		if(inMove) {
			
			tempPos = (int)Math.ceil(tempPosition());
			deltaFactor = tempPos-tempPosition();
			
			if(tempPos<=2)	return Math.round(deltaFactor*aX);
			else if(tempPos>=4) return -Math.round(deltaFactor*aX);
			else return 0;
			
		}
		else return super.xShift(aX, aY);
	}

	@Override
	public int yShift(int aX, int aY) {
		
		if(inMove) {
			
			tempPos = (int)Math.ceil(tempPosition());
			deltaFactor = tempPos-tempPosition();

			// Only the step into slot 3 moves vertically, upward by the remaining fraction of aY.
			if((tempPos<=2)||(tempPos>=4)) return 0;	
			else return -Math.round(deltaFactor*aY);
		}
		else return super.xShift(aX, aY);
	}
	
	@Override
	public int transformedX() {
		
		if(inMove) {
			
			tempPosition = tempPosition();
			// Clamped to 0–5 so calcXfromPosition never sees an out-of-range slot, e.g. while
			// coming from origin -1.
			if(tempPosition<0) tempPosition=0;
			else if (tempPosition>5) tempPosition=5;
			return calcXfromPosition((int)Math.ceil(tempPosition));
		}
		else return x;	
	}		
	
	@Override
	public int transformedY() {
		
		if(inMove) {
			
			tempPosition = tempPosition();
			if(tempPosition<0) tempPosition=0;
			else if (tempPosition>5) tempPosition=5;
			
			// Debug trace limited to the triangle at slot 0.
			if(GameConstants.SHOW_LOG) {
				if(position==0)
					Log.i("Trigo","Triangle at Position " 
							+ String.valueOf(position) + " starting from position " 
							+ String.valueOf(originPosition) + " is currently at position " 
							+ String.valueOf(tempPosition()) + " - calcX=" + String.valueOf(calcXfromPosition(Math.round(tempPosition))) 
							+ " - calcY=" + String.valueOf(calcYfromPosition(Math.round(tempPosition)) ));
			}
			return calcYfromPosition((int)Math.ceil(tempPosition));
		}
		else return y;
	}
	
	@Override
	public boolean specialDraw() {
		// Only an explosion needs the special draw path.
		return inExplosion;
	}
	
	@Override
	public Bitmap getBitmap() {
		
		if(inExplosion) {
			// Frames count down as the explosion runs. With 10 frames, 300 ms gives index 5 and
			// 600 ms gives 0; a draw before the first update (0 ms) shows the first frame too.
			return gc.exploBitmap[0][gc.EXPLOSION_FRAMES[0]-Math.max(1, (int)Math.ceil(explosionElapsed/(float)GraphicsConstants.CHALLENGE_BOARD_EXPLOSION_DURATION*gc.EXPLOSION_FRAMES[0]))];
		}
		else {
			
			return super.getBitmap();
		}
	}		

}
