// Part of the Mapbox Maps SDK stand-in: a layer that draws a source with the properties given.
package com.mapbox.mapboxsdk.style.layers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SymbolLayer {
    public final String id;
    public final String sourceId;
    public final List<PropertyValue<?>> properties = new ArrayList<>();

    public SymbolLayer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public SymbolLayer withProperties(PropertyValue<?>... values) {
        properties.addAll(Arrays.asList(values));
        return this;
    }
}
