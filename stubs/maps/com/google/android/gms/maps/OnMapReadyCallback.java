// Stand-in for the Google Maps Android API (renderer and Google's service): called members only.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
