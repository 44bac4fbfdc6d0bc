package transitions;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Slideshow page transition 5: cube, seen from inside. Pages turn around their inner edge.
 */
public class PageTransition5 implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setPivotX(position > 0.0f ? 0.0f : page.getWidth());
        page.setPivotY(0.0f);
        page.setRotationY(-90.0f * position);
    }
}
