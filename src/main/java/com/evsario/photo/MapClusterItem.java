/*
 * Holds one photo's title, map position and photo id as an item that the clustering library can
 * group, and getPosition returns the stored position.
 */
package com.evsario.photo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MapClusterItem implements ClusterItem {
    public String  title;
    public LatLng  position;
    public int     photoId;

    public MapClusterItem(String title, LatLng position, int photoId) {
        this.title = title;
        this.position = position;
        this.photoId = photoId;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }
}
