package transitions;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Slideshow page transition 11: parallax. The page slides normally while the views named by its
 * targets move at their own pace inside it.
 */
public class PageTransition11 implements ViewPager.PageTransformer {
    /**
     * A child view (by id) of each page and how fast it moves: factors above 1 make it lag behind
     * the page, a factor of 1 keeps it with the page. inFactor applies to the coming page
     * (position > 0), outFactor to the leaving one.
     */
    public static class ViewTarget {
        final int viewId;
        final float inFactor;
        final float outFactor;

        public ViewTarget(int viewId, float inFactor, float outFactor) {
            this.viewId = viewId;
            this.inFactor = inFactor;
            this.outFactor = outFactor;
        }
    }

    private final ArrayList<ViewTarget> targets = new ArrayList<>();

    public PageTransition11 withTarget(ViewTarget target) {
        targets.add(target);
        return this;
    }

    @Override
    public void transformPage(View page, float position) {
        float width = page.getWidth();
        for (ViewTarget target : targets) {
            View view = page.findViewById(target.viewId);
            if (view == null)
                continue;
            float factor = position > 0.0f ? target.inFactor : target.outFactor;
            if (position <= -1.0f || position >= 1.0f || factor == 0.0f)
                view.setTranslationX(0.0f);
            else
                view.setTranslationX(-position * width * (1.0f - 1.0f / factor));
        }
    }
}
