/*
 * Backs a full-screen image viewer pager with one ImageViewerFragment per ThumbnailItem, each
 * built with the shared TileReaderNew callback. Because getItemPosition returns POSITION_NONE, the
 * pager treats every existing page as removed on notifyDataSetChanged and recreates fragments from
 * the current items. Saved state keeps the base class bundle but drops its fragment states array.
 * setPrimaryItem remembers the fragment shown.
 */
package app.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import app.dialogs.ImageViewerFragment;
import app.gallery.FragmentPagerBase;

import com.evsario.photo.TileReaderNew;

import java.util.ArrayList;

public class ImageViewerPagerAdapter extends FragmentPagerBase {

    ArrayList<ThumbnailItem> items = new ArrayList<>();
    TileReaderNew callback;
    private Fragment currentFragment;

    public ImageViewerPagerAdapter(FragmentManager fm, TileReaderNew callback) {
        super(fm);
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object tag) {
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "Image viewer";
    }

    @Override
    public Parcelable saveState() {
        // The base state is cast to Bundle; a null result is passed through unchanged.
        Bundle bundle = (Bundle) super.saveState();
        if (bundle != null) {
            // Never maintain any states from the base class, just null it out
            bundle.putParcelableArray("states", null);
        }
        return bundle;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        currentFragment = (Fragment) object;
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment ret = new ImageViewerFragment(items.get(position), callback);
        return ret;
    }

    public void setItems(ArrayList items2) {
        items.clear();
        // A null list just empties the pager; no notify call is made here.
        if (items2 != null)
            items.addAll(items2);
    }
}
