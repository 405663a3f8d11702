package com.qualedex.game;

import android.content.Context;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.qualedex.framework.Storage;

/**
 * The game's surface. It creates and starts the frame, helper and sound threads, and hands the
 * surface and its size on to them.
 */
public class BaseGameView extends SurfaceView implements SurfaceHolder.Callback {

	private App app;
	private BaseGameThread gameThread;
	private BaseHelperThread helperThread;
	private BaseSoundThread soundThread;

	public BaseGameView(Context context, App app) {
		super(context);
		this.app = app;
		getHolder().addCallback(this);
		setFocusable(true);

		gameThread = createGameThread(app, app.storage, "GameThread", true);
		gameThread.init(app, app.getGc());
		helperThread = createHelperThread();
		helperThread.init(app, app.getGc());
		soundThread = createSoundThread();
		soundThread.sc = app.getSc();
	}

	/**
	 * Starts the three threads; called once the view is the activity's content.
	 */
	void startThreads() {
		gameThread.start();
		helperThread.start();
		soundThread.start();
	}

	/**
	 * Interrupts the three threads and waits until they have ended.
	 */
	void stopThreads() {
		for (Thread t : new Thread[] {gameThread, helperThread, soundThread}) {
			t.interrupt();
			try {
				t.join(2000);
			} catch (InterruptedException e) {
			}
		}
	}

	public App getApplication() {
		return app;
	}

	public Bundle saveState() {
		return new Bundle();
	}

	public void restoreState(Bundle state) {
	}

	public BaseGameThread createGameThread(App app, Storage storage, String threadName, boolean scalePixelsWithDensity) {
		return new BaseGameThread(app, storage, threadName, scalePixelsWithDensity);
	}

	public BaseHelperThread createHelperThread() {
		return new BaseHelperThread();
	}

	public BaseSoundThread createSoundThread() {
		return new BaseSoundThread();
	}

	public BaseGameThread getGameThread() {
		return gameThread;
	}

	public BaseHelperThread getHelperThread() {
		return helperThread;
	}

	public BaseSoundThread getSoundThread() {
		return soundThread;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		app.getGc().surfaceExists = true;
	}

	/**
	 * The images are resized on the helper thread, so this returns at once.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		gameThread.setSurface(holder);
		helperThread.requestResize(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		app.getGc().surfaceExists = false;
		gameThread.setSurface(null);
	}
}
