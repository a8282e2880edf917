/*
 * Drives DetailActivity under Robolectric against the locations service at CLOC and the S3 server
 * that Stubs starts. Each test seeds data over HTTP with cloc and finds scene ids with escenasDe.
 * It then opens the activity through abrir and waits with Esperar.hasta until the background tasks
 * have added views to layout_detail. Those views are checked by index, counting from FIJOS. The
 * adding tests go through anadir, which can feed a picked file through MediaStoreRow, fills the
 * form and waits for the result toast. S3Server.objetos is shared across tests, so counts are
 * compared with its size before the test.
 */
package com.teltelio.cloc.cinemalocations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import stubs.S3Server;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    /**
     * Base URL of the locations service on the port Stubs listens on. cloc appends paths such as
     * /pelicula/<title> and /escena/<id> to it.
     */
    private static final String CLOC = "http://localhost:" + Stubs.CLOC_PORT + "/cloc/localizaciones";
    /**
     * Real PNG bytes serve both as an S3 object and as the picked file, so a decoded capture shows
     * up as a BitmapDrawable. The path is relative, so the file is found only when the run starts
     * from the module root.
     */
    private static final byte[] PNG = leer("src/main/res/drawable/ic_blue_marker.png");
    /** Views of activity_detail's layout_detail, before the scenes are added. */
    private static final int FIJOS = 8;
    /**
     * Robolectric's application, set again in setUp for each test. It is used for strings,
     * permissions and recorded intents.
     */
    private Application app;

    /** The device's media store: one row, whose DATA column is the picked file. */
    public static class MediaStoreRow extends ContentProvider {
        /**
         * Static so the test can set it after Robolectric builds the provider instance. query
         * reads it on each call, so it must be set before the activity receives the gallery
         * result.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever uri, projection or selection is asked for, the cursor has only the DATA
            // column and one row holding path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The media store is only read here: inserts return no uri, and deletes and updates
            // report no row changed.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so the servers are up before any cloc call or activity start.
        Stubs.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Used from a static initializer, which cannot throw checked exceptions. The exception is
     * wrapped instead, so a missing file fails loading of the test class.
     */
    private static byte[] leer(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends one request and parses the whole response body as a JSON object. Spaces in path become
     * %20, so /pelicula/Captura perdida is sent as /pelicula/Captura%20perdida; other characters
     * are sent as they are. A body, when given, is written as UTF-8 before the response is read.
     */
    private static JSONObject cloc(String metodo, String path, JSONObject cuerpo) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(CLOC + path.replace(" ", "%20")).openConnection();
        conn.setRequestMethod(metodo);
        if (cuerpo != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(cuerpo.toString().getBytes("UTF-8"));
            }
        }
        // getInputStream throws on an error status such as 404, so this helper only suits calls
        // the service answers with success.
        try (InputStream in = conn.getInputStream()) {
            // The \A delimiter matches only at the start of input, so next returns the whole
            // stream as one token.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /**
     * Takes two lookups: the film's first location gives an escenaId, and that scene's detail
     * lists every scene of the film. The tests index that list in the order the scenes were
     * posted.
     */
    private static JSONArray escenasDe(String tituloVO) throws Exception {
        JSONArray encontradas = cloc("GET", "/pelicula/" + tituloVO, null).getJSONArray("localizaciones");
        String escenaId = encontradas.getJSONObject(0).getString("escenaId");
        return cloc("GET", "/escena/" + escenaId, null).getJSONArray("localizacionDetalle").getJSONObject(0).getJSONArray("escenaDetalleVO");
    }

    /**
     * setup takes the activity through create, start and resume. The fixed 40.4 and -3.7 are the
     * coordinates a new scene receives, as the picture test checks for latitud.
     */
    private DetailActivity abrir(String escenaId) {
        Intent intent = new Intent(app, DetailActivity.class).putExtra("escenaId", escenaId)
                .putExtra("latitud", "40.4").putExtra("longitud", "-3.7");
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    @Test
    public void detailShowsTheFilmAndItsScenesCaptureFirst() throws Exception {
        // The S3 key is the prefix cloc-capturas/ plus the scene's captura value, so the scene
        // with captura rodaje.png finds these bytes.
        S3Server.objetos.put("cloc-capturas/rodaje.png", PNG);
        JSONArray escenas = new JSONArray()
                .put(new JSONObject().put("latitud", 40).put("longitud", -3).put("descripcion", "Sin captura"))
                .put(new JSONObject().put("latitud", 41).put("longitud", -3).put("descripcion", "Con captura").put("captura", "rodaje.png"));
        cloc("POST", "", new JSONObject().put("tituloVO", "Rodaje").put("tituloESP", "El rodaje").put("anyo", "1999")
                .put("director", "Una directora").put("escenaDetalleList", escenas));
        // Index 1 is the second scene posted, the one with a capture.
        String conCaptura = escenasDe("Rodaje").getJSONObject(1).getString("escenaId");

        DetailActivity activity = abrir(conCaptura);
        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.layout_detail);
        // FIJOS + 7 counts the opened scene's image, label and description (3), the heading (1),
        // and the other scene's image, label and description (3).
        Esperar.hasta(() -> layout.getChildCount() == FIJOS + 7);

        EditText director = (EditText) activity.findViewById(R.id.detalle_etDirector);
        assertEquals("Una directora", director.getText().toString());
        // An existing scene's details are shown read-only.
        assertFalse(director.isFocusable());
        assertEquals(View.GONE, activity.findViewById(R.id.detalle_etDescripcion).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.detalle_botonAnyadir).getVisibility());
        // The scene's own capture from S3, its label and description; then the heading, once, and the other scene.
        assertTrue(((ImageView) layout.getChildAt(FIJOS)).getDrawable() instanceof BitmapDrawable);
        assertEquals(app.getString(R.string.detalle_label_descripcion), ((TextView) layout.getChildAt(FIJOS + 1)).getText().toString());
        assertEquals("Con captura", ((EditText) layout.getChildAt(FIJOS + 2)).getText().toString());
        assertEquals(app.getString(R.string.detalle_label_otras_escena), ((TextView) layout.getChildAt(FIJOS + 3)).getText().toString());
        ImageView sinCaptura = (ImageView) layout.getChildAt(FIJOS + 4);
        // The scene without captura gets the imagen_vacia resource rather than a downloaded
        // bitmap.
        assertEquals(R.drawable.imagen_vacia, shadowOf(sinCaptura.getDrawable()).getCreatedFromResId());
        assertEquals("Sin captura", ((EditText) layout.getChildAt(FIJOS + 6)).getText().toString());
    }

    @Test
    public void aLostCaptureShowsTheEmptyImageAndAnUnknownSceneNothing() throws Exception {
        // The capture is named but never put in S3Server.objetos, so its download finds nothing.
        cloc("POST", "", new JSONObject().put("tituloVO", "Captura perdida").put("escenaDetalleList", new JSONArray()
                .put(new JSONObject().put("latitud", 40).put("longitud", -3).put("descripcion", "Nunca subida").put("captura", "perdida.png"))));
        DetailActivity activity = abrir(escenasDe("Captura perdida").getJSONObject(0).getString("escenaId"));
        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.layout_detail);
        // FIJOS + 3 is just one scene's image, label and description; with no other scene there is
        // no heading.
        Esperar.hasta(() -> layout.getChildCount() == FIJOS + 3);
        assertEquals(R.drawable.imagen_vacia, shadowOf(((ImageView) layout.getChildAt(FIJOS)).getDrawable()).getCreatedFromResId());
        assertEquals("Nunca subida", ((EditText) layout.getChildAt(FIJOS + 2)).getText().toString());

        // The service answers 404: the task still ends, and the form stays empty.
        ShadowLog.clear();
        // Nothing is added to the layout here, so the wait below is on the task's log line instead
        // of a view count.
        activity = abrir("0");
        Esperar.hasta(() -> ShadowLog.getLogsForTag("CLOC:DetailActivity").stream()
                .anyMatch(log -> log.msg.equals("onPostExecute obtenerDetalleTask")));
        assertEquals("", ((EditText) activity.findViewById(R.id.detalle_etTituloVO)).getText().toString());
    }

    /**
     * Opens a new location, picks picture as the gallery would (when a file is given), fills the form and adds it;
     * correcto tells whether the service is to take it.
     */
    private DetailActivity anadir(String titulo, File imagen, boolean correcto) throws Exception {
        // Granted before the activity opens, so the image tap below runs with read access already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The escenaId Nuevo opens the empty form, where the description and the image to upload
        // are visible.
        DetailActivity activity = abrir("Nuevo");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detalle_etDescripcion).getVisibility());
        ImageView imagenSubir = (ImageView) activity.findViewById(R.id.detalle_imagen_subir);
        assertEquals(View.VISIBLE, imagenSubir.getVisibility());
        if (imagen != null) {
            imagenSubir.performClick();
            // Robolectric records the pick instead of opening a gallery. The same intent is handed
            // back to receiveResult so the result matches its request.
            Intent galeria = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, galeria.getAction());
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, galeria.getData());

            ProviderInfo media = new ProviderInfo();
            media.authority = "media";
            Robolectric.buildContentProvider(MediaStoreRow.class).create(media);
            // Set after create; being static, the value reaches the registered instance.
            MediaStoreRow.path = imagen.getPath();
            shadowOf(activity).receiveResult(galeria, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://media/external/images/media/7")));
            // The activity keeps the picked file's path in the view's tag.
            assertEquals(imagen.getPath(), imagenSubir.getTag());
        }
        ((EditText) activity.findViewById(R.id.detalle_etTituloVO)).setText(titulo);
        ((EditText) activity.findViewById(R.id.detalle_etDirector)).setText("Alguien");
        ((EditText) activity.findViewById(R.id.detalle_etDescripcion)).setText("Una escena");
        activity.findViewById(R.id.detalle_botonAnyadir).performClick();
        // Each outcome has its own toast. After a refused add the button stays visible; after a
        // successful one it is hidden.
        int toast = correcto ? R.string.detalle_toast_correcto : R.string.detalle_toast_error;
        Esperar.hasta(() -> app.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(correcto ? View.GONE : View.VISIBLE, activity.findViewById(R.id.detalle_botonAnyadir).getVisibility());
        return activity;
    }

    @Test
    public void addingWithAPictureUploadsItAndPostsItsKey() throws Exception {
        File imagen = File.createTempFile("captura", ".png");
        Files.write(imagen.toPath(), PNG);
        anadir("Nueva pelicula", imagen, true);

        // TransferUtility hands the upload to its service, which Android starts.
        Intent servicio = shadowOf(app).getNextStartedService();
        // Robolectric only records startService, so the upload service is created and run by hand.
        // Without this step nothing would reach S3Server.
        Robolectric.buildService(TransferService.class, servicio).create().startCommand(0, 1);
        JSONObject escena = escenasDe("Nueva pelicula").getJSONObject(0);
        // The scene keeps the latitude that abrir passed in.
        assertEquals("40.4", String.valueOf(escena.getDouble("latitud")));
        String clave = "cloc-capturas/" + escena.getString("captura");
        // The stored captura starts with the film title and an underscore; the rest of the name is
        // not checked.
        assertTrue(clave.startsWith("cloc-capturas/Nueva pelicula_"));
        // The upload can finish after the scene is saved, so the test waits for the key to appear.
        Esperar.hasta(() -> S3Server.objetos.containsKey(clave));
        assertArrayEquals(PNG, S3Server.objetos.get(clave));

        // Reopening the saved scene downloads the uploaded capture, and it must decode to a
        // bitmap.
        LinearLayout layout = (LinearLayout) abrir(escena.getString("escenaId")).findViewById(R.id.layout_detail);
        Esperar.hasta(() -> layout.getChildCount() == FIJOS + 3);
        assertTrue(((ImageView) layout.getChildAt(FIJOS)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void addingWithoutAPictureUploadsNothing() throws Exception {
        // Taken first, because the shared map can hold objects from other tests.
        int objetos = S3Server.objetos.size();
        anadir("Sin imagen", null, true);

        // null means no service was started, so nothing was handed to an upload.
        assertNull(shadowOf(app).getNextStartedService());
        JSONObject escena = escenasDe("Sin imagen").getJSONObject(0);
        assertFalse(escena.has("captura"));
        assertEquals("Una escena", escena.getString("descripcion"));
        assertEquals(objetos, S3Server.objetos.size());
    }

    @Test
    public void addingOfflineSaysSoAndKeepsTheButton() throws Exception {
        // The default is JVM-wide, so it is saved here and restored in finally. This lets later
        // tests reach the local servers.
        ProxySelector red = ProxySelector.getDefault();
        // No network: every connection goes through a proxy that is not there.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("localhost", 1)));
        try {
            // With correcto false, anadir expects the error toast and a button that is still
            // visible.
            anadir("Sin red", null, false);
        } finally {
            ProxySelector.setDefault(red);
        }
        // Checked after the proxy is restored: the service holds no location for the title.
        assertEquals(0, cloc("GET", "/pelicula/Sin red", null).getJSONArray("localizaciones").length());
    }
}
