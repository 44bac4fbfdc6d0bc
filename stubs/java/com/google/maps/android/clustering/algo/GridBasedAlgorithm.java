// Stand-in for com.google.maps.android:android-maps-utils clustering (served, but it needs the real play-services-maps at run time, which is not served): only the members the app calls.
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Puts the items into square grid cells of 100 units on the 256-unit world map scaled by 2^zoom
 * (spherical Mercator); each non-empty cell is one cluster centred on the cell.
 */
public class GridBasedAlgorithm<T extends ClusterItem> implements Algorithm<T> {
    private static final int GRID_SIZE = 100;
    private final ArrayList<T> items = new ArrayList<>();

    @Override
    public void addItem(T item) {
        items.add(item);
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(float zoom) {
        long numCells = (long) Math.ceil(256 * Math.pow(2, zoom) / GRID_SIZE);
        HashMap<Long, StaticCluster<T>> cells = new HashMap<>();
        HashSet<StaticCluster<T>> clusters = new HashSet<>();
        for (T item : items) {
            LatLng p = item.getPosition();
            double x = p.longitude / 360 + 0.5;
            double siny = Math.sin(Math.toRadians(p.latitude));
            double y = 0.5 * Math.log((1 + siny) / (1 - siny)) / -(2 * Math.PI) + 0.5;
            long cx = (long) Math.floor(x * numCells);
            long cy = (long) Math.floor(y * numCells);
            long key = numCells * cx + cy;
            StaticCluster<T> cluster = cells.get(key);
            if (cluster == null) {
                double centerX = (cx + 0.5) / numCells;
                double centerY = (cy + 0.5) / numCells;
                double lng = (centerX - 0.5) * 360;
                double lat = 90 - Math.toDegrees(Math.atan(Math.exp(-(0.5 - centerY) * 2 * Math.PI)) * 2);
                cluster = new StaticCluster<>(new LatLng(lat, lng));
                cells.put(key, cluster);
                clusters.add(cluster);
            }
            cluster.add(item);
        }
        return clusters;
    }
}
