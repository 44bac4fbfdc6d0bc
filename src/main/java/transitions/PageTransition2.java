/*
 * Scales each page in view between 85% and full size, fades it to match, and moves it toward the
 * centre so the shrunken pages stay close together.
 */
package transitions;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Slideshow page transition 2: zoom out. Pages shrink to 85% and dim while they slide.
 */
public class PageTransition2 implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        // Pages more than one width away are only hidden, and their scale and translation keep
        // whatever values were last set.
        if (position < -1.0f || position > 1.0f) {
            page.setAlpha(0.0f);
            return;
        }
        // At position 0.1 the scale is 0.9, so vMargin is 0.05 × height and hMargin is 0.05 ×
        // width.
        float scale = Math.max(0.85f, 1.0f - Math.abs(position));
        float vMargin = page.getHeight() * (1.0f - scale) / 2.0f;
        float hMargin = page.getWidth() * (1.0f - scale) / 2.0f;
        page.setTranslationX(position < 0 ? hMargin - vMargin / 2.0f : -hMargin + vMargin / 2.0f);
        page.setScaleX(scale);
        page.setScaleY(scale);
        // Maps scale 0.85 to 1 onto alpha 0.5 to 1. A scale of 0.9 gives 0.5 + 0.05 / 0.15 × 0.5 ≈
        // 0.67.
        page.setAlpha(0.5f + (scale - 0.85f) / 0.15f * 0.5f);
    }
}
