/*
 * Fills and checks the classic-mode playfield: every corner of every cell is made valid, a share
 * of them is randomly pre-filled, and the field is complete once every corner is filled. The
 * tutorial variant starts from an empty field with four fixed triangles.
 */
package com.qualedex.trigomania;

public class ClassicPlayfield extends Playfield {
    ClassicPlayfield(GraphicsConstants graphicsConstants) {
        super(graphicsConstants);
    }

    @Override
    public void tutorialFill(int tutorialStep) {
        clear();
        initialFill(0);
        field[0][0][1].set(3,1);
        field[1][0][0].set(4,0);
        field[0][1][2].set(1,2);
        field[1][1][3].set(2,3);
    }
    
    public void initialFill(int percentage) {
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                for (int corner = 0; corner < 4; corner++) {
                    field[x][y][corner].isValid = true;
                }
            }
        }
        if (percentage > 0) {
            // The count is the rounded share of all corners. For example, 3 by 3 at 15 percent
            // gives 36 * 0.15 = 5.4, so 5 randomFill calls.
            for (int i = 0; i < Math.round(rows * columns * 4 * percentage / 100f); i++) {
                randomFill();
            }
        }
    }
    
    public boolean isComplete(){
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                for (int corner = 0; corner < 4; corner++) {
                    if (!field[x][y][corner].isFilled()) return false;
                }
            }
        }
        return true;
    }

    public int handleUpdates() {
        // No updates yet
        return 0;
    }
}
