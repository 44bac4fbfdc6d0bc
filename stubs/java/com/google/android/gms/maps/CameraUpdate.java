// Stand-in for com.google.android.gms.maps (Google Maps SDK, play-services-maps, not served): only the members the app calls. No map is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move: either a whole new position or a new target keeping the zoom.
 */
public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;

    CameraUpdate(CameraPosition position, LatLng target) {
        this.position = position;
        this.target = target;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (position != null)
            return position;
        return new CameraPosition(target, current.zoom);
    }
}
