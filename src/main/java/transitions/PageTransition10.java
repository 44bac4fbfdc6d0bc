package transitions;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Slideshow page transition 10: stack. The coming page slides in over the current one, which stays
 * put.
 */
public class PageTransition10 implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(position < 0.0f ? 0.0f : -page.getWidth() * position);
    }
}
