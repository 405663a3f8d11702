package com.qualedex.trigomania;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches Trigo under Robolectric, lets it run until the intro is drawn, and writes
 * the screen to target/trigo-intro.png. Run it with: mvn test -Dtest=TrigoStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrigoStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.launch(null);
        Host.run(600);
        try (FileOutputStream out = new FileOutputStream("target/trigo-intro.png")) {
            synchronized (host.screen) {
                host.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        System.out.println("Intro screen written to target/trigo-intro.png");
    }
}
