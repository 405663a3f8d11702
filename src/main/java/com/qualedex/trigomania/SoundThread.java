/*
 * Extends the base sound thread to request the welcome music on resume in certain game statuses.
 * It also remembers the stream of the latest siren so that siren can be stopped later.
 */
package com.qualedex.trigomania;

import com.qualedex.game.BaseSoundThread;

public class SoundThread extends BaseSoundThread {

    /**
     * -1 means no siren has started; only the latest siren's stream is kept.
     */
    private int sirenID = -1;

    @Override
    public void onResume(){

        // init music, if not already playing
        if (GameConstants.playMusic){
            // Sets only a request flag; SoundConstants.handleMusic plays it.
            if ((GameConstants.gameStatus == 2) || (GameConstants.gameStatus == GameConstants.IN_LEVEL_SELECT)){
                this.sc.playMusic[0] = true;
            }
        }
    }

    @Override
    protected void soundStarted(int sound, int streamID){
        // sounds 9 to 11 are the sirens
        if (sound >= 9 && sound <= 11)
            this.sirenID = streamID;
    }

    public void stopSiren(){
        if (this.sirenID != -1){
            try {
                // Any exception is swallowed, for example when releaseAll(true) has set soundPool
                // to null; sirenID is not reset afterwards.
                this.sc.soundPool.stop(this.sirenID);
            } catch (Exception e) {

            }

        }
    }

}
