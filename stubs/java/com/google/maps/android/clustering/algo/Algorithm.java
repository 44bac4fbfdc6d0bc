// Stand-in for com.google.maps.android:android-maps-utils clustering (served, but it needs the real play-services-maps at run time, which is not served): only the members the app calls.
package com.google.maps.android.clustering.algo;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

/** Groups items into clusters for a zoom level. */
public interface Algorithm<T extends ClusterItem> {
    void addItem(T item);

    Set<? extends Cluster<T>> getClusters(float zoom);
}
