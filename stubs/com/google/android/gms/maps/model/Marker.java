package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker: what was placed on the map.
 */
public final class Marker {
    public final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }
}
