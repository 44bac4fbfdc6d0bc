package transitions;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Slideshow page transition 3: depth. The leaving page slides away, the coming page grows out of
 * the background.
 */
public class PageTransition3 implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        if (position <= 0.0f || position >= 1.0f) {
            page.setAlpha(position <= -1.0f || position >= 1.0f ? 0.0f : 1.0f);
            page.setTranslationX(0.0f);
            page.setScaleX(1.0f);
            page.setScaleY(1.0f);
            return;
        }
        page.setAlpha(1.0f - position);
        page.setTranslationX(page.getWidth() * -position);
        float scale = 0.75f + 0.25f * (1.0f - position);
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
