/*
 * Decodes a GIF file on its own thread and plays it into two display bitmaps, which the UI reads
 * through getFrame. run creates the decoder, then loops over the frames. Each frame is decoded
 * into currentFrame and copied, under the lock, into the buffer getFrame is not returning; the
 * toggle is then flipped and a local broadcast announces the new frame. Between frames it sleeps
 * for the frame's duration in short steps, so setting stopped takes effect quickly. Playback ends
 * when the file cannot be opened, when it has at most one frame, when getFrame has not been called
 * for more than 500 ms, or on any exception; the decoder and bitmaps are then released and
 * finished is set.
 */
package app.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evsario.photo.AppGlobals;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.GifOptions;
import pl.droidsonroids.gif.InputSource;

public class GifAnimationThread extends Thread {

    public final ReentrantLock lock = new ReentrantLock();
    boolean stopped = false;
    String path = null;
    boolean finished = false;
    int loopCount = 1;
    int frameCounter = 0;
    /**
     * Refreshed by each getFrame call; run stops itself once this is more than 500 ms old, so
     * playback continues only while something keeps reading frames.
     */
    long lastAccess = System.currentTimeMillis();
    GifOptions options = new GifOptions();

    public GifAnimationThread(String path, int loopCount) {
        this.path = path;
        this.loopCount = loopCount;
    }

    GifDecoder gifDecoder;
    private Bitmap currentFrame;
    private Bitmap frameA;
    private Bitmap frameB;
    Canvas canvasA = null;
    Canvas canvasB = null;
    public boolean animated = true;
    /**
     * When true, getFrame returns frameA and run draws the next frame into frameB; run flips it
     * after each draw, so the writer always targets the buffer that getFrame is not currently
     * returning.
     */
    public boolean bufferToggle = true;

    // Sleeps in short steps until the frame delay has elapsed, returning early when stopped
    private void waitForFrame(int delay, long startTime) {
        final int step = 50;
        long waitTime;

        // A zero or negative frame duration is treated as 100 ms.
        if (delay <= 0) {
            delay = 100;
        }

        // Time already spent since startTime (decoding, copying, broadcasting) counts toward the
        // delay; for example, a 120 ms frame that took 10 ms to prepare waits 110 ms, slept as 50,
        // 50 and 10.
        waitTime = delay - (System.currentTimeMillis() - startTime);
        if (waitTime <= 0) {
            waitTime = 0;
        }

        if (waitTime > 0) {
            long start = 0;
            while (start < waitTime) {
                long currentInterval = step;
                if ((start + currentInterval) >= waitTime) {
                    currentInterval = waitTime - start;
                }
                try {
                    Thread.sleep(currentInterval);
                    start += currentInterval;

                    if (stopped) {
                        break;
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

    }

    public Bitmap getFrame() {
        Bitmap bitmapToReturn = null;

        try {
            // Gives null if the lock is not obtained within one second, if the wait is
            // interrupted, or before the first frame has been drawn.
            if (lock.tryLock(1, TimeUnit.SECONDS)) {
                try {
                    lastAccess = System.currentTimeMillis();
                    if (bufferToggle)
                        bitmapToReturn = frameA;
                    else
                        bitmapToReturn = frameB;
                }
                finally {
                    lock.unlock();
                }
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

        return bitmapToReturn;
    }

    public boolean isFinished() {
        return finished;
    }

    void notifyRefresh() {
        Intent localBroadcastResultsIntent = new Intent("com.evsario.photo.refreshAnimatedGifThread");
        LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(localBroadcastResultsIntent);
    }

    @Override
    public void run() {
        int N, width, height;
        int delay;
        long startTime = 0;

        startTime = System.currentTimeMillis();

        // Overwrites the constructor value; loopCount is passed to the decoder as its sample size
        // below, so the decoder is created with a sample size of 1.
        loopCount = 1;

        while (!stopped) {

            try {

                if (gifDecoder == null) {
                    try {
                        options.setInSampleSize(loopCount);

                        gifDecoder = new GifDecoder(new InputSource.FileSource(path), options);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }

                N = gifDecoder.getNumberOfFrames();
                width = gifDecoder.getWidth();
                height = gifDecoder.getHeight();

                // A still or empty GIF marks itself as not animated and stops, so the frame loop
                // never runs and cleanup follows at once.
                if (N <= 1) {
                    animated = false;
                    stopped = true;
                }

                int framePos = 0;
                while (!stopped && N > 1) {

                    if (frameA == null) {
                        frameA = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        currentFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        frameB = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                        canvasA = new Canvas(frameA);
                        canvasB = new Canvas(frameB);
                    }

                    if (stopped) {
                        break;
                    }

                    // Decoding happens outside the lock, so getFrame is blocked only during the
                    // short erase-and-copy step.
                    gifDecoder.seekToFrame(framePos, currentFrame);

                    delay = gifDecoder.getFrameDuration(framePos);

                    if (lock.tryLock(1, TimeUnit.SECONDS)) {
                        try {
                            if (canvasA != null) {
                                if (!bufferToggle) {
                                    // Erasing first keeps this buffer's older pixels from showing
                                    // through the transparent areas of the new frame.
                                    frameA.eraseColor(Color.TRANSPARENT);
                                    canvasA.drawBitmap(currentFrame, 0, 0, null);
                                } else {
                                    frameB.eraseColor(Color.TRANSPARENT);
                                    canvasB.drawBitmap(currentFrame, 0, 0, null);
                                }
                                bufferToggle = !bufferToggle;
                            }
                        }
                        finally {
                            lock.unlock();
                        }
                    }

                    if (stopped) {
                        break;
                    }

                    notifyRefresh();
                    Thread.sleep(1);

                    // sleep until delay is over, or exit if stop
                    waitForFrame(delay, startTime);

                    // Restarted right after the wait, so the next frame's decoding time counts
                    // against that frame's own delay.
                    startTime = System.currentTimeMillis();

                    framePos += 1;
                    // Wraps to the first frame after the last one, so the GIF loops until it is
                    // stopped.
                    if (framePos > N - 1) {
                        framePos = 0;
                    }

                    if (stopped) {
                        break;
                    }

                    if (System.currentTimeMillis() - lastAccess > 500) {
                        stopped = true;
                        break;
                    }

                }
                startTime = 0;
            }
            catch (Exception e) {
                // Any failure, including an interrupt during tryLock or sleep, ends playback and
                // marks the thread finished.
                e.printStackTrace();
                stopped = true;
                finished = true;
            }

        }

        // Reached on every exit from the loop; finished is set only after the decoder and bitmaps
        // have been dropped.
        if (gifDecoder != null) {
            gifDecoder.recycle();
            gifDecoder = null;
        }
        frameA = null;
        currentFrame = null;
        frameB = null;
        finished = true;
    }
}
