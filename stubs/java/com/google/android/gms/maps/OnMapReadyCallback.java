// Stand-in for com.google.android.gms.maps (Google Maps SDK, play-services-maps, not served): only the members the app calls. No map is drawn.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
