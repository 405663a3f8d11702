package com.qualedex.game;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceHolder;

import com.qualedex.framework.Storage;

/**
 * The frame loop: shows a loading screen until the scaled images exist, then updates and draws
 * the current game status about 30 times a second until interrupted.
 */
public class BaseGameThread extends Thread {

	private static final long FRAME_TIME = 33;

	private App app;
	private BaseGraphicsConstants gc;
	private SurfaceHolder surfaceHolder;
	private volatile long startTime = System.currentTimeMillis();

	/** milliseconds since the previous frame */
	protected long elapsed;
	/** whole seconds since the last resetTime() */
	protected long secondsRun;
	protected volatile boolean gotSurface = false;
	/** -1 forces the buffered screens to be painted again */
	protected volatile int lastPaintedStatus = -1;

	public BaseGameThread(App app, Storage storage, String threadName, boolean scalePixelsWithDensity) {
		super(threadName);
		this.app = app;
	}

	public void init(App app, BaseGraphicsConstants gc) {
		this.app = app;
		this.gc = gc;
	}

	public App getApp() {
		return app;
	}

	public BaseGameView getGameView() {
		return app.getGameView();
	}

	public BaseGraphicsConstants getGc() {
		return gc;
	}

	public void resetTime() {
		startTime = System.currentTimeMillis();
		secondsRun = 0;
	}

	/**
	 * A null holder means the surface is gone. Taking the holder's lock waits for a frame that
	 * is being drawn.
	 */
	void setSurface(SurfaceHolder holder) {
		if (holder == null && surfaceHolder != null) {
			synchronized (surfaceHolder) {
				gotSurface = false;
			}
		} else {
			surfaceHolder = holder;
			gotSurface = holder != null;
		}
	}

	public void updateShaderPaints(long elapsed) {
	}

	public void performStatusIndependentAction() {
	}

	public void performGameStatusSpecificAction(int status) {
	}

	public void drawPlayfield(Canvas c, int status, long elapsed) {
	}

	public void handleDrawUpdates(Canvas c, long elapsed) {
	}

	protected void lockCanvasAndDraw(int status) {
		if (!gotSurface || !gc.imagesCreated)
			return;
		draw(status);
	}

	/**
	 * Status -1 draws the loading screen: the publisher image, the loading image and a bar that
	 * grows with the scaling progress.
	 */
	private void draw(int status) {
		SurfaceHolder holder = surfaceHolder;
		Canvas c = null;
		try {
			c = holder.lockCanvas();
			if (c == null)
				return;
			synchronized (holder) {
				if (!gotSurface)
					return;
				if (status >= 0) {
					drawPlayfield(c, status, elapsed);
					handleDrawUpdates(c, elapsed);
				} else {
					c.drawColor(Color.BLACK);
					int y = (c.getHeight() - gc.qualedexBitmap.getHeight()) / 2;
					c.drawBitmap(gc.qualedexBitmap, (c.getWidth() - gc.qualedexBitmap.getWidth()) / 2, y, gc.loadingPaint);
					y += gc.qualedexBitmap.getHeight() + gc.padding;
					c.drawBitmap(gc.loadingBitmap, (c.getWidth() - gc.loadingBitmap.getWidth()) / 2, y, gc.loadingPaint);
					y += gc.loadingBitmap.getHeight() + gc.padding;
					c.drawRect(0, y, c.getWidth() * gc.scalingPercent / 100f, y + gc.padding * 4, gc.loadingBarPaint);
				}
			}
		} finally {
			if (c != null)
				holder.unlockCanvasAndPost(c);
		}
	}

	@Override
	public void run() {
		long last = System.currentTimeMillis();
		while (!isInterrupted()) {
			long now = System.currentTimeMillis();
			elapsed = now - last;
			last = now;
			secondsRun = (now - startTime) / 1000;

			if (!gc.imagesCreated) {
				if (gotSurface && gc.loadingBarPaint != null)
					draw(-1);
			} else {
				performStatusIndependentAction();
				updateShaderPaints(elapsed);
				performGameStatusSpecificAction(BaseGameConstants.gameStatus);
			}

			try {
				sleep(Math.max(1, FRAME_TIME - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
