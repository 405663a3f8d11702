package com.qualedex.trigomania;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part that Robolectric lacks: a surface whose canvas draws into a bitmap, media
 * info for the players, the game's server on this machine, and the main looper run while
 * waiting. Everything else is the game's own code.
 */
public class Host implements SurfaceHolder {

    public static final int WIDTH = 540, HEIGHT = 960;
    private final Bitmap back = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    private final Canvas canvas = new Canvas(back);
    /** the last frame posted, as the display shows it */
    public final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    private final Canvas front = new Canvas(screen);
    public volatile int frames;
    /** uncaught exceptions of the game's threads */
    public static final List<Throwable> threadErrors = new ArrayList<>();
    public static GameServer server;

    public ActivityController<Trigo> controller;

    /**
     * Launches Trigo through onCreate (with the saved state, if any), gives it this surface and
     * waits until the intro is drawn.
     */
    public Trigo launch(Bundle saved) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        server();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            synchronized (threadErrors) {
                threadErrors.add(e);
            }
        });
        controller = Robolectric.buildActivity(Trigo.class);
        controller = saved == null ? controller.setup() : controller.setup(saved);
        Trigo app = controller.get();
        app.getGameView().surfaceCreated(this);
        app.getGameView().surfaceChanged(this, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        waitFor(() -> app.getGc().imagesCreated && frames > 5);
        return app;
    }

    /** The game's server on this machine, reporting version 1, started and installed once. */
    public static GameServer server() throws Exception {
        if (server == null) {
            server = new GameServer(1);
            server.install();
        }
        return server;
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the game's threads and the main looper run for the given time. */
    public static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** A tap at (x, y) as the view gets it. */
    public static void tap(Trigo app, float x, float y) {
        app.getGameView().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        app.getGameView().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static void tap(Trigo app, Rect r) {
        tap(app, r.centerX(), r.centerY());
    }

    @Override
    public Canvas lockCanvas() {
        return canvas;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return canvas;
    }

    @Override
    public void unlockCanvasAndPost(Canvas c) {
        synchronized (screen) {
            front.drawBitmap(back, 0, 0, null);
        }
        frames++;
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, WIDTH, HEIGHT);
    }

    @Override
    public Surface getSurface() {
        return null;
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
