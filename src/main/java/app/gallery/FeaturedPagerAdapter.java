/*
 * Pages through feature items, one page per FeatureItem with an asset image, a title in two sizes
 * and a description, followed by one extra last page holding a WebView. The ViewPager calls
 * instantiateItem, which builds the page through createPage and adds it to the container. The page
 * view itself is the key object, so isViewFromObject is an identity check and destroyItem only
 * removes the view. The mode passed to the constructor affects only the last page.
 */
package app.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.data.FeatureItem;
import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;
import com.evsario.photo.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FeaturedPagerAdapter extends PagerAdapter {
    Context context;
    /**
     * A value of 1 loads whatsnew.html and 2 loads premium.html on the last page; any other value
     * leaves that WebView empty.
     */
    int mode;
    ArrayList items = new ArrayList();

    public FeaturedPagerAdapter(Context c, ArrayList items, int mode) {
        super();
        this.context = c;
        this.items = items;
        this.mode = mode;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // One more than the item count, for the trailing WebView page, so with no items the pager
        // still shows that page.
        return items.size() + 1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = createPage(position);

        container.addView(page);
        return page;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public Bitmap loadAssetBitmap(String path) throws IOException {
        // Reads through the application context from AppGlobals, not the adapter's context.
        InputStream is = AppGlobals.appContext.getAssets().open(path);
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        is.close();
        return bitmap;
    }

    public View createPage(int position) {
        // Positions 0 to size-1 map to items, and position size is the WebView page.
        if (position < items.size()) {
            View page = LayoutInflater.from(context).inflate(R.layout.featured_feature_adapter_item, null);
            ImageView imageView = (ImageView) page.findViewById(R.id.imageView);
            // A missing or unreadable asset only prints the stack trace, leaving the page without
            // an image.
            try {
                imageView.setImageBitmap(loadAssetBitmap(((FeatureItem) items.get(position)).imagePath));
            } catch (IOException e) {
                e.printStackTrace();
            }
            TextView tv = (TextView) page.findViewById(R.id.titleTextView);
            // The title is 20 dp and the subtitle 15 dp, converted to pixels because
            // AbsoluteSizeSpan takes pixels by default.
            tv.setText(buildTitle(((FeatureItem) items.get(position)).title, ((FeatureItem) items.get(position)).subtitle, (int) AppUtils.dpToPx(20), (int) AppUtils.dpToPx(15)));
            tv = (TextView) page.findViewById(R.id.descriptionTextView);
            tv.setText(((FeatureItem) items.get(position)).description);

            return page;
        } else {
            // last page shows the full feature list as a local HTML asset
            View v = LayoutInflater.from(context).inflate(R.layout.featured_feature_all_features_adapter_item, null);
            WebView webView = (WebView) v.findViewById(R.id.webview);
            webView.getSettings().setJavaScriptEnabled(false);
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // URLs to another app.
            webView.setWebViewClient(new WebViewClient());
            if (mode == 1)
                webView.loadUrl("file:///android_asset/whatsnew.html");
            else if (mode == 2)
                webView.loadUrl("file:///android_asset/premium.html");

            return v;
        }

    }

    /**
     * Builds "title (desc)" with each part sized separately; for title "Crop" and desc "beta" the
     * result is "Crop" at titleSize, a space, then "(beta)" at descSize.
     */
    CharSequence buildTitle(String title, String desc, int titleSize, int descSize) {
        SpannableString titleSpan = new SpannableString(title);
        titleSpan.setSpan(new AbsoluteSizeSpan(titleSize), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        if (desc == null) {
            // Converting to String drops the size span, so a title without a subtitle shows at the
            // TextView's own text size.
            return titleSpan.toString();
        } else {
            desc = "(" + desc + ")";
            SpannableString descSpan = new SpannableString(desc);
            descSpan.setSpan(new AbsoluteSizeSpan(descSize), 0, desc.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            return TextUtils.concat(titleSpan, " ", descSpan);
        }
    }
}
