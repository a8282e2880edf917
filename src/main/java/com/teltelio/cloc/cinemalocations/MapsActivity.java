/*
 * Shows a map of scene locations fetched from a JSON web service and lets the user search it by
 * title or by place name. A title search sends the encoded text straight to the service; a place
 * search first asks a geocoding service for coordinates and then queries the service by latitude
 * and longitude. Both paths end in buscarLocalizacionesTask, which clears the map, adds one marker
 * per returned entry, records each marker's scene id in allMarkersMap and fits the camera. Tapping
 * an info window opens DetailActivity with that id and the marker position, and the add button
 * drops a draggable marker tagged "Nuevo" at the map centre. Once the map is ready and location
 * permission is held, the screen also queries around the last known GPS fix.
 */
package com.teltelio.cloc.cinemalocations;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, View.OnClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerDragListener {
    private static String TAG = "CLOC:"+MapsActivity.class.getSimpleName();
    /**
     * These two values select which search the keyboard action and the search button run;
     * switchBuscar toggles between them.
     */
    private static int TIPO_BUSQUEDA_TITULO = 1;
    private static int TIPO_BUSQUEDA_UBICACION = 2;

    /**
     * Set only in onMapReady; the add button and both tasks use it, so they need the map to be
     * ready first.
     */
    private GoogleMap mMap;
    ImageButton botonBuscar;
    FloatingActionButton botonAnyadir;
    ImageButton switchBuscar;
    EditText editTextBusqueda;
    Location location;
    /**
     * Non-null only once the location setup in onMapReady has run; the permission callback tests
     * it to avoid running that setup twice.
     */
    LocationManager locationManager;
    /**
     * At most one pending new marker is kept: pressing add again removes this one before placing
     * another.
     */
    private Marker ultimoNuevoMarker;
    /**
     * Maps each marker on the map to the scene id string from the service, or to "Nuevo" for the
     * added marker; it is cleared together with the map before each search.
     */
    private Map<Marker, String> allMarkersMap = new HashMap<>();
    int tipoBusqueda = TIPO_BUSQUEDA_TITULO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later, so the rest of onCreate runs while mMap is still null.
        mapFragment.getMapAsync(this);

        botonBuscar = (ImageButton) findViewById(R.id.botonBuscar);
        botonBuscar.setOnClickListener(this);

        botonAnyadir = (FloatingActionButton) findViewById(R.id.botonAnyadir);
        botonAnyadir.setOnClickListener(this);

        switchBuscar = (ImageButton) findViewById(R.id.switchBuscar);
        switchBuscar.setOnClickListener(this);

        editTextBusqueda = (EditText) findViewById(R.id.editTextBusqueda);
        editTextBusqueda.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled; returning false for other actions leaves them
                // to the default handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (tipoBusqueda == TIPO_BUSQUEDA_TITULO) {
                        String tituloText = editTextBusqueda.getText().toString();
                        // The text is percent-encoded (spaces as %20), so no character changes the
                        // URL's path or query.
                        buscarPorTituloPelicula(Uri.encode(tituloText));
                    }else if(tipoBusqueda == TIPO_BUSQUEDA_UBICACION){
                        String ubicacionText = editTextBusqueda.getText().toString();
                        buscarPorUbicacion(Uri.encode(ubicacionText));
                    }

                    //cerrar el teclado al dar a buscar
                    ocultarTeclado(v);
                    // Returning true marks the search action as consumed.
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick");
        switch (v.getId()) {

            case R.id.switchBuscar:
                // Each press flips the mode, swaps the icon and shows a toast near the top of the
                // screen, 200 pixels down from the top edge.
                if(tipoBusqueda == TIPO_BUSQUEDA_TITULO) {
                    switchBuscar.setImageResource(R.drawable.ic_swicth_ubicacion);
                    tipoBusqueda = TIPO_BUSQUEDA_UBICACION;
                    Toast nToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.mapa_switch_ubicacion), Toast.LENGTH_SHORT);
                    nToast.setGravity(Gravity.TOP, 0, 200);
                    nToast.show();
                }else if(tipoBusqueda == TIPO_BUSQUEDA_UBICACION) {
                    switchBuscar.setImageResource(R.drawable.ic_switch_titulo);
                    tipoBusqueda = TIPO_BUSQUEDA_TITULO;
                    Toast nToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.mapa_switch_pelicula), Toast.LENGTH_SHORT);
                    nToast.setGravity(Gravity.TOP, 0, 200);
                    nToast.show();
                }
                break;

            case R.id.botonBuscar:
                if(tipoBusqueda == TIPO_BUSQUEDA_TITULO) {
                    // Same dispatch as the keyboard search action, with the text percent-encoded
                    // before it goes into a URL.
                    buscarPorTituloPelicula(Uri.encode(editTextBusqueda.getText().toString()));
                }else if(tipoBusqueda == TIPO_BUSQUEDA_UBICACION){
                    buscarPorUbicacion(Uri.encode(editTextBusqueda.getText().toString()));
                }


                //cerrar el teclado al dar a buscar
                ocultarTeclado(v);
                break;

            case R.id.botonAnyadir:
                addNuevoMarker();
                break;

            default:
                break;
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Log.i(TAG, "onInfoWindowClick");
        // The value is a service scene id, "Nuevo" for the added marker, or null for a marker not
        // in the map.
        String idEscena = allMarkersMap.get(marker);

        //si era el marker que se estaba colocando al hacer click se borra
        if ("Nuevo".equals(idEscena)) {
            marker.remove();
        }

        // The detail screen gets the id and the position as strings, e.g. a latitude of 40.4168 is
        // sent as "40.4168". For a dragged new marker this is where its final position is read.
        Intent myIntent = new Intent(this, DetailActivity.class);
        myIntent.putExtra("escenaId", idEscena);
        myIntent.putExtra("latitud", Double.toString(marker.getPosition().latitude));
        myIntent.putExtra("longitud", Double.toString(marker.getPosition().longitude));
        startActivity(myIntent);
    }

    /**
     * The drag callbacks do nothing; a dragged marker's position is read from the marker itself
     * when its info window is tapped.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The Dexter request is asynchronous. The permission check below runs straight away, not
        // after the user answers, so on a first grant the location setup here is skipped and runs
        // when the grant arrives.
        if (Build.VERSION.SDK_INT >= 23){
            Dexter.withActivity(this)
                    .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            // An earlier grant is reported inside check(), before the setup below, so
                            // this is posted to run after it; locationManager is only set there.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // If the setup already ran, a later grant does nothing.
                                    if (locationManager == null) onMapReady(mMap);
                                }
                            });
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {}

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {}
                    }).check();
        }

        // The info window and drag listeners are registered only inside this branch, so they are
        // in place only once location permission is held.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Returns null when no GPS fix is cached; then no search is started and the camera is
            // left where it is.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(location != null){
                // The URL is built as domain, then path, then "lat/lng", e.g. a fix at 40.4168,
                // -3.7038 ends in "40.4168/-3.7038".
                String url = getResources().getString(R.string.conf_clocWs_dominio)
                        +getResources().getString(R.string.conf_clocWs_buscarPorUbicacion)
                        + Double.toString(location.getLatitude())+ "/" + Double.toString(location.getLongitude());

                new buscarLocalizacionesTask().execute(url);
            }

            mMap.setOnInfoWindowClickListener(this);
            mMap.setOnMarkerDragListener(this);

            if(location != null){
                // Zoom level 8 centred on the fix; the search results may later move the camera
                // again to fit their markers.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 8));
            }
        }
    }

    public void buscarPorTituloPelicula(String titulo){
        // Callers pass Uri.encode output, so empty input stays empty and shows the no-results
        // toast instead of sending a request.
        if(titulo != null && !titulo.equals("")) {
            String url = getResources().getString(R.string.conf_clocWs_dominio)
                    +getResources().getString(R.string.conf_clocWs_buscarPorPelicula)
                    + titulo;

            new buscarLocalizacionesTask().execute(url);
        }else{
            Toast nToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.mapa_no_resultados), Toast.LENGTH_SHORT);
            nToast.setGravity(Gravity.TOP, 0, 200);
            nToast.show();
        }
    }

    public void buscarPorUbicacion(String ubicacion) {
        if (ubicacion != null && !ubicacion.equals("")) {
            //ir primero a google y buscar sus coordenadas
            String url = getResources().getString(R.string.conf_googleMapsWs_dominio)
                    +getResources().getString(R.string.conf_googleMapsWs_buscarPorUbicacion)
                    + ubicacion;

            // Two requests run in a chain: this one resolves the place to coordinates, and its
            // onPostExecute starts the location search.
            new buscarCoordenadasPorNombreLugarTask().execute(url);
        } else {
            Toast nToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.mapa_no_resultados_ubicacion), Toast.LENGTH_SHORT);
            nToast.setGravity(Gravity.TOP, 0, 200);
            nToast.show();
        }
    }

    private void addNuevoMarker() {
        //borro el ultimo nuevo si lo habia
        if(ultimoNuevoMarker != null)
            ultimoNuevoMarker.remove();

        // The marker is placed at the current camera target, the centre of the visible map, and is
        // draggable so the user can adjust it.
        Marker marker = mMap.addMarker(new MarkerOptions()
                .position(mMap.getCameraPosition().target)
                .title(getResources().getString(R.string.mapa_markerInfo_anyadir))
                .snippet(getResources().getString(R.string.mapa_markerInfo_anyadir_snippet))
                .draggable(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_blue_marker)));

        //meto el marker en mi mapa marcado como nuevo
        allMarkersMap.put(marker, "Nuevo");
        ultimoNuevoMarker = marker;

        //le digo que ponga abierta la info
        marker.showInfoWindow();

        //ademas de colocar el marker en el centro, cambio la camara al marker
        mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 250, null);
    }

    /**
     * Fetches the geocoding reply on a background thread and, on the UI thread, turns its first
     * result into a location search.
     */
    private class buscarCoordenadasPorNombreLugarTask extends AsyncTask<String, Void, String>{
        String output;
        /**
         * Each task instance has its own buffer; a fresh task is created for every search.
         */
        StringBuilder respuesta = new StringBuilder();

        @Override
        protected void onPreExecute(){
            Log.i(TAG, "onPreExecute buscarCoordenadasPorNombreLugarTask");
        }

        @Override
        protected String doInBackground(String... params) {
            Log.i(TAG, "doInBackground buscarCoordenadasPorNombreLugarTask");
            try {
                String metodoGet = params[0];

                URL url = new URL(metodoGet);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");

                // Only HTTP 200 is read. Any other code ends the request with an IOException, caught
                // below.
                if (conn.getResponseCode() != 200) {
                    throw new IOException("Failed : HTTP error code : " + conn.getResponseCode());
                }

                BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));

                // readLine drops line breaks, so the body is joined into one line, which JSON
                // parsing accepts.
                while ((output = br.readLine()) != null) {
                    respuesta.append(output);
                }
                conn.disconnect();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // After a failed request this is whatever was read so far, often empty; parsing it
            // then fails in onPostExecute.
            return respuesta.toString();
        }

        @Override
        protected void onPostExecute(String respuesta){
            Log.i(TAG, "onPostExecute buscarCoordenadasPorNombreLugarTask");

            try {
                // An empty or non-JSON body throws JSONException, which is caught below, so
                // neither results nor a toast appear.
                String status = new JSONObject(respuesta).getString("status");

                // Only status OK comes with results, and only the first entry of "results" is used.
                // Any other status, an error one included, shows the not-found toast.
                if(status.equals("OK")) {
                    JSONArray jsonArrayResults = new JSONObject(respuesta).getJSONArray("results");
                    // Coordinates are read as strings, so the number's text goes into the next URL
                    // unchanged, e.g. "40.4167754".
                    String latitud = jsonArrayResults.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lat");
                    String longitud = jsonArrayResults.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lng");

                    //una vez obtenidas las coordenadas exactas ejecuto el mismo metodo que el original y busco por ubicacion
                    String url = getResources().getString(R.string.conf_clocWs_dominio)
                            + getResources().getString(R.string.conf_clocWs_buscarPorUbicacion)
                            + latitud + "/" + longitud;

                    // Started from onPostExecute, so it runs on the UI thread as AsyncTask
                    // requires.
                    new buscarLocalizacionesTask().execute(url);
                }else{
                    Toast nToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.mapa_no_resultados_ubicacion), Toast.LENGTH_SHORT);
                    nToast.setGravity(Gravity.TOP, 0, 200);
                    nToast.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queries the scene service with a ready URL and draws the returned locations as markers.
     */
    private class buscarLocalizacionesTask extends AsyncTask<String, Void, String> {
        String output;
        StringBuilder respuesta = new StringBuilder();

        @Override
        protected void onPreExecute(){
            Log.i(TAG, "onPreExecute buscarLocalizacionesTask");
            // Runs on the UI thread before the request: all markers, the pending new one included,
            // are removed, so a failed search leaves an empty map.
            mMap.clear();
            allMarkersMap.clear();
        }

        @Override
        protected String doInBackground(String... params) {
            Log.i(TAG, "doInBackground buscarLocalizacionesTask");
            try {
                String metodoGet = params[0];

                URL url = new URL(metodoGet);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");

                if (conn.getResponseCode() != 200) {
                    throw new IOException("Failed : HTTP error code : " + conn.getResponseCode());
                }

                BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));

                while ((output = br.readLine()) != null) {
                    respuesta.append(output);
                }
                conn.disconnect();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return respuesta.toString();
        }

        @Override
        protected void onPostExecute(String respuesta){
            Log.i(TAG, "onPostExecute buscarLocalizacionesTask");
            Log.i(TAG, ""+respuesta);
            try {
                // Expects {"localizaciones":[...]} where each entry has latitud, longitud,
                // tituloVO and escenaId.
                JSONArray jsonArray = new JSONObject(respuesta).getJSONArray("localizaciones");
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for(int index = 0; index < jsonArray.length(); index++) {
                    JSONObject localizacionMapa = jsonArray.getJSONObject(index);
                    // One marker per entry, titled with tituloVO; its scene id is stored so
                    // onInfoWindowClick can find it.
                    final Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(localizacionMapa.getDouble("latitud"), localizacionMapa.getDouble("longitud"))).title(localizacionMapa.getString("tituloVO")));
                    allMarkersMap.put(marker, localizacionMapa.getString("escenaId"));
                    // Every marker position is added to the bounds so the camera can frame all of
                    // them.
                    builder.include(marker.getPosition());
                }

                // LatLngBounds.Builder.build throws IllegalStateException when no point was
                // included, so the empty case shows a toast instead.
                if(jsonArray.length() > 0) {
                    LatLngBounds bounds = builder.build();
                    // 90 pixels are kept between the outermost markers and the map edges.
                    int padding = 90;
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                    mMap.animateCamera(cu);
                }else{
                    Toast nToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.mapa_no_resultados), Toast.LENGTH_SHORT);
                    nToast.setGravity(Gravity.TOP, 0, 200);
                    nToast.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the soft keyboard using the window token of the given view, either the text field or
     * the search button.
     */
    public void ocultarTeclado(View v){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
