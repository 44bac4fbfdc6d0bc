// Stand-in for com.google.android.gms.maps.model (Google Maps SDK, play-services-maps, not served): only the members the app calls.
package com.google.android.gms.maps.model;

/** A marker placed on a GoogleMap (GoogleMap.addMarker). */
public final class Marker {
    private LatLng position;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.icon = options.icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
