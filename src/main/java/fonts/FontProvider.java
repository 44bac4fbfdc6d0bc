/*
 * Static entry points that load typefaces for font requests, plus the value types that carry the
 * results. fetchFontFamily passes a FontRequest to FontProviderHelper.fetchFonts and gets back a
 * FontResult, which is a status code plus FontEntry records. fetchTypeface turns such entries into
 * a Typeface through TypefaceCompat. fetchFontAsync reports through a LoadCallback, which it wraps
 * with its Handler in a FontCallbackAdapter, and sends the request to TileGrid either
 * synchronously or asynchronously.
 */
package fonts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;

import androidx.core.graphics.TypefaceCompat;

import util.Preconditions;

public abstract class FontProvider {
    /**
     * Callers of fetchFontAsync implement this; it reaches TileGrid only inside the
     * FontCallbackAdapter.
     */
    public static abstract class LoadCallback {

        public abstract void onFailed(int reason);
        public abstract void onTypefaceLoaded(Typeface typeface);

    }

    /**
     * Holds the result of a font fetch: a status code and the entries found. The array is stored
     * and returned as given.
     */
    public static class FontResult {
        private final int statusCode;
        private final FontEntry[] fonts;

        public FontResult(int i, FontEntry[] fontEntryArr) {
            this.statusCode = i;
            this.fonts = fontEntryArr;
        }

        static FontResult create(int i, FontEntry[] fontEntryArr) {
            return new FontResult(i, fontEntryArr);
        }

        public FontEntry[] getFonts() {
            return this.fonts;
        }

        public int getStatusCode() {
            return this.statusCode;
        }
    }

    /**
     * Passes the entries straight to TypefaceCompat.createFromFontInfo with 0 as the last
     * argument; the signal lets the caller cancel the load.
     */
    public static Typeface fetchTypeface(Context context, CancellationSignal cancellationSignal, FontEntry[] fontEntryArr) {
        return TypefaceCompat.createFromFontInfo(context, cancellationSignal, fontEntryArr, 0);
    }
    public static FontResult fetchFontFamily(Context context, CancellationSignal cancellationSignal, FontRequest fontRequest) throws PackageManager.NameNotFoundException {
        return FontProviderHelper.fetchFonts(context, fontRequest, cancellationSignal);
    }
    /**
     * When z is true, TileGrid.requestFontSync gets i and i2 and its Typeface is returned.
     * Otherwise requestFontAsync gets i and a null in its fourth argument, and i2 goes unused. In
     * both cases the handler reaches only the adapter.
     */
    public static Typeface fetchFontAsync(Context context, FontRequest fontRequest, int i, boolean z, int i2, Handler handler, LoadCallback loadCallback) {
        FontCallbackAdapter fontCallbackAdapter = new FontCallbackAdapter(loadCallback, handler);
        return z ? TileGrid.requestFontSync(context, fontRequest, fontCallbackAdapter, i, i2) : TileGrid.requestFontAsync(context, fontRequest, i, null, fontCallbackAdapter);
    }

    /**
     * One font in a result: its uri, its index inside a TrueType collection file, its weight, an
     * italic flag and a per-font result code.
     */
    public static class FontEntry {
        private final boolean italic;
        private final int resultCode;
        private final int ttcIndex;
        private final Uri uri;
        private final int weight;


        public FontEntry(Uri uri, int i, int i2, boolean z, int i3) {
            // The uri goes through Preconditions.checkNotNull; the other values are stored
            // unchecked.
            this.uri = (Uri) Preconditions.checkNotNull(uri);
            this.ttcIndex = i;
            this.weight = i2;
            this.italic = z;
            this.resultCode = i3;
        }

        static FontEntry create(Uri uri, int i, int i2, boolean z, int i3)
        {
            return new FontEntry(uri, i, i2, z, i3);
        }

        public int getResultCode() {
            return  this.resultCode;
        }

        public int getTtcIndex() {
            return this.ttcIndex;
        }

        public Uri getUri() {
            return this.uri;
        }

        public int getWeight() {
            return this.weight;
        }

        public boolean isItalic() {
            return this.italic;
        }
    }
}
