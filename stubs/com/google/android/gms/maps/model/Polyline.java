// Stand-in for Google Maps' Polyline: a line drawn on a map, which remove() takes off it.
package com.google.android.gms.maps.model;

import java.util.List;

public class Polyline {
    private final List<PolylineOptions> mapLines;
    private final PolylineOptions options;

    public Polyline(List<PolylineOptions> mapLines, PolylineOptions options) {
        this.mapLines = mapLines;
        this.options = options;
    }

    public void remove() {
        mapLines.remove(options);
    }
}
