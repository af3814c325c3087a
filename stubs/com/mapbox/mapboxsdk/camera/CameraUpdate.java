// Part of the Mapbox Maps SDK stand-in: a move of the camera.
package com.mapbox.mapboxsdk.camera;

public final class CameraUpdate {
    public final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
