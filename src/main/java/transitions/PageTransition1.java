package transitions;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Slideshow page transition 1: cross-fade. Pages stay in place and fade into each other.
 */
public class PageTransition1 implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        float width = page.getWidth();
        page.setTranslationX(-position * width);
        page.setAlpha(position <= -1.0f || position >= 1.0f ? 0.0f : 1.0f - Math.abs(position));
    }
}
