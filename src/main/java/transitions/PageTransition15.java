/*
 * Shrinks the leaving page as the swipe goes on, but never below half size. The coming page keeps
 * full size and is pushed out further.
 */
package transitions;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Slideshow page transition 15: foreground to background. The leaving page sinks behind.
 */
public class PageTransition15 implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        float height = page.getHeight();
        float width = page.getWidth();
        // At position -0.3 the scale is 0.7. At -0.8 the value 0.2 is raised to the 0.5 floor, and
        // pages with position > 0 stay at 1.
        float scale = Math.max(position > 0.0f ? 1.0f : Math.abs(1.0f + position), 0.5f);
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setPivotX(width * 0.5f);
        page.setPivotY(height * 0.5f);
        // At -0.3 the leaving page shifts right by 0.075 × width, and at 0.5 the coming page moves
        // a further half-width right.
        page.setTranslationX(position > 0.0f ? width * position : -width * position * 0.25f);
    }
}
