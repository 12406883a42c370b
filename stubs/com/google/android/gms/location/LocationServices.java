// Stand-in for com.google.android.gms.location.LocationServices (Google Play services location,
// play-services-location: the fused provider lives in Google Play services). The stand-in client
// delivers the positions the platform's location manager gives (GPS, or a mock location).
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
