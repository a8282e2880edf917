/*
 * Shows the details of a film location and lets the user add a new one with an optional photo. The
 * intent's escenaId picks the mode. For an existing scene, a background GET fetches the film and
 * its scenes as JSON and fills the fields, which are then made non-focusable. It then starts one
 * image task per scene, the current scene first, and each task downloads a capture from S3 and
 * appends an image, a label and a description to the layout. For the value "Nuevo" the add button
 * and photo picker are shown instead, and a picked gallery image's file path is kept in the image
 * view's tag. Tapping add uploads that file if one was picked and POSTs the location as JSON,
 * hiding the add button once the service answers 201.
 */
package com.teltelio.cloc.cinemalocations;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.util.IOUtils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on both the photo picker and the add button itself; the three AsyncTask inner
 * classes reach back into its fields and views from their onPostExecute methods, which run on the
 * main thread.
 */
public class DetailActivity extends AppCompatActivity implements View.OnClickListener  {
    /**
     * Prefix shared by every log line of this screen and its tasks.
     */
    private static String TAG = "CLOC:" + DetailActivity.class.getSimpleName();

    //Variables
    String escenaIdGlobal;
    /**
     * Coordinates come from the intent as strings and are passed unchanged into the POST body;
     * they are only used when adding a location.
     */
    String latitud;
    String longitud;

    //Widgets
    EditText detalle_etTituloVO;
    EditText detalle_etTituloESP;
    EditText detalle_etAnyo;
    EditText detalle_etDirector;
    EditText detalle_etDescripcion;
    /**
     * Its tag holds the file path of the picked image, set in onActivityResult and read when
     * adding a location.
     */
    ImageView imagenSubir;
    TextView detalle_labelDescripcion;

    Button botonAnadir;
    /**
     * Container the image tasks append to; each finished task adds its views at the end, so
     * on-screen order follows completion order.
     */
    LinearLayout linearLayout;

    /**
     * Request code for the gallery pick, checked again in onActivityResult.
     */
    private static final int RESULT_LOAD_IMAGE = 1;

    /**
     * True until the first image of a scene other than the current one is added, so the "other
     * scenes" header appears only once; only the image tasks' onPostExecute, on the main thread,
     * reads and clears it.
     */
    boolean primeraDeOtrasImagen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        Intent myIntent = getIntent();
        Bundle extras = getIntent().getExtras();
        // A missing bundle is only logged; the getStringExtra calls below then return null.
        if (extras == null) {
            Log.i(TAG,"No hay parametros");
        }

        //Configuramos el action Bar
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_detail));

        //Inicializamos Widget
        detalle_etTituloVO = (EditText) findViewById(R.id.detalle_etTituloVO);
        detalle_etTituloESP = (EditText) findViewById(R.id.detalle_etTituloESP);
        detalle_etAnyo = (EditText) findViewById(R.id.detalle_etAnyo);
        detalle_etDirector = (EditText) findViewById(R.id.detalle_etDirector);
        botonAnadir = (Button) findViewById(R.id.detalle_botonAnyadir);
        botonAnadir.setOnClickListener(this);

        imagenSubir = (ImageView) findViewById(R.id.detalle_imagen_subir);
        imagenSubir.setOnClickListener(this);

        detalle_etDescripcion = (EditText) findViewById(R.id.detalle_etDescripcion);
        detalle_labelDescripcion = (TextView) findViewById(R.id.detalle_labelDescripcion);

        //Cogemos el layout
        linearLayout = (LinearLayout) findViewById(R.id.layout_detail);

        //Obtenemos los parametros de la llamada
        escenaIdGlobal = myIntent.getStringExtra("escenaId");

        // These two may be null when the caller passes no coordinates, and that null is forwarded
        // to the POST.
        latitud = myIntent.getStringExtra("latitud");
        longitud = myIntent.getStringExtra("longitud");

        //Ejecutamos el Task que obtendra la localizacion de la escena
        if(!"Nuevo".equals(escenaIdGlobal)) {
            //Llamamos al WS con el metodo get
            String metodoGet = getResources().getString(R.string.conf_clocWs_dominio) +
                    getResources().getString(R.string.conf_clocWs_buscarPorEscena) + escenaIdGlobal;
            // The request URL is the service domain plus the search-by-scene path with the scene
            // id appended. The comparison above is written as "Nuevo".equals(...) so a null id
            // does not throw.
            new obtenerDetalleTask().execute(metodoGet);

            //No ponemos el campo descripcion si es una localizacion existente
            detalle_etDescripcion.setVisibility(View.GONE);
            // The description field is only used for a new location; existing scenes get read-only
            // description boxes added by the image tasks.
            detalle_labelDescripcion.setVisibility(View.GONE);

        }else{
            //En el caso de nueva localizacion alternamos la visibilidad del boton de añadir
            toggleButtonShow(botonAnadir);

            // For a new location the photo picker is shown and the add button is toggled, so it is
            // visible afterwards only if the layout starts it hidden.
            imagenSubir.setVisibility(View.VISIBLE);

        }

        //Cerramos el teclado
        ocultarTeclado(findViewById(android.R.id.content));
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG,"onClick");
        switch (v.getId()) {
            case R.id.detalle_imagen_subir:
                // The Dexter request runs asynchronously and its callbacks do nothing. The check
                // below therefore sees only a permission already granted at that moment, so a
                // grant given in the dialog opens the gallery on the next tap.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    Dexter.withActivity(this)
                            .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            .withListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {}

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {}

                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {}
                            }).check();

                }

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
                    //Permiso concedido
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // RESULT_LOAD_IMAGE ties this pick to the matching branch in onActivityResult.
                    startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);

                }
                break;
            case R.id.detalle_botonAnyadir:
                anadirLocalizacion();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick from this request with a result intent is handled; a cancelled
        // pick leaves the previous image and tag as they were.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            Uri imagenSelecionada = data.getData();

            //Establecemos la imagen en el ImageView
            imagenSubir.setImageURI(imagenSelecionada);

            // The content URI is turned into a file-system path so the upload step can build a
            // File from it.
            String path = getRealPathFromUri(getApplicationContext(), imagenSelecionada);
            imagenSubir.setTag(path);
        }
    }

    /**
     * One instance fetches one scene's detail; respuesta and output are instance fields, so an
     * instance must not be executed twice.
     */
    private class obtenerDetalleTask extends AsyncTask<String, Void, String> {
        StringBuilder respuesta = new StringBuilder();
        String output;

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute obtenerDetalleTask");
        }


        @Override
        protected String doInBackground(String... params) {
            Log.i(TAG, "doInBackground obtenerDetalleTask");

            try {
                //Obtenemos la URL
                String metodoGet = params[0];
                URL url = new URL(metodoGet);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");

                // Any status other than 200 throws an IOException, caught below like a failed read.
                if (conn.getResponseCode() != 200) {
                    throw new IOException("Failed : HTTP error code : "
                            + conn.getResponseCode());
                }

                BufferedReader br = new BufferedReader(new InputStreamReader(
                        (conn.getInputStream())));

                // Lines are joined without separators, which is harmless for JSON.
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

            // On any failure this returns whatever was read before it, usually an empty string.
            return respuesta.toString();
        }

        @Override
        protected void onPostExecute(String respuesta) {
            Log.i(TAG, "onPostExecute obtenerDetalleTask");
            Log.i(TAG, "" + respuesta);

            //Obtenemos el JSON patra poder utilizarlo
            try {
                // An empty or partial response makes the JSONObject constructor throw; the catch
                // below logs it and the form stays empty.
                JSONObject parentObject = new JSONObject(respuesta);
                JSONArray parentArray = parentObject.getJSONArray("localizacionDetalle");

                // Each entry overwrites the four fields, so if the array held several entries the
                // last one's values would remain. getString throws if a key is missing, which
                // abandons the remaining entries.
                for (int i = 0; i < parentArray.length(); i++) {
                    JSONObject finalObject = parentArray.getJSONObject(i);

                    //Establecemos valores a los widgets
                    detalle_etTituloVO.setText(finalObject.getString("tituloVO"));
                    detalle_etTituloESP.setText(finalObject.getString("tituloESP"));
                    detalle_etAnyo.setText(finalObject.getString("anyo"));
                    detalle_etDirector.setText(finalObject.getString("diretor"));

                    //Hacemos algunos campos no editables porque vienen de la base de datos
                    detalle_etTituloVO.setFocusable(false);
                    detalle_etTituloESP.setFocusable(false);
                    detalle_etAnyo.setFocusable(false);
                    detalle_etDirector.setFocusable(false);

                    // Two passes over the scenes start the current scene's image task first.
                    // Example: scenes A, B, C with B current start tasks for B, then A, then C.
                    // With the default serial executor the tasks run in that order, so B's image
                    // comes first.
                    JSONArray escenasPeliculaArray = finalObject.getJSONArray("escenaDetalleVO");

                    //Mostramos primero la imagen de la escena en la que nos encontramos
                    for (int j = 0; j < escenasPeliculaArray.length(); j++) {

                        JSONObject escenasPelicula = escenasPeliculaArray.getJSONObject(j);

                        // Mostramos la imagen de las escenas
                        if (escenasPelicula.getString("escenaId").equals(escenaIdGlobal)) {
                            //Ejecutamos la AsyncTask que obtendra la imagen
                            new obtenerImagenTask(escenasPelicula.optString("captura", null), escenasPelicula.optString("descripcion"), escenasPelicula.getString("escenaId")).execute();
                        }
                    }

                    //Mostramos las otras imagennes
                    for (int j = 0; j < escenasPeliculaArray.length(); j++) {

                        JSONObject escenasPelicula = escenasPeliculaArray.getJSONObject(j);

                        // Every other scene gets its own task; the first of them to finish also
                        // adds the "other scenes" header.
                        if (!escenasPelicula.getString("escenaId").equals(escenaIdGlobal)) {

                            //Ejecutamos la AsyncTask que obtendra la imagen
                            new obtenerImagenTask(escenasPelicula.optString("captura", null), escenasPelicula.optString("descripcion"), escenasPelicula.getString("escenaId")).execute();
                        }

                    }

                    Log.i(TAG, "onPostExecute obtenerDetalleTask Fin");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inputs come through the constructor, so execute() is called with no arguments and params is
     * unused.
     */
    private class obtenerImagenTask extends AsyncTask<String, Void, Bitmap> {

        String keyCaptura;
        String descripcion;
        String idEscena;

        private obtenerImagenTask(String keyCaptura, String descripcion, String idEscena) {
            this.keyCaptura = keyCaptura;
            this.descripcion = descripcion;
            this.idEscena = idEscena;
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute obtenerImagenTask");
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Log.i(TAG, "doInBackground obtenerImagenTask");



            //credential
            Bitmap bitmap = null;
            // A scene without a capture key gives null here, skipping the network and showing the
            // default image.
            if(keyCaptura != null) {
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        getApplicationContext(),
                        getResources().getString(R.string.conf_aws_cognito_identityPool),
                        Regions.EU_CENTRAL_1);
                //Create S3 Client
                AmazonS3 s3 = new AmazonS3Client(credentialsProvider);
                // Signature Version 4 is switched on through system properties, which are
                // process-wide and so also affect any other S3 client in the app.
                System.setProperty("com.amazonaws.services.s3.enableV4", "true");
                System.setProperty("com.amazonaws.services.s3.enforceV4", "true");
                // Path-style access puts the bucket name in the URL path rather than the host
                // name.
                S3ClientOptions clientOptions = new S3ClientOptions().withPathStyleAccess(true);
                s3.setS3ClientOptions(clientOptions);
                s3.setRegion(Region.getRegion(Regions.EU_CENTRAL_1));
                //Create S3 TransferUtility
                new TransferUtility(s3, getApplicationContext());

                // A missing key or a failed request leaves bitmap null, and onPostExecute falls
                // back to the default image.
                try {
                    //Descargamos la imagen
                    S3Object s3Object = s3.getObject(getResources().getString(R.string.conf_aws_bucketName), keyCaptura);

                    //Creamos un InputStream
                    S3ObjectInputStream s3is = s3Object.getObjectContent();
                    // If reading the stream fails, bytes stays empty and decodeByteArray returns
                    // null, so the default image is shown.
                    byte[] bytes= {};
                    try {
                        bytes = IOUtils.toByteArray(s3is);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    //Decodificamos la imagen
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (AmazonClientException e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Log.i(TAG, "onPostExecute obtenerImagenTask");

            //Creamos los elementos que se mostraran
            ImageView imageView = new ImageView(getApplicationContext());
            imageView.setFocusable(false);

            // The size limits are in pixels, not density-independent units.
            if(bitmap != null) {
                //Ponemos un tamano maximo a las imagenes
                imageView.setMaxHeight(150);
                imageView.setMaxWidth(200);
                imageView.setImageBitmap(bitmap);

            }else{
                //Sin imagen por defecto
                imageView.setImageResource(R.drawable.imagen_vacia);
            }

            //Ponemos el texto de otras escenas
            if(!escenaIdGlobal.equals(idEscena) && primeraDeOtrasImagen == true ) {
                // idEscena differs from the current scene only for images from the second pass, so
                // the header goes just before the first of those to finish.
                addTextViewOtrasEscenas();
                primeraDeOtrasImagen = false;
            }

            // Each scene appends three views in order: its image, a "description" label and a
            // read-only box holding its description; optString gives an empty string when the
            // description is absent.
            linearLayout.addView(imageView);

            addTextViewDescripcion();
            addEditTextDescripcion(this.descripcion, false);
        }
    }

    private void anadirLocalizacion() {
        // Shows a fixed progress message before the background task starts.
        Toast nToast1 = Toast.makeText(getApplicationContext(), "Añadiendo localizacion", Toast.LENGTH_SHORT);
        nToast1.show();

        //Llamamos al WS con el metodo post
        String metodoPOST = getResources().getString(R.string.conf_clocWs_dominio) +
                getResources().getString(R.string.conf_clocWs_anadirLocalizacion);

        String keyCaptura = null;
        Calendar fechaActual =Calendar.getInstance();

        // A key is built only when the tag, as a string, differs from "imagen_vacia". It is the
        // original title, "_", the year, Calendar's zero-based month, a literal "1", the day, "_",
        // then seconds and milliseconds, all unpadded. Second 7 and millisecond 42 give the tail
        // "_742".
        if(!"imagen_vacia".equals(String.valueOf(imagenSubir.getTag()))) {
            keyCaptura = detalle_etTituloVO.getText().toString() + "_" + fechaActual.get(Calendar.YEAR) + fechaActual.get(Calendar.MONTH)+ "1"
                    +  fechaActual.get(Calendar.DAY_OF_MONTH) + "_" + fechaActual.get(Calendar.SECOND) + fechaActual.get(Calendar.MILLISECOND);
        }
        // Argument order is fixed by the task: 0 URL, 1–4 title, Spanish title, year, director,
        // 5–6 latitude and longitude, 7 capture key or null, 8 description, 9 image path.
        new anadirLocalizacionTask().execute(metodoPOST, detalle_etTituloVO.getText().toString(), detalle_etTituloESP.getText().toString(),
                                    detalle_etAnyo.getText().toString(), detalle_etDirector.getText().toString(), latitud, longitud, keyCaptura,
                                    detalle_etDescripcion.getText().toString(), String.valueOf(imagenSubir.getTag()));
    }

    /**
     * One instance sends one location; respuesta, output and anadida belong to the instance, so it
     * must not be executed twice.
     */
    private  class anadirLocalizacionTask extends AsyncTask<String, Void, String> {
        StringBuilder respuesta = new StringBuilder();
        String output;
        /** Set only once the service has taken the location. */
        boolean anadida;

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute anadirLocalizacionTask");
        }

        @Override
        protected String doInBackground(String... params) {
            Log.i(TAG, "doInBackground anadirLocalizacionTask");
            // params[7] is non-null only when an image was picked, so the S3 upload happens only
            // in that case.
            try {
                //Si has metido una imagen a cargar
                if(params[7] != null) {
                    //Credential
                    CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                            getApplicationContext(),
                            getResources().getString(R.string.conf_aws_cognito_identityPool),
                            Regions.EU_CENTRAL_1);
                    //Create S3 Client
                    AmazonS3 s3 = new AmazonS3Client(credentialsProvider);
                    System.setProperty("com.amazonaws.services.s3.enableV4", "true");
                    System.setProperty("com.amazonaws.services.s3.enforceV4", "true");
                    S3ClientOptions clientOptions = new S3ClientOptions().withPathStyleAccess(true);
                    s3.setS3ClientOptions(clientOptions);
                    // The file at params[9] is uploaded under key params[7];
                    // TransferUtility.upload only starts the transfer, so the POST below goes
                    // ahead without waiting for it to finish.
                    s3.setRegion(Region.getRegion(Regions.EU_CENTRAL_1));

                    //Create S3 TransferUtility
                    TransferUtility transferUtility = new TransferUtility(s3, getApplicationContext());

                    //Obtenemos la ruta completa donde se encuentra el fichero
                    String completPath = String.valueOf(params[9]);

                    //Obtenemos el fichero a cargar
                    File myFile = new File(completPath);

                    //Subimos el fichero
                    transferUtility.upload(getResources().getString(R.string.conf_aws_bucketName), params[7], myFile);
                }

                //Metodo post para guardar los datos dentro de la bbdd
                String metodoPOST = params[0];

                //Cargamos el objeto en formato json
                JSONObject localizacionDetalle = new JSONObject();
                // The body has the shape {tituloVO, tituloESP, anyo, director,
                // escenaDetalleList:[{latitud, longitud, captura, descripcion}]}, with a single
                // scene in the list.
                JSONArray escenaDetalleList = new JSONArray();
                JSONObject escenaDetalle = new JSONObject();

                localizacionDetalle.put("tituloVO", params[1]);
                localizacionDetalle.put("tituloESP", params[2]);
                localizacionDetalle.put("anyo", params[3]);
                localizacionDetalle.put("director", params[4]);

                escenaDetalle.put("latitud", params[5]);
                escenaDetalle.put("longitud", params[6]);
                // With org.json, putting a null value removes the key, so when no image was picked
                // the body has no captura field; null coordinates are dropped the same way.
                escenaDetalle.put("captura", params[7]);
                escenaDetalle.put("descripcion", params[8]);

                //Añadimos las subescenas a un Lista de subescenas
                escenaDetalleList.put(escenaDetalle);

                localizacionDetalle.put("escenaDetalleList", escenaDetalleList);
                String localizacionDetalleString = localizacionDetalle.toString();

                URL url = new URL(metodoPOST);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");

                OutputStream os = conn.getOutputStream();
                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                os.write(localizacionDetalleString.getBytes());
                os.flush();

                // Only 201 Created counts as success; any other status throws an IOException,
                // caught below.
                if(conn.getResponseCode() != 201) {
                    throw new IOException("Failed : HTTP error code : "
                            +conn.getResponseCode());
                }
                BufferedReader br = new BufferedReader(
                        new InputStreamReader((conn.getInputStream())));
                while ((output = br.readLine()) != null) {
                    respuesta.append(output);
                }

                conn.disconnect();
                // Reached only when every step above succeeded, since any caught exception jumps
                // past this line.
                anadida = true;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            //Devolvemos el resultado
            return respuesta.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i(TAG, "onPostExecute anadirLocalizacionTask");
            // On failure the add button stays, so the user can try again.
            if (!anadida) {
                // The service's reply text is not shown; only the flag decides which toast
                // appears.
                Toast nToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.detalle_toast_error), Toast.LENGTH_SHORT);
                nToast.show();
                return;
            }

            //Mostramos un Toast de recibido correctamente
            Toast nToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.detalle_toast_correcto), Toast.LENGTH_SHORT);
            nToast.show();

            // Once the location is added, the add button, which was made visible for a new
            // location, is hidden.
            toggleButtonShow(botonAnadir);
        }
    }

    /**
     * Appends a static "description" label, then hides the soft keyboard again.
     */
    private void addTextViewDescripcion() {
        //Creamos un TextView con la descripcion
        TextView textView = new TextView(this);
        textView.setText(getResources().getText(R.string.detalle_label_descripcion));
        linearLayout.addView(textView);

        //Cerramos el teclado
        ocultarTeclado(findViewById(android.R.id.content));

    }

    /**
     * Header shown once before the other scenes' images, at 19 scale-independent pixels.
     */
    private void addTextViewOtrasEscenas() {
        //Creamos un TextView con el titulo de otras escenas
        TextView textView = new TextView(this);
        textView.setText(getResources().getText(R.string.detalle_label_otras_escena));
        //Cargamos los parametros que queremos que tenga
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,19);

        linearLayout.addView(textView);
    }

    /**
     * The one call in this class passes false, so scene descriptions are shown read-only.
     */
    private void addEditTextDescripcion(String descripcion, boolean editable) {
        //Creamos un editText con la descripcion
        EditText editText = new EditText(this);
        editText.setText(descripcion);

        if(editable) {
            editText.setFocusable(true);
        }else{
            editText.setFocusable(false);
        }

        linearLayout.addView(editText);
    }

    /**
     * Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE, so two calls restore a
     * visible button but turn an INVISIBLE one VISIBLE.
     */
    private void toggleButtonShow(Button button) {
        if(button.getVisibility() == View.VISIBLE){
            button.setVisibility(View.GONE);
        }else{
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Queries the MediaStore DATA column for the URI and returns the first row's value.
     * getColumnIndexOrThrow throws if the provider has no such column. The finally block closes
     * the cursor whether the method returns or throws.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;

        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Hides the soft keyboard for the window that holds v; the flags value 0 applies no extra
     * conditions.
     */
    public void ocultarTeclado(View v) {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

    }

}
