// Stand-in for com.google.maps.android:android-maps-utils clustering (served, but it needs the real play-services-maps at run time, which is not served): only the members the app calls.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.GridBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Holds the items, groups them with the algorithm at the map's zoom and hands the clusters to
 * the renderer; marker clicks are passed on to the cluster and item listeners.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final GoogleMap map;
    /**
     * The library's default algorithm is distance-based, not this grid.
     */
    private Algorithm<T> algorithm = new GridBasedAlgorithm<>();
    private DefaultClusterRenderer<T> renderer;
    private float previousZoom = -1;
    private OnClusterClickListener<T> onClusterClickListener;
    private OnClusterInfoWindowClickListener<T> onClusterInfoWindowClickListener;
    private OnClusterItemClickListener<T> onClusterItemClickListener;
    private OnClusterItemInfoWindowClickListener<T> onClusterItemInfoWindowClickListener;

    /**
     * The context is ignored and no renderer is made, unlike the library, which creates a
     * DefaultClusterRenderer here; until setRenderer is called, cluster() draws nothing and clicks
     * return false.
     */
    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
    }

    /**
     * Items already added to the old algorithm are not carried over, unlike the library.
     */
    public void setAlgorithm(Algorithm<T> algorithm) {
        this.algorithm = algorithm;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void addItem(T item) {
        algorithm.addItem(item);
    }

    /** Re-groups the items at the current zoom and renders the result. */
    public void cluster() {
        // Regrouping runs at once on the calling thread; the library does it in a background task.
        float zoom = map.getCameraPosition().zoom;
        previousZoom = zoom;
        if (renderer != null)
            renderer.onClustersChanged(algorithm.getClusters(zoom));
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // Only a zoom change regroups the items.
        if (position.zoom != previousZoom)
            cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (renderer == null)
            return false;
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null)
            return onClusterClickListener != null && onClusterClickListener.onClusterClick(cluster);
        T item = renderer.getClusterItem(marker);
        if (item != null)
            return onClusterItemClickListener != null && onClusterItemClickListener.onClusterItemClick(item);
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if (renderer == null)
            return;
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            if (onClusterInfoWindowClickListener != null)
                onClusterInfoWindowClickListener.onClusterInfoWindowClick(cluster);
            return;
        }
        T item = renderer.getClusterItem(marker);
        if (item != null && onClusterItemInfoWindowClickListener != null)
            onClusterItemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> listener) {
        onClusterInfoWindowClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        onClusterItemInfoWindowClickListener = listener;
    }
}
