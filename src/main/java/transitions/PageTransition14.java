/*
 * Gives the coming page a scale that follows the swipe and pulls it back toward the centre, while
 * the leaving page keeps full size and moves off faster.
 */
package transitions;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Slideshow page transition 14: background to foreground. The coming page rises from behind.
 */
public class PageTransition14 implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        float height = page.getHeight();
        float width = page.getWidth();
        // A leaving page (position < 0) stays at scale 1. At position 0.5 the scale is 0.5, and
        // min caps the value at 1 once position passes 2.
        float scale = Math.min(position < 0.0f ? 1.0f : Math.abs(1.0f - position), 1.0f);
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setPivotX(width * 0.5f);
        page.setPivotY(height * 0.5f);
        // At 0.5 the coming page moves back by 0.125 × width, and at -0.5 the leaving page moves a
        // further half-width left.
        page.setTranslationX(position < 0.0f ? width * position : -width * position * 0.25f);
    }
}
