/*
 * Plays an animated GIF on a background thread. Each frame is decoded in turn, copied under
 * frameLock into the display bitmap that is not current, made current by flipping useFrameA, and
 * announced by broadcast; the thread then waits out the frame duration and wraps to the first
 * frame after the last. getCurrentFrame hands out the latest frame and records the access time.
 * The thread stops when no read happens for over 500 ms, on any error, or at once for a file with
 * at most one frame; on exit it recycles the decoder and drops the bitmaps.
 */
package app.data;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evsario.photo.AppSettings;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.GifOptions;
import pl.droidsonroids.gif.InputSource;

public class GifAnimationThread extends Thread {
    /**
     * Held while a display bitmap is redrawn and useFrameA flipped, and while getCurrentFrame
     * picks a bitmap, so a reader is never handed the bitmap being drawn into.
     */
    public final ReentrantLock frameLock = new ReentrantLock();
    GifDecoder decoder;
    // Each frame is decoded into frameBuffer and then copied into the bitmap that is not being shown.
    // useFrameA tells which of frameBitmapA / frameBitmapB getCurrentFrame returns.
    private Bitmap frameBuffer;
    /**
     * Checked before and after each frame and between sleep steps, so once set the loop ends at
     * the next check.
     */
    boolean stopped = false;
    String filePath = null;
    boolean failed = false;

    private Bitmap frameBitmapA;
    int sampleSize = 1;
    private Bitmap frameBitmapB;
    int frameCount = 0;
    /**
     * Refreshed by getCurrentFrame; run stops once it is more than 500 ms old.
     */
    long lastAccessTime = System.currentTimeMillis();
    GifOptions renderOptions = new GifOptions();
    Canvas canvasA = null;
    Canvas canvasB = null;
    public boolean animated = true;
    public boolean useFrameA = true;

    public GifAnimationThread(String filePath, int sampleSize) {
        this.filePath = filePath;
        this.sampleSize = sampleSize;
    }

    /**
     * Waits for what is left of frameDelay after the time since previousRenderTime; e.g. a 120 ms
     * delay with 10 ms already passed sleeps 50, 50 and 10 ms. Returns early on interrupt or when
     * stopped is set.
     */
    private void waitForFrameDelay(int frameDelay, long previousRenderTime) {
        long timeElapsedSinceLastFrameRendered = System.currentTimeMillis() - previousRenderTime;
        // A zero or negative frame duration is treated as 100 ms.
        if (frameDelay <= 0) {
            frameDelay = 100;
        }

        long frameDelayLong = (long) frameDelay;
        frameDelayLong -= timeElapsedSinceLastFrameRendered;
        // If preparing the frame already took longer than its delay, no wait happens.
        if (frameDelayLong < 0) {
            frameDelayLong = 0;
        }

        if (frameDelayLong > 0) {
            // sleep in steps of at most 50 ms so that stopping is noticed quickly
            long timeSlept = 0;
            while (timeSlept < frameDelayLong) {
                long sleepTime = 50;
                if (timeSlept + sleepTime >= frameDelayLong) {
                    sleepTime = frameDelayLong - timeSlept;
                }
                try {
                    Thread.sleep(sleepTime);
                    timeSlept += sleepTime;
                } catch (InterruptedException e) {
                    return;
                }

                if (stopped) {
                    return;
                }
            }
        }
    }

    public Bitmap getCurrentFrame() {
        try {
            // Waits up to one second for the lock; on timeout or interrupt it returns null, and it
            // also yields null before the first frame is drawn or after run has cleared the
            // bitmaps.
            if (frameLock.tryLock(1L, TimeUnit.SECONDS)) {
                try {
                    lastAccessTime = System.currentTimeMillis();

                    // useFrameA is true when frameBitmapA holds the most recently drawn frame.
                    if (useFrameA) {
                        return frameBitmapA;
                    }
                    return frameBitmapB;
                } finally {
                    frameLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean hasFailed() {
        return failed;
    }

    // send a refresh broadcast to announce that a new frame is ready
    void sendRefreshBroadcast() {
        // Delivered only within the app through LocalBroadcastManager; the intent carries no
        // extras naming this thread or frame.
        final Intent intent = new Intent("com.evsario.photo.refreshAnimatedGifThread");
        LocalBroadcastManager.getInstance(AppSettings.appContext).sendBroadcast(intent);
    }

    @Override
    public void run() {
        int numberOfFrames;
        int renderIndex;
        int gifHeight;
        int gifWidth;
        long previousRenderTime = System.currentTimeMillis();
        // A sample size below 1 is raised to 1 before the decoder is built.
        sampleSize = Math.max(sampleSize, 1);

        while (stopped == false) {
            try {
                // The decoder is created once; if the file cannot be opened the loop is left and
                // cleanup runs.
                if (decoder == null) {
                    try {
                        renderOptions.setInSampleSize(sampleSize);
                        decoder = new GifDecoder(new InputSource.FileSource(filePath), renderOptions);
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }

                numberOfFrames = decoder.getNumberOfFrames();
                gifWidth = decoder.getWidth();
                gifHeight = decoder.getHeight();
                renderIndex = 0;

                // With zero or one frame, continue re-tests the outer loop, which now exits to
                // cleanup.
                if (numberOfFrames <= 1) {
                    // not animated
                    animated = false;
                    stopped = true;
                    continue;
                }

                while (!stopped && numberOfFrames > 1) {
                    // The three bitmaps are allocated once, on the first frame, all at the
                    // decoder's size, so each copy covers the whole buffer.
                    if (frameBitmapA == null) {
                        frameBitmapA = Bitmap.createBitmap(gifWidth, gifHeight, Bitmap.Config.ARGB_8888);
                        frameBuffer = Bitmap.createBitmap(gifWidth, gifHeight, Bitmap.Config.ARGB_8888);
                        frameBitmapB = Bitmap.createBitmap(gifWidth, gifHeight, Bitmap.Config.ARGB_8888);
                        canvasA = new Canvas(frameBitmapA);
                        canvasB = new Canvas(frameBitmapB);
                    }

                    if (stopped) {
                        break;
                    }

                    // Decoding happens outside the lock, so getCurrentFrame is not blocked while a
                    // frame is rendered.
                    decoder.seekToFrame(renderIndex, frameBuffer);
                    int frameDelay = decoder.getFrameDuration(renderIndex);
                    // If the lock is not obtained within a second this frame is not shown, but the
                    // broadcast is still sent and the index still advances.
                    if (frameLock.tryLock(1L, TimeUnit.SECONDS)) {
                        try {
                            if (canvasA != null) {
                                if (!useFrameA) {
                                    // Clearing to transparent first keeps pixels of the older
                                    // frame from showing through transparent areas of the new one.
                                    frameBitmapA.eraseColor(0);
                                    canvasA.drawBitmap(frameBuffer, 0, 0, null);
                                } else {
                                    frameBitmapB.eraseColor(0);
                                    canvasB.drawBitmap(frameBuffer, 0, 0, null);
                                }
                                // Flipped only after the copy, so readers switch to the new bitmap
                                // once it is complete.
                                useFrameA = !useFrameA;
                            }
                        } finally {
                            frameLock.unlock();
                        }
                    }

                    if (stopped) {
                        break;
                    }

                    // Sent after the flip, so a receiver that calls getCurrentFrame gets the new
                    // frame.
                    sendRefreshBroadcast();
                    Thread.sleep(1);
                    // Timing restarts after the wait, so the next frame's decode and copy time is
                    // taken out of its own delay; e.g. a 100 ms frame that took 30 ms to prepare
                    // waits 70 ms.
                    waitForFrameDelay(frameDelay, previousRenderTime);
                    previousRenderTime = System.currentTimeMillis();
                    renderIndex++;

                    // Wraps after the last frame; with 5 frames the index runs 0 to 4 and back to
                    // 0.
                    if (renderIndex > numberOfFrames - 1) {
                        renderIndex = 0;
                    }

                    if (stopped) {
                        break;
                    }

                    // stop thread if not accessed for a while
                    if (System.currentTimeMillis() - lastAccessTime > 500) {
                        // Only getCurrentFrame refreshes lastAccessTime, so the animation keeps
                        // running only while something reads frames.
                        stopped = true;
                        break;
                    }
                }
                previousRenderTime = 0L;
            } catch (Exception e) {
                failed = true;
                stopped = true;
            }
        }


        // Cleanup runs however the loop ended; afterwards getCurrentFrame returns null.
        if (decoder != null) {
            decoder.recycle();
            decoder = null;
        }
        frameBitmapA = null;
        frameBuffer = null;
        frameBitmapB = null;
        // failed is set here whatever the reason for stopping, so hasFailed returns true once run
        // has returned.
        failed = true;
    }
}
