package app.viewmodels;

import androidx.lifecycle.ViewModel;

import app.adapters.ThumbnailItem;

import com.evsario.photo.TileReaderNew;

/**
 * What one viewer page (ImageViewerFragment) keeps across configuration changes: the item it
 * shows, where its tiles come from, and the video playback state to restore.
 */
public class ImageViewerViewModel extends ViewModel {
    /** True until the page has taken its initial item. */
    public boolean firstLoad = true;
    public ThumbnailItem image;
    public TileReaderNew tileHost;
    public boolean wasPlaying;
    public boolean wasPaused;
    /** Video position in ms to seek to when the page is shown again; 0 means none. */
    public int playbackPosition;
}
