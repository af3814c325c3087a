// Part of the Mapbox Maps SDK stand-in: a named source holding one feature.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;

public class GeoJsonSource {
    public final String id;
    public final Feature feature;

    public GeoJsonSource(String id, Feature feature) {
        this.id = id;
        this.feature = feature;
    }
}
