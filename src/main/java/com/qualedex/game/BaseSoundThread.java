package com.qualedex.game;

import android.content.Context;

/**
 * Loads the sounds, then serves the requests in BaseSoundConstants until interrupted.
 */
public class BaseSoundThread extends Thread {

	private static final long SLEEP_TIME = 20;

	public Context context;
	protected BaseSoundConstants sc;

	public BaseSoundThread() {
		super("SoundThread");
	}

	public void onResume() {
	}

	/**
	 * Called with the stream ID of every effect that was started.
	 */
	protected void soundStarted(int sound, int streamID) {
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			if (!sc.soundsLoaded)
				sc.loadSounds(context);
			if (sc.stopAllSounds) {
				sc.stopSounds();
				sc.stopAllSounds = false;
			}
			sc.handleMusic();
			for (int i = 0; i < sc.playSound.length; i++) {
				if (sc.playSound[i]) {
					sc.playSound[i] = false;
					int streamID = sc.play(i);
					if (streamID != 0)
						soundStarted(i, streamID);
				}
			}
			try {
				sleep(SLEEP_TIME);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
