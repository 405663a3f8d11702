package com.qualedex.game;

/**
 * Does the slow work off the frame loop: rebuilds the scaled images when the surface size
 * changes, and checks the ad about once a second.
 */
public class BaseHelperThread extends Thread {

	private static final long AD_CHECK_TIME = 1000;

	private App app;
	protected BaseGraphicsConstants gc;
	private int resizeWidth, resizeHeight;
	private boolean resizeRequested = false;

	public BaseHelperThread() {
		super("HelperThread");
	}

	public void init(App app, BaseGraphicsConstants gc) {
		this.app = app;
		this.gc = gc;
	}

	public App getApp() {
		return app;
	}

	public synchronized void requestResize(int width, int height) {
		resizeWidth = width;
		resizeHeight = height;
		resizeRequested = true;
		notify();
	}

	public void innerResize() {
	}

	public void handleAd() {
	}

	public void releaseAll() {
		gc = null;
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			int width, height;
			synchronized (this) {
				try {
					if (!resizeRequested)
						wait(AD_CHECK_TIME);
				} catch (InterruptedException e) {
					return;
				}
				width = resizeRequested ? resizeWidth : 0;
				height = resizeHeight;
				resizeRequested = false;
			}
			if (width > 0) {
				// The frame loop draws nothing while the images are rebuilt.
				if (width != gc.old_width || height != gc.old_height)
					gc.imagesCreated = false;
				gc.GenerateScaledImages(width, height, app);
				innerResize();
				app.getGameView().getGameThread().lastPaintedStatus = -1;
			}
			handleAd();
		}
	}
}
