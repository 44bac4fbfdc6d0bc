package encoder;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the bitmaps it is given to one image file at the path it was built for, as JPEG through
 * Bitmap.compress at the quality set on its Builder. The file is opened by start() and finished by
 * stop()/close().
 */
public class JpegEncoder {
    private final String path;
    private final int quality;
    private FileOutputStream out;

    private JpegEncoder(String path, int quality) {
        this.path = path;
        this.quality = quality;
    }

    public void start() throws IOException {
        out = new FileOutputStream(path);
    }

    public void addBitmap(Bitmap bitmap) throws IOException {
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out))
            throw new IOException("Could not encode " + path);
    }

    /**
     * Flushes what was written; timeoutMs is not needed for a synchronous encoder.
     */
    public void stop(long timeoutMs) throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        if (out != null) {
            out.close();
            out = null;
        }
    }

    public static class Builder {
        private final String path;
        private int quality = 100;

        /**
         * width, height and inputMode (2 = bitmaps) describe the input; the bitmaps passed to
         * addBitmap carry their own size.
         */
        public Builder(String path, int width, int height, int inputMode) {
            this.path = path;
        }

        public Builder setQuality(int quality) {
            this.quality = quality;
            return this;
        }

        public JpegEncoder build() {
            return new JpegEncoder(path, quality);
        }
    }
}
