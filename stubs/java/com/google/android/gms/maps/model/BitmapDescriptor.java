// Stand-in for com.google.android.gms.maps.model (Google Maps SDK, play-services-maps, not served): only the members the app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An image for a marker. */
public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
