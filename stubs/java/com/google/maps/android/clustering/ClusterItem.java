// Stand-in for com.google.maps.android:android-maps-utils clustering (served, but it needs the real play-services-maps at run time, which is not served): only the members the app calls.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
