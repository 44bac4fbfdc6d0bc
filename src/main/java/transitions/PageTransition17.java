package transitions;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Slideshow page transition 17: scale. Pages shrink towards their centre as they leave and grow as
 * they come.
 */
public class PageTransition17 implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        float scale = Math.max(0.0f, 1.0f - Math.abs(position));
        page.setPivotX(page.getWidth() * 0.5f);
        page.setPivotY(page.getHeight() * 0.5f);
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
