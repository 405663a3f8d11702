/*
 * Sets up and tears down the game's sounds: short clips go into a SoundPool, and the welcome music
 * is a separate Sound object. Each clip's game ID is mapped in soundPoolMap to the sample ID the
 * pool returns when it loads that clip. Music plays on request: something sets playMusic[0], and
 * handleMusic clears that flag and starts the welcome music. loadSounds must run before
 * handleMusic and before releaseAll(true), because both use the pool and the map. releaseAll(true)
 * sets both to null, so they are unusable until loadSounds runs again.
 */
package com.qualedex.trigomania;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.qualedex.framework.Sound;
import com.qualedex.game.BaseSoundConstants;

import java.util.HashMap;

public class SoundConstants extends BaseSoundConstants {

    // S O U N D S   E F F E C T S
    public final int WELCOME_SOUND = 0;
    /**
     * These IDs are keys of soundPoolMap, not pool sample IDs; the siren IDs 9 to 11 are the exact
     * range SoundThread.soundStarted treats as sirens.
     */
    final public int CONFLICT_SOUND = 0;
    final public int WON_SOUND = 1;
    final public int LEVEL_COMPLETE_SOUND = 2;
    final public int CLING_SOUND = 3;
    final public int CLICK_SOUND = 4;
    final public int BEAT_SOUND = 5;
    final public int ORGAN_SOUND = 6;
    final public int BOMB_SOUND = 7;
    final public int BEACH_SOUND = 8;
    final public int SIREN_TWOSEC_SOUND = 9;
    final public int SIREN_ONEHALFSEC_SOUND = 10;
    final public int SIREN_ONESEC_SOUND = 11;

    // classes
    public Sound welcomeSound;

    public SoundConstants(){
    }

    /**
     * Acts only once isInitialized is set; it stops the welcome music and drops pending music
     * requests, but leaves streams already playing in the pool alone.
     */
    @Override
    public void stopSounds(){
        if (GameConstants.SHOW_LOG)
            Log.i(GameConstants.LOG_NAME, "stopSounds()");

        // release music
        if (this.isInitialized){

            // Welcome Music
            if (this.welcomeSound != null)
                this.welcomeSound.stop();

            // iterate over music
            for (int i=0; i<10; i++){
                // Clearing the request flags keeps handleMusic from restarting music that was just
                // stopped.
                this.playMusic[i] = false;
            }
        }
    }

    /**
     * The welcome music is released on every call, while the pool samples are freed only when
     * releaseResources is true, which dereferences soundPool and soundPoolMap and so requires a
     * prior loadSounds.
     */
    @Override
    public void releaseAll(boolean releaseResources) {
        if (GameConstants.SHOW_LOG)
            Log.i(GameConstants.LOG_NAME, "releaseSounds()");

        // Welcome Sound
        if (this.welcomeSound != null)
            this.welcomeSound.release();

        // release resources
        if (releaseResources) {

            // sample data
            this.soundPool.unload(this.soundPoolMap.get(this.CONFLICT_SOUND));
            this.soundPool.unload(this.soundPoolMap.get(this.WON_SOUND));
            this.soundPool.unload(this.soundPoolMap.get(this.LEVEL_COMPLETE_SOUND));
            this.soundPool.unload(this.soundPoolMap.get(this.CLING_SOUND));
            this.soundPool.unload(this.soundPoolMap.get(this.CLICK_SOUND));
            this.soundPool.unload(this.soundPoolMap.get(this.BEAT_SOUND));
            this.soundPool.unload(this.soundPoolMap.get(this.ORGAN_SOUND));
            this.soundPool.unload(this.soundPoolMap.get(this.BOMB_SOUND));
            this.soundPool.unload(this.soundPoolMap.get(this.BEACH_SOUND));
            this.soundPool.unload(this.soundPoolMap.get(this.SIREN_ONESEC_SOUND));
            this.soundPool.unload(this.soundPoolMap.get(this.SIREN_ONEHALFSEC_SOUND));
            this.soundPool.unload(this.soundPoolMap.get(this.SIREN_TWOSEC_SOUND));

            // sound pool map
            this.soundPool.release();
            // After this, anything using the pool or map fails until loadSounds builds them again.
            this.soundPool = null;
            this.soundPoolMap = null;
        }
    }

    /**
     * super.init runs first so the base state is in place before any sound object is created.
     */
    @Override
    public void loadSounds(Context context){
        // init
        super.init(context);

        if (GameConstants.SHOW_LOG)
            Log.i(GameConstants.LOG_NAME, "initSounds()");

        // sound object array
        this.stopAllSounds = false;

        // load music
        this.welcomeSound = new Sound(context, R.raw.africans, true, 1.0f);

        // At most 4 streams play at once on the music stream; each load returns a sample ID stored
        // under the game ID, with priority 1. SoundPool loads asynchronously, so a clip may not be
        // playable straight away.
        this.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        this.soundPoolMap = new HashMap<>();
        this.soundPoolMap.put(CONFLICT_SOUND, this.soundPool.load(context, R.raw.conflict, 1));
        this.soundPoolMap.put(WON_SOUND, this.soundPool.load(context, R.raw.won, 1));
        this.soundPoolMap.put(LEVEL_COMPLETE_SOUND, this.soundPool.load(context, R.raw.bell1, 1));
        this.soundPoolMap.put(CLING_SOUND, this.soundPool.load(context, R.raw.cling, 1));
        this.soundPoolMap.put(CLICK_SOUND, this.soundPool.load(context, R.raw.click, 1));
        this.soundPoolMap.put(BEAT_SOUND, this.soundPool.load(context, R.raw.beat, 1));
        this.soundPoolMap.put(ORGAN_SOUND, this.soundPool.load(context, R.raw.organ, 1));
        this.soundPoolMap.put(BOMB_SOUND, this.soundPool.load(context, R.raw.bomb, 1));
        this.soundPoolMap.put(BEACH_SOUND, this.soundPool.load(context, R.raw.beach, 1));
        this.soundPoolMap.put(SIREN_ONESEC_SOUND, this.soundPool.load(context, R.raw.siren1sec, 1));
        this.soundPoolMap.put(SIREN_ONEHALFSEC_SOUND, this.soundPool.load(context, R.raw.siren1halfsec, 1));
        this.soundPoolMap.put(SIREN_TWOSEC_SOUND, this.soundPool.load(context, R.raw.siren2sec, 1));

        // activate sounds
        this.defaultVolume = 1;
        // soundsLoaded is what lets handleMusic act.
        this.soundsLoaded = true;
    }

    /**
     * The request flag is cleared before the music setting is checked, so a request made while
     * music is off is dropped rather than kept for later.
     */
    @Override
    public void handleMusic(){
        // any music to be started?
        // Music only in a few game statuses -> see SoundThread.onResume()
        if (this.soundsLoaded){
            if (this.playMusic[0]){
                this.playMusic[0] = false;
                if (GameConstants.playMusic){

                    //  Welcome Music
                    this.welcomeSound.play();
                }
            }

        }
    }

}
