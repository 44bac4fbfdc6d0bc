package transitions;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Slideshow page transition 8: horizontal flip. Pages turn over like a card around the vertical
 * axis.
 */
public class PageTransition8 implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(-position * page.getWidth());
        page.setCameraDistance(page.getWidth() * 20.0f);
        page.setRotationY(180.0f * position);
        page.setAlpha(Math.abs(position) < 0.5f ? 1.0f : 0.0f);
    }
}
