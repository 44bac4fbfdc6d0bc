/*
 * Supplies a ViewPager with three pages for a cloud service setup screen, each inflated from a
 * layout resource ID. The layout ID itself is the page key: instantiateItem inflates and adds the
 * view, records it in viewsByLayout under that ID and returns the ID, and isViewFromObject and
 * destroyItem look the view up by that key. Page order comes from layoutIds. The constructor fills
 * it through useDefaultLayouts, and useAuthorizationLayouts refills it with the last two pages
 * swapped. The context given must be an AddCloudServiceActivity, or the constructor's cast throws
 * ClassCastException.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;

import com.evsario.photo.R;
import com.evsario.photo.activity.AddCloudServiceActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class CloudProviderPagerAdapter extends PagerAdapter {
    private AddCloudServiceActivity activity;
    ListView providersListView;

    /**
     * Maps each layout ID to the view last inflated for it; re-inflating overwrites the entry, and
     * destroyItem leaves it in place.
     */
    HashMap viewsByLayout = new HashMap();
    ArrayList layoutIds = new ArrayList();

    public CloudProviderPagerAdapter(Context context) {
        activity = (AddCloudServiceActivity) context;
        useDefaultLayouts();
    }

    @Override
    public void destroyItem(ViewGroup container, int i, Object obj) {
        container.removeView((View) viewsByLayout.get(obj));
    }

    @Override
    public int getCount() {
        return layoutIds.size();
    }

    @Override
    public int getItemPosition(Object obj) {
        // After a reorder, a page's key is found in the new order so the pager can move it; a key
        // not in the list gives -1, which the pager reads as POSITION_UNCHANGED.
        return layoutIds.indexOf(obj);
    }

    @Override
    public CharSequence getPageTitle(int i) {
        return "";
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        Integer num = (Integer) layoutIds.get(position);
        ViewGroup viewgroup = (ViewGroup) layoutInflater.inflate(num, container, false);
        // Only the provider-selection page needs wiring; the other layouts are added as inflated.
        if (num == R.layout.select_cloud_service_provider_pager_item) {
            providersListView = viewgroup.findViewById(R.id.cloudServiceProvidersListView);
            providersListView.setAdapter(new ProviderListAdapter(activity));
        }
        viewsByLayout.put(num, viewgroup);
        container.addView(viewgroup);
        return num;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return viewsByLayout.get(obj) == view;
    }

    /**
     * Puts the authorization page before the NAS settings page; it does not notify the pager
     * itself.
     */
    public void useAuthorizationLayouts() {
        layoutIds.clear();
        layoutIds.add(Integer.valueOf(R.layout.select_cloud_service_provider_pager_item));
        layoutIds.add(Integer.valueOf(R.layout.service_provider_authorization_pager_item));
        layoutIds.add(Integer.valueOf(R.layout.nas_settings_layout));
    }

    public void useDefaultLayouts() {
        layoutIds.clear();
        layoutIds.add(Integer.valueOf(R.layout.select_cloud_service_provider_pager_item));
        layoutIds.add(Integer.valueOf(R.layout.nas_settings_layout));
        layoutIds.add(Integer.valueOf(R.layout.service_provider_authorization_pager_item));
    }

}
