/*
 * Helper thread that, on resize, fits the playfield to the current game's grid and repaints it.
 */
package com.qualedex.trigomania;

import com.qualedex.gameWithAds.BaseHelperThreadWithAds;

class HelperThread extends BaseHelperThreadWithAds {
    public GameMechanics game;

    @Override
    public void innerResize() {
        // Without a game, the playfield is sized for 0 columns and 0 rows.
        if (game != null) {
            // reset field size
            ((GraphicsConstants) gc).updatePlayfieldOffset(game.playfield.columns, game.playfield.rows);

            game.updateOrientation();
            game.requestRepaint();
        } else {
            // reset field size
            ((GraphicsConstants) gc).updatePlayfieldOffset(0, 0);
        }
    }

    @Override
    public void releaseAll() {
        super.releaseAll();
        game = null;
    }
}
