// Part of the Mapbox Maps SDK stand-in: a map style with the images, sources and layers the app adds.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Style {
    private final String uri;
    private final Map<String, Bitmap> images = new HashMap<>();
    private final List<GeoJsonSource> sources = new ArrayList<>();
    private final List<SymbolLayer> layers = new ArrayList<>();

    Style(String uri) {
        this.uri = uri;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public void addSource(GeoJsonSource source) {
        sources.add(source);
    }

    public void addLayer(SymbolLayer layer) {
        layers.add(layer);
    }
}
