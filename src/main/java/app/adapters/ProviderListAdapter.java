/*
 * Lists the available cloud service providers, each row showing a name and a logo. A tapped row is
 * reported to the hosting activity, with the row position and the provider's ID, if that activity
 * implements ProviderSelectListener. Logos are decoded once per resource ID at size 40 and reused
 * from logoCache for later rows. The context given must be an Activity, since rows are inflated
 * with its layout inflater.
 */
package app.adapters;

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
import listeners.ProviderSelectListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Rows come from the static CloudServices.services list, not the ArrayAdapter's own storage, so
 * add() or clear() on this adapter does not change what is shown.
 */
public class ProviderListAdapter extends ArrayAdapter<CloudService> {
    Activity activity;
    /**
     * Keyed by icon resource ID; grows with each distinct logo and is never cleared while the
     * adapter lives.
     */
    Map logoCache = new HashMap();

    public ProviderListAdapter(Context context) {
        super(context, R.layout.cloud_service_provider_list_item);
        activity = (Activity) context;
    }

    private BitmapDrawable loadLogo(int logoId) {
        if (logoCache.containsKey(logoId))
            return (BitmapDrawable) logoCache.get(logoId);
        BitmapDrawable decodeResource = ThumbnailFactory.createPlainIcon(activity, logoId, 40, false);
        logoCache.put(logoId, decodeResource);
        return decodeResource;
    }

    @Override
    public CloudService getItem(int position) {
        return (CloudService) CloudServices.services.get(position);
    }

    @Override
    public int getCount() {
        return CloudServices.services.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled rows are reused; name, click handler and logo are all reset below, so nothing
        // from the previous row remains.
        if (view == null)
            view = activity.getLayoutInflater().inflate(R.layout.cloud_service_provider_list_item, parent, false);
        final CloudService provider = (CloudService) CloudServices.services.get(position);
        ((TextView) view.findViewById(R.id.nameTextView)).setText(provider.name);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the activity does not implement the listener, it gets no callback and the tap
                // is ignored.
                if (activity instanceof ProviderSelectListener)
                    ((ProviderSelectListener) activity).onProviderSelected(position, provider.providerId);
            }
        });
        ((ImageView) view.findViewById(R.id.logoImageView)).setImageDrawable(loadLogo(provider.iconRes));
        return view;
    }
}
