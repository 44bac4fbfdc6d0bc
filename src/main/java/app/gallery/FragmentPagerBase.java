/*
 * Manages one Fragment per ViewPager page, created through the subclass's createFragment and kept
 * in the fragments list by position. Between the pager's startUpdate and finishUpdate calls,
 * instantiateItem, destroyItem and setPrimaryItem all add to a single shared FragmentTransaction,
 * which finishUpdate commits at once. Destroyed pages save their state by position and hand it to
 * the new fragment when that page is created again. With behavior 0 the visible page is marked
 * through setUserVisibleHint; with behavior 1 non-primary pages are capped at STARTED and only the
 * primary reaches RESUMED.
 */
package app.gallery;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public abstract class FragmentPagerBase extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private final int behavior;
    /**
     * Opened lazily by whichever method needs it first, then committed and cleared in
     * finishUpdate.
     */
    private FragmentTransaction currentTransaction = null;
    /**
     * Indexed by position and padded with nulls; the states last only as long as the adapter,
     * since saveState returns null.
     */
    private ArrayList savedStates = new ArrayList();
    public ArrayList fragments = new ArrayList();
    private Fragment currentPrimary = null;
    private boolean committing;

    public FragmentPagerBase(FragmentManager fragmentManager) {
        this(fragmentManager, 0);
    }

    public FragmentPagerBase(FragmentManager fragmentManager, int behavior) {
        this.fragmentManager = fragmentManager;
        this.behavior = behavior;
    }

    public abstract Fragment createFragment(int position);

    @Override
    public void startUpdate(ViewGroup container) {
        // -1 equals View.NO_ID, and fragments are added to the container by its id, so the
        // container must have one.
        if (container.getId() == -1) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A fragment still held for this position is reused without touching the transaction.
        if (fragments.size() > position) {
            Fragment f = (Fragment) fragments.get(position);
            if (f != null) {
                return f;
            }
        }
        if (this.currentTransaction == null) {
            this.currentTransaction = this.fragmentManager.beginTransaction();
        }
        Fragment fragment = createFragment(position);
        if (this.savedStates.size() > position) {
            Fragment.SavedState savedState = (Fragment.SavedState) this.savedStates.get(position);
            if (savedState != null) {
                fragment.setInitialSavedState(savedState);
            }
        }
        // Pads with nulls so set(position) works beyond the current end; with size 2 and position
        // 4, three nulls are added.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        fragment.setMenuVisibility(false);
        if (this.behavior == 0) {
            fragment.setUserVisibleHint(false);
        }
        fragments.set(position, fragment);
        this.currentTransaction.add(container.getId(), fragment);
        if (this.behavior == 1) {
            this.currentTransaction.setMaxLifecycle(fragment, Lifecycle.State.STARTED);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (this.currentTransaction == null) {
            this.currentTransaction = this.fragmentManager.beginTransaction();
        }
        while (this.savedStates.size() <= position) {
            this.savedStates.add(null);
        }
        // Only an added fragment has state to save; otherwise null is stored, so a later
        // instantiateItem starts fresh.
        this.savedStates.set(position, fragment.isAdded() ? this.fragmentManager.saveFragmentInstanceState(fragment) : null);
        // ArrayList.set needs the list to reach this position already, which holds once
        // instantiateItem has run for it.
        fragments.set(position, null);
        this.currentTransaction.remove(fragment);
        if (fragment.equals(this.currentPrimary)) {
            this.currentPrimary = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Runs only when the primary page changes, so repeated calls for the same fragment do
        // nothing.
        if (fragment != this.currentPrimary) {
            if (this.currentPrimary != null) {
                this.currentPrimary.setMenuVisibility(false);
                if (this.behavior == 1) {
                    if (this.currentTransaction == null) {
                        this.currentTransaction = this.fragmentManager.beginTransaction();
                    }
                    this.currentTransaction.setMaxLifecycle(this.currentPrimary, Lifecycle.State.STARTED);
                } else {
                    this.currentPrimary.setUserVisibleHint(false);
                }
            }
            fragment.setMenuVisibility(true);
            if (this.behavior == 1) {
                if (this.currentTransaction == null) {
                    this.currentTransaction = this.fragmentManager.beginTransaction();
                }
                this.currentTransaction.setMaxLifecycle(fragment, Lifecycle.State.RESUMED);
            } else {
                fragment.setUserVisibleHint(true);
            }
            this.currentPrimary = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (this.currentTransaction != null) {
            // The flag stops a nested finishUpdate, triggered during the commit, from committing
            // the same transaction again; the transaction is dropped either way.
            if (!this.committing) {
                try {
                    this.committing = true;
                    // commitNow runs synchronously, so the page views exist before the pager lays
                    // them out; allowing state loss avoids an exception when this runs after the
                    // host has saved its state.
                    this.currentTransaction.commitNowAllowingStateLoss();
                } finally {
                    this.committing = false;
                }
            }
            this.currentTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The pager matches its child views against each fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // Nothing is written here, so the saved fragment states are lost when the pager's state is
        // restored.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
