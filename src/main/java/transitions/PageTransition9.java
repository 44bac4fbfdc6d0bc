package transitions;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Slideshow page transition 9: vertical flip. Pages turn over like a card around the horizontal
 * axis.
 */
public class PageTransition9 implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(-position * page.getWidth());
        page.setCameraDistance(page.getHeight() * 20.0f);
        page.setRotationX(180.0f * position);
        page.setAlpha(Math.abs(position) < 0.5f ? 1.0f : 0.0f);
    }
}
