/*
 * Holds a playfield position as cell x, cell y and corner. A value of -1 in any part marks the
 * position as unset, which the no-argument constructor and clear produce and isValid detects.
 */
package com.qualedex.trigomania;

/* A class just for transporting coordinates */
public class Coordinates {
    public int x, y, corner;

    public void set(int newX, int newY, int newCorner) {
        x = newX;
        y = newY;
        corner = newCorner;
    }

    public boolean isValid() {
        return x != -1 && y != -1 && corner != -1;
    }
    
    public void clear(){
        x =-1;
        y = -1;
        corner = -1;
    }

    public Coordinates(int newX, int newY, int newCorner) {
        set(newX, newY, newCorner);
    }
    
    public Coordinates() {
        clear();
    }
}
