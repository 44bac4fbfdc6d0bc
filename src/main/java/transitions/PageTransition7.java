package transitions;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Slideshow page transition 7: rotate up. Pages swing around a point above their top edge.
 */
public class PageTransition7 implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setPivotX(page.getWidth() * 0.5f);
        page.setPivotY(0.0f);
        page.setRotation(-15.0f * position);
    }
}
