/*
 * Supplies one ImageViewerFragment per PhotoItem held in an adapter-owned list for the image
 * viewer pager. setImages replaces that list without notifying, so callers must signal the change
 * themselves. getItemPosition then reports every existing page as gone, so pages are rebuilt from
 * the new list.
 */
package app.gallery;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.dialogs.ImageViewerFragment;

import com.evsario.photo.NewTileReader;

import java.util.ArrayList;

public class ImageViewerPagerAdapter extends FragmentPagerBase {
    NewTileReader listener;
    /**
     * An owned copy filled by setImages. getCount and createFragment both read it, so a requested
     * position must be below its size.
     */
    ArrayList images = new ArrayList();
    private Fragment currentFragment;

    public ImageViewerPagerAdapter(FragmentManager fm, NewTileReader listener) {
        super(fm);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public CharSequence getPageTitle(int pageIndex) {
        return "Image viewer";
    }

    @Override
    public Parcelable saveState() {
        Bundle bundle = (Bundle) super.saveState();
        if (bundle != null) {
            bundle.putParcelableArray("states", null); // Never maintain any states from the base class, just null it out
        }
        return bundle;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = ((Fragment) object);
        // Keeps the page most recently made primary before the base class handles it.
        currentFragment = fragment;

        super.setPrimaryItem(container, position, object);
    }



    @Override
    public androidx.fragment.app.Fragment createFragment(int position) {
        // Builds a new fragment on every call, holding the PhotoItem at this position and the
        // shared NewTileReader.
        androidx.fragment.app.Fragment frag = new ImageViewerFragment((PhotoItem) images.get(position), listener);
        return frag;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void setImages(ArrayList images) {
        this.images.clear();
        if (images != null)
            this.images.addAll(images);
    }
}
