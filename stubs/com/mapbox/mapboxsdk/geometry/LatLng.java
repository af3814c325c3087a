// Part of the Mapbox Maps SDK stand-in: a latitude and longitude.
package com.mapbox.mapboxsdk.geometry;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
