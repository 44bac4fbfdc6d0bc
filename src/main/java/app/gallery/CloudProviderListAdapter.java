/*
 * Lists the cloud services from the static CloudServices.services list, each row showing a name
 * and a logo. Counts and items come from that shared list rather than from the ArrayAdapter's own
 * storage. Each logo is built once per icon resource and kept in bitmapCache. A row tap is
 * reported to the hosting activity when it implements ProviderChangeListener.
 */
package app.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsario.photo.R;
import com.evsario.photo.ThumbnailFactory;

import app.cloud.CloudService;
import app.cloud.CloudServices;
import interfaces.ProviderChangeListener;

import java.util.HashMap;
import java.util.Map;

public class CloudProviderListAdapter extends ArrayAdapter
{
  Activity activity;
  Map bitmapCache = new HashMap();

  public CloudProviderListAdapter(Context conn)
  {
    super(conn, R.layout.cloud_service_provider_list_item);
    // The context must be an Activity, or this cast throws; the activity supplies the layout
    // inflater and receives the clicks.
    activity = (Activity)conn;
  }

  private BitmapDrawable loadLogo(int id)
  {
    BitmapDrawable b = null;
    if (bitmapCache.containsKey(id))
    {
      b = (BitmapDrawable)bitmapCache.get(id);
    }
    else
    {
      // Logos are made at size 40 and cached by resource id, so services that share an icon share
      // one drawable.
      b = ThumbnailFactory.createPlainIcon(activity, id, 40, false);
      bitmapCache.put(id, b);
    }
    return b;
  }

  @Override
  public CloudService getItem(int position)
  {
    return (CloudService)CloudServices.services.get(position);
  }

  @Override
  public int getCount()
  {
    return CloudServices.services.size();
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
    View v = convertView;
    if (v == null)
    {
      v = activity.getLayoutInflater().inflate(R.layout.cloud_service_provider_list_item, parent, false);
    }

    CloudService provider = (CloudService)CloudServices.services.get(position);
    TextView nameTextView = (TextView)v.findViewById(R.id.nameTextView);
    nameTextView.setText(provider.name);

    // The listener is replaced on every bind, so a recycled view reports its current position and
    // provider.
    v.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (activity instanceof ProviderChangeListener)
        {
          ((ProviderChangeListener)activity).onProviderChanged(position, provider.providerId);
        }
      }
    });

    ImageView logoImageView = (ImageView)v.findViewById(R.id.logoImageView);
    logoImageView.setImageDrawable(loadLogo(provider.iconRes));

    return v;
  }
}
