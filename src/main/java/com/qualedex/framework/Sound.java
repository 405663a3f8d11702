/*
 * Wraps MediaPlayer playback of one sound resource; play does nothing unless
 * BaseGameConstants.playMusic is set. A looping sound keeps a second prepared player chained with
 * setNextMediaPlayer, and the completion callback swaps it in and queues a new one, so mpa and
 * nextPlayer are kept as a pair. On IllegalStateException, players are released and rebuilt
 * through initializeMediaPlayer, which reuses the stored context, resource and volume.
 */
package com.qualedex.framework;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.qualedex.game.BaseGameConstants;

/**
 * Class for sound playback.
 */
public class Sound implements MediaPlayer.OnCompletionListener {

	private Context context;							/* Context				*/

	private boolean loops;								/* Loop flag			*/
	private int resid;									/* Sound ID				*/
	private float volume;								/* Volume				*/
	
	private MediaPlayer mpa;							/* MediaPlayers			*/
	private MediaPlayer nextPlayer;
	
	@Override
	public void onCompletion(MediaPlayer mpa) {
		// The parameter mpa shadows the field, so stop and release act on the player that just
		// finished, while this.mpa is reassigned to the queued player.
		mpa.stop();
		if (loops) {
			// The queued player becomes current and a new one is chained behind it, so each
			// completion hands over to an already prepared player.
			nextPlayer.start();
			this.mpa = nextPlayer;
	     	nextPlayer = initializeMediaPlayer();
	     	this.mpa.setNextMediaPlayer(nextPlayer);
		}
		mpa.release();
	} // end of onCompletion()
		
	/**
	 * Plays the sound.
	 */
	public void play() {
		
		if (BaseGameConstants.playMusic) {
			if (mpa == null) {
				Log.i("GAMESTUDIO GAME - SOUND", "Play: Initializing");
		     	mpa = initializeMediaPlayer();
		     	if (mpa != null) {
		     		mpa.start();
		     	}
		     } else if (mpa != null) {
		     	try {
		     		if (!mpa.isPlaying()) {
		     			Log.i("GAMESTUDIO GAME - SOUND", "Play: Starting");
		     			mpa.start();
		     		} else {
		     			Log.i("GAMESTUDIO GAME - SOUND", "Play: Restarting");
	     				// Rewinding before start makes a play call during playback restart the
	     				// sound from the beginning.
	     				mpa.pause();
	     				mpa.seekTo(0);
	     				mpa.start();
		     		}
		     	} catch (IllegalStateException e) {
		     		Log.i("GAMESTUDIO GAME - SOUND", "Play: IllegalState");
		     		e.printStackTrace();
		     		// A player in an invalid state is thrown away and replaced by a freshly
		     		// created one.
		     		mpa.release();
		     		mpa = initializeMediaPlayer();
		     		mpa.start();
		     	}
		     }
		}
		
	} // end of play()
	
	/**
	 * Close the sound.
	 */
	public void release() {
     	if (mpa != null) {
     		try {
     			mpa.stop();
     			mpa.release();
         		mpa = null;
     		} catch (IllegalStateException e) {
     		}
     	}
     	// A looping sound also holds its queued player.
     	if (nextPlayer != null) {
     		nextPlayer.release();
     		nextPlayer = null;
     	}
	} // end of release()
	
	/**
	 * Stop the sound.
	 */
	public void stop() {
		if (mpa != null) {
			try {
				if (mpa.isPlaying()) {
					// Stop only rewinds and pauses, keeping the player prepared so play can start
					// it again without re-creating it.
					mpa.seekTo(0);
					mpa.pause();
				}
			} catch (IllegalStateException e) {
				// Recovery rebuilds the current player and, for looping sounds, re-chains a new
				// queued player.
				if (mpa != null) {
					mpa.release();
				}
				if (nextPlayer != null) {
					nextPlayer.release();
				}
				mpa = initializeMediaPlayer();
				if (loops) {
					nextPlayer = initializeMediaPlayer();
					mpa.setNextMediaPlayer(nextPlayer);
				}
			}
			try {
				if (nextPlayer != null) {
					if (nextPlayer.isPlaying()) {
						nextPlayer.seekTo(0);
						nextPlayer.pause();
					}
				}
			} catch (IllegalStateException e) {
				if (mpa != null) {
					mpa.release();
				}
				if (nextPlayer != null) {
					nextPlayer.release();
				}
				mpa = initializeMediaPlayer();
				if (loops) {
					nextPlayer = initializeMediaPlayer();
					mpa.setNextMediaPlayer(nextPlayer);
				}
			}
		}
	} // end of stop()
	
	private MediaPlayer initializeMediaPlayer() {
		// MediaPlayer.create returns null when the resource cannot be prepared, which play checks
		// before starting.
		MediaPlayer mpa = MediaPlayer.create(context, resid);
		if (mpa != null) {
	    	mpa.setOnCompletionListener(this);
			// Only volumes below 1.0 are applied, to both channels; for example 0.5f sets left and
			// right to 0.5.
			if (volume < 1.0f) {
				mpa.setVolume(volume, volume);
			}
		}
		return mpa;
	} // end of initializeMediaPlayer()

	/**
	 * Sound initialization.
	 * 
	 * @param context			context
	 * @param resid				ID of sound resource
	 * @param loops				loop flag
	 * @param volume			playback volume
	 */
	public Sound(Context context, int resid, boolean loops, float volume) {
	     this.context = context;
	     this.resid = resid;
	     this.loops = loops;
	     this.volume = volume;
	     
	     mpa = initializeMediaPlayer();
	     
	     if (loops) {
	     	 nextPlayer = initializeMediaPlayer();
	     	 mpa.setNextMediaPlayer(nextPlayer);
	     }
	     
	} // end of Sound
	
} // end of class Sound
