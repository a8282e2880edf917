/*
 * Drives MapsActivity under Robolectric, with the servers started by Stubs. abrir opens it from
 * the manifest's launcher intent and blocks until the fragment delivers its map. Tests then act
 * through the search box, the mode switch and the add button. They read results from the map's
 * markers and camera, from recorded intents and from the latest toast. Location permission and a
 * last known GPS fix are set before abrir when a test needs them. The map field is shared by the
 * getMapAsync callback and the assertions, and stays null until the main looper runs that
 * callback.
 */
package com.teltelio.cloc.cinemalocations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    private Application app;
    private MapsActivity activity;
    /**
     * Filled by the getMapAsync callback in abrir; it stays null until the main looper has run.
     */
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        Stubs.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Opens the launcher activity as the device does, and waits for its map. */
    private void abrir(boolean permisoUbicacion) throws Exception {
        if (permisoUbicacion) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Asserts that the manifest names MapsActivity as the launcher, then opens it with that
        // very intent.
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MapsActivity.class.getName(), lanzador.getComponent().getClassName());
        activity = Robolectric.buildActivity(MapsActivity.class, lanzador).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        // The fragment posts the map to the main looper, so Esperar must idle it before map is
        // set.
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        Esperar.hasta(() -> map != null);
    }

    /** The device's last known GPS fix, in Sevilla. */
    private void fijarGpsEnSevilla() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // 37.38 and -5.99 lie near the Sevilla scene, whose marker latitude 37.377 is asserted
        // below.
        fix.setLatitude(37.38);
        fix.setLongitude(-5.99);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private void buscar(String texto) {
        ((EditText) activity.findViewById(R.id.editTextBusqueda)).setText(texto);
        activity.findViewById(R.id.botonBuscar).performClick();
    }

    private void esperarToast(int texto) throws Exception {
        Esperar.hasta(() -> app.getString(texto).equals(ShadowToast.getTextOfLatestToast()));
    }

    private int icono(int id) {
        // The resource id the button's drawable was created from, so icons can be compared with
        // R.drawable values.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startSearchesAroundTheLastGpsFix() throws Exception {
        fijarGpsEnSevilla();
        abrir(true);

        // The start zooms to 8 at once; the markers from the search around the fix come later.
        assertEquals(8, map.getCameraPosition().zoom, 0);
        Esperar.hasta(() -> map.getMarkers().size() == 2);
        assertEquals("Lawrence of Arabia", map.getMarkers().get(0).getTitle());
        assertEquals(37.377, map.getMarkers().get(0).getPosition().latitude, 0.01);
        // The camera is centred on the fix's longitude.
        assertEquals(-5.99, map.getCameraPosition().target.longitude, 0.01);
    }

    @Test
    public void firstGrantSetsTheMapUpOnceTheUserAnswers() throws Exception {
        // A new process: no Dexter request left open by an earlier screen.
        Field dexter = Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        dexter.set(null, null);
        fijarGpsEnSevilla();
        abrir(false);

        // Dexter's own activity asks, and the user grants.
        Activity pregunta = Robolectric.buildActivity(DexterActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest peticion = shadowOf(pregunta).getLastRequestedPermission();
        // Granted in the shadow as well as in the callback result, so later permission checks
        // agree with the answer.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        pregunta.onRequestPermissionsResult(peticion.requestCode, peticion.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        Esperar.hasta(() -> map.getMarkers().size() == 2);
        assertEquals(8, map.getCameraPosition().zoom, 0);
        // A marker from the search opens DetailActivity when its info window is tapped.
        map.clickInfoWindow(map.getMarkers().get(0));
        assertEquals(DetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void titleSearchShowsEachSceneAndMapsItToItsId() throws Exception {
        abrir(true);
        // A lower-case partial title is expected to find two scenes.
        buscar("lawrence de");
        Esperar.hasta(() -> map.getMarkers().size() == 2);
        List<Marker> markers = map.getMarkers();
        assertEquals("Lawrence of Arabia", markers.get(1).getTitle());
        // The camera fits both scenes: Sevilla and Cabo de Gata.
        assertEquals((37.3772 + 36.768) / 2, map.getCameraPosition().target.latitude, 0.001);

        map.clickInfoWindow(markers.get(1));
        Intent detalle = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detalle.getComponent().getClassName());
        // The detail gets the marker's latitude as a string, 36.768 for the Cabo de Gata scene.
        assertEquals("36.768", detalle.getStringExtra("latitud"));

        // The keyboard's search action searches too, and a new search replaces the markers.
        EditText texto = activity.findViewById(R.id.editTextBusqueda);
        texto.setText("GALAXIAS");
        // IME_ACTION_SEARCH reaches the box's editor listener as the keyboard's search key would.
        texto.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // One marker left means the earlier two were removed.
        Esperar.hasta(() -> map.getMarkers().size() == 1);
        assertTrue(map.getMarkers().get(0).getTitle().startsWith("Star Wars"));
    }

    @Test
    public void titleSearchWithoutResultsShowsItsToast() throws Exception {
        abrir(false);
        buscar("Casablanca");
        esperarToast(R.string.mapa_no_resultados);
        assertEquals(0, map.getMarkers().size());

        buscar("Vicky");
        Esperar.hasta(() -> map.getMarkers().size() == 2);
        // Reset so that the toast awaited next can only come from the empty search.
        ShadowToast.reset();
        // An empty box sends no request: the markers of the last search stay.
        buscar("");
        esperarToast(R.string.mapa_no_resultados);
        assertEquals(2, map.getMarkers().size());
    }

    @Test
    public void switchTogglesTheSearchMode() throws Exception {
        abrir(false);
        assertEquals(R.drawable.ic_switch_titulo, icono(R.id.switchBuscar));
        // Each tap flips the icon and announces the new mode; the first tap switches to place
        // search.
        activity.findViewById(R.id.switchBuscar).performClick();
        assertEquals(R.drawable.ic_swicth_ubicacion, icono(R.id.switchBuscar));
        assertEquals(app.getString(R.string.mapa_switch_ubicacion), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.switchBuscar).performClick();
        assertEquals(R.drawable.ic_switch_titulo, icono(R.id.switchBuscar));
        assertEquals(app.getString(R.string.mapa_switch_pelicula), ShadowToast.getTextOfLatestToast());
        // Back in title mode, a place name is searched as a title and finds nothing.
        buscar("Oviedo");
        esperarToast(R.string.mapa_no_resultados);
    }

    @Test
    public void placeSearchGeocodesThenSearchesNearby() throws Exception {
        abrir(false);
        activity.findViewById(R.id.switchBuscar).performClick();
        // In place mode the text is turned into a position, and the scenes near it are searched;
        // two are expected near Almería.
        buscar("almería");
        Esperar.hasta(() -> map.getMarkers().size() == 2);
        assertEquals("The Good, the Bad and the Ugly", map.getMarkers().get(0).getTitle());
        assertEquals("Lawrence of Arabia", map.getMarkers().get(1).getTitle());

        ShadowToast.reset();
        buscar("Atlantis");
        esperarToast(R.string.mapa_no_resultados_ubicacion);
        // An unknown place and an empty box both give the place-mode toast.
        ShadowToast.reset();
        buscar("");
        esperarToast(R.string.mapa_no_resultados_ubicacion);
    }

    @Test
    public void newMarkerIsOneBlueDraggableMarkerThatOpensTheDetail() throws Exception {
        abrir(true);
        // Moves the camera so the new marker's position can be checked against 40.41 and -3.70.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.41, -3.70), 12));
        activity.findViewById(R.id.botonAnyadir).performClick();
        // The second tap must still leave a single new marker.
        activity.findViewById(R.id.botonAnyadir).performClick();

        assertEquals(1, map.getMarkers().size());
        Marker nuevo = map.getMarkers().get(0);
        assertEquals(R.drawable.ic_blue_marker, nuevo.getIcon());
        assertTrue(nuevo.isDraggable() && nuevo.isInfoWindowShown());
        assertEquals(app.getString(R.string.mapa_markerInfo_anyadir), nuevo.getTitle());
        assertEquals(40.41, nuevo.getPosition().latitude, 0);

        map.clickInfoWindow(nuevo);
        Intent detalle = shadowOf(activity).getNextStartedActivity();
        // Nuevo tells DetailActivity to open the form for a new location. The coordinates travel
        // as strings, so -3.70 arrives as -3.7.
        assertEquals("Nuevo", detalle.getStringExtra("escenaId"));
        assertEquals("40.41", detalle.getStringExtra("latitud"));
        assertEquals("-3.7", detalle.getStringExtra("longitud"));
        // Opening the detail removes the new marker from the map.
        assertEquals(0, map.getMarkers().size());
    }
}
