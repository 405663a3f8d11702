package com.qualedex.game;

import android.content.Context;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Sound requests shared between the game and the sound thread. A set flag in playSound or
 * playMusic asks the sound thread to play that pool sample or music track once.
 */
public class BaseSoundConstants {

	private static final int SOUNDS = 16;
	private static final int MUSIC = 10;

	public boolean[] playSound;
	public boolean[] playMusic;
	public boolean stopAllSounds = false;
	public SoundPool soundPool;

	/** Pool key (the index into playSound) to the sample ID that SoundPool.load returned. */
	protected HashMap<Integer, Integer> soundPoolMap = new HashMap<>();
	protected boolean soundsLoaded = false;
	protected boolean isInitialized = false;
	protected float defaultVolume = 1;

	public BaseSoundConstants() {
	}

	/**
	 * May run more than once: the request arrays are kept, so pending requests survive.
	 */
	public void init(Context context) {
		if (playSound == null)
			playSound = new boolean[SOUNDS];
		if (playMusic == null)
			playMusic = new boolean[MUSIC];
		isInitialized = true;
	}

	public void stopSounds() {
	}

	public void releaseAll(boolean releaseResources) {
	}

	public void loadSounds(Context context) {
	}

	public void handleMusic() {
	}

	/**
	 * Plays pool sample i at the default volume and returns its stream ID, or 0 when effects
	 * are off or the samples are not loaded.
	 */
	protected int play(int i) {
		Integer sample = soundPoolMap == null ? null : soundPoolMap.get(i);
		if (!BaseGameConstants.playSFX || !soundsLoaded || soundPool == null || sample == null)
			return 0;
		return soundPool.play(sample, defaultVolume, defaultVolume, 1, 0, 1f);
	}
}
