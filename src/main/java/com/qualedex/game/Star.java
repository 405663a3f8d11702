package com.qualedex.game;

import android.graphics.Canvas;

/**
 * a single moving star
 */
public class Star {
	private BaseGraphicsConstants gc;

	private int x, y, z;
	private int start_x, start_y, start_z;
	private int target_x, target_y, target_z;
	private long moveTime;

	private long totalElapsed;

	private boolean isInMovement;

	private float x_progress = 0;
	private float y_progress = 0;
	private float z_progress = 0;

	private float y_relation = 0;
	private float z_relation = 0;

	private float delta_x = 0;

	private int drawI;

	/**
	 * initializes this star for movement
	 * 
	 * @param start_x
	 *            the source x position
	 * @param start_y
	 *            the source y position
	 * @param start_z
	 *            the source size
	 * @param target_x
	 *            the target x position
	 * @param target_y
	 *            the target y position
	 * @param target_z
	 *            the target size
	 * @param moveTime
	 *            the desired moveTime in milliseconds
	 */
	public void init(int start_x, int start_y, int start_z, int target_x,
			int target_y, int target_z, long moveTime) {
		this.start_x = start_x;
		this.start_y = start_y;
		this.start_z = start_z;
		x = start_x;
		y = start_y;
		z = start_z;
		this.target_x = target_x;
		this.target_y = target_y;
		this.target_z = target_z;
		this.moveTime = moveTime;
		totalElapsed = 0;
		isInMovement = true;
	}

	/**
	 * creates a new, uninitialized star
	 * 
	 * @param gc
	 *            the reference to the graphics constants
	 */
	Star(BaseGraphicsConstants gc) {
		this.gc = gc;
		clear();
	}

	/**
	 * sets the movetime of this star to 0, and kills its state to be moving
	 */
	public void clear() {
		moveTime = 0;
		isInMovement = false;
	}

	/**
	 * @param elapsed
	 *            the elapsed milliseconds
	 * @return false while this star is still moving, true if it is inactive
	 *         (has ended or was not moving)
	 */
	public boolean handleUpdates(long elapsed) {
		if (isInMovement) {
			// not yet terminated
			totalElapsed += elapsed;
			// Slopes of y and z per unit of x. They need target_x != start_x; otherwise the
			// division yields infinity or NaN.
			y_relation = ((float) target_y - start_y) / ((float) target_x - start_x);
			z_relation = ((float) target_z - start_z) / ((float) target_x - start_x);
			delta_x = (target_x - start_x);

			// x moves linearly with time, truncated to whole pixels.
			x_progress = (int) ((float) totalElapsed / moveTime * (target_x - start_x));
			x = start_x + (int) x_progress;
			// Quadratic ease-out: at x_progress = delta_x this gives y_relation * delta_x, exactly
			// target_y - start_y. For example, with delta_x 100 and y distance 50, halfway gives
			// 50 * (1 - 0.25) = 37.5, so y = 37.
			y_progress = x_progress
					* ((2 * y_relation) - (y_relation / delta_x) * x_progress);
			y = start_y + (int) y_progress;
			z_progress = x_progress
					* ((2 * z_relation) - (z_relation / delta_x) * x_progress);
			z = start_z + (int) z_progress;

			// starPaint is shared by all stars, so the alpha set by the most recently updated star
			// applies to every draw. It falls linearly from 250 to 50 over moveTime.
			gc.starPaint
					.setAlpha(Math.round((1f - ((float) totalElapsed / moveTime)) * 200f + 50f));

			// The star stops as soon as any coordinate passes its target in the direction of
			// travel.
			if ((start_z <= target_z && z <= target_z)
					|| (start_z > target_z && z > target_z)) {
				if ((start_x <= target_x && x <= target_x)
						|| (start_x > target_x && x > target_x)) {
					if ((start_y <= target_y && y <= target_y)
							|| (start_y > target_y && y > target_y)) {
						// still within the range of the movement
						return false;
					}
				}
			}

			// we went out of specified range, so we are dead
			isInMovement = false;
		}

		// Returns true both when the movement just ended and when the star was not moving.
		return true;
	}

	/**
	 * draws this to the given Canvas
	 * 
	 * @param canvas
	 *            the canvas which is to be drawn to
	 */
	public void draw(Canvas canvas) {
		if (isInMovement) {
			// still in state where it should be drawn
			drawI = (int) (Math.floor((float) totalElapsed / moveTime
					* BaseGraphicsConstants.STAR_BITMAPS * 2.0f));

			while (drawI >= BaseGraphicsConstants.STAR_BITMAPS) {
				drawI = drawI - BaseGraphicsConstants.STAR_BITMAPS;
			}

			if (drawI < 0)
				drawI = BaseGraphicsConstants.STAR_BITMAPS - 1;

			// now draw according to state
			canvas.drawBitmap(gc.starBitmap[drawI], x, y, gc.starPaint);
		}
	}
}
