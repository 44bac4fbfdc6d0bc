package transitions;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Slideshow page transition 12: accordion. Pages fold towards their edge.
 */
public class PageTransition12 implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setPivotX(position < 0.0f ? 0.0f : page.getWidth());
        page.setScaleX(position < 0.0f ? 1.0f + position : 1.0f - position);
    }
}
