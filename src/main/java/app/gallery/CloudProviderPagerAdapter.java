/*
 * Supplies the pages of the add-cloud-service screen from a list of layout ids, one page per id.
 * instantiateItem inflates a layout, adds it to the container and returns the layout id itself as
 * the page key. pageViews maps that key back to the view for isViewFromObject and destroyItem. The
 * two use...Layout methods set the page order, and only the provider-selection page gets content
 * here, a CloudProviderListAdapter.
 */
package app.gallery;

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

public class CloudProviderPagerAdapter extends PagerAdapter
{
  private AddCloudServiceActivity activity;
  HashMap pageViews = new HashMap();
  ArrayList pageLayouts = new ArrayList();
  ListView cloudProvidersList;

  public CloudProviderPagerAdapter(Context conn)
  {
    // The context must be an AddCloudServiceActivity, or this cast throws.
    activity = (AddCloudServiceActivity)conn;
    useDefaultLayout();
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position)
  {
    LayoutInflater inflater = LayoutInflater.from(activity);
    Integer layout = (Integer)pageLayouts.get(position);
    ViewGroup layoutView = (ViewGroup)inflater.inflate(layout, container, false);

    if (layout == R.layout.select_cloud_service_provider_pager_item)
    {
      cloudProvidersList = (ListView)layoutView.findViewById(R.id.cloudServiceProvidersListView);
	  CloudProviderListAdapter adapter = new CloudProviderListAdapter(activity);
	  cloudProvidersList.setAdapter(adapter);
    }

    // Keyed by layout id, so one view is kept per layout.
    pageViews.put(layout, layoutView);
    container.addView(layoutView);
    return layout;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object)
  {
    container.removeView((View)pageViews.get(object));
  }

  @Override
  public int getCount()
  {
    return pageLayouts.size();
  }

  @Override
  public int getItemPosition(Object object)
  {
    // Returns the page's index in the current layout order, so after the order is switched a pager
    // refresh places each page in its new slot.
    int index = pageLayouts.indexOf(object);
    return index;
  }

  @Override
  public boolean isViewFromObject(View view, Object object)
  {
    return (pageViews.get(object) == view);
  }

  @Override
  public CharSequence getPageTitle(int position)
  {
    return "";
  }

  /**
   * Same three pages as useDefaultLayout, with the authorization page placed before the settings
   * page.
   */
  public void useAuthFirstLayout()
  {
    pageLayouts.clear();
    pageLayouts.add(R.layout.select_cloud_service_provider_pager_item);
    pageLayouts.add(R.layout.service_provider_authorization_pager_item);
    pageLayouts.add(R.layout.nas_settings_layout);
  }

  public void useDefaultLayout()
  {
    pageLayouts.clear();
    pageLayouts.add(R.layout.select_cloud_service_provider_pager_item);
    pageLayouts.add(R.layout.nas_settings_layout);
    pageLayouts.add(R.layout.service_provider_authorization_pager_item);
  }
}
