// Part of the Mapbox Maps SDK stand-in: keeps the style and the camera the app set.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;

public class MapboxMap {
    private Style style;
    private CameraPosition cameraPosition;

    MapboxMap() {
    }

    public void setStyle(String styleUri, Style.OnStyleLoaded onStyleLoaded) {
        style = new Style(styleUri);
        onStyleLoaded.onStyleLoaded(style);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        cameraPosition = update.position;
    }
}
