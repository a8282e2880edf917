// Stand-in for the Google Maps Android API (renderer and Google's service): a marker kept in its
// map's list until removed; getIcon and isInfoWindowShown are the stand-in's own.
package com.google.android.gms.maps.model;

import android.util.Log;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> map;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.options = options;
        this.map = map;
    }

    public LatLng getPosition() {
        // Always the options' position; Google's marker also follows drags and setPosition.
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public boolean isDraggable() {
        return options.draggable;
    }

    /** The icon's resource id, or 0 for the default marker. */
    public int getIcon() {
        return options.icon == null ? 0 : options.icon.resourceId;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        Log.i("GoogleMap", "info window " + this);
    }

    public void remove() {
        map.remove(this);
        Log.i("GoogleMap", "remove " + this);
    }

    @Override
    public String toString() {
        return "'" + options.title + "' at " + options.position + (options.draggable ? " draggable" : "")
                + (options.icon != null ? " icon 0x" + Integer.toHexString(options.icon.resourceId) : "");
    }
}
