// Replacement for the cloc web service, the app's own server: small, working and in memory,
// seeded from stubs/cloc-data.json (films in the detail form, without scene ids). Under
// /cloc/localizaciones: GET pelicula/{text} (scenes of each film whose original or Spanish title
// contains the text, case aside), GET ubicacion/{lat}/{lng} (scenes within RADIO_KM of the point),
// GET escena/{id} (the film of that scene with all its scenes) and POST (adds the scene under the
// film of that original title, or a new film; 201). Answers say "diretor", as the app reads; an
// added film's "director" is kept under that key.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ClocServer {
    /** Radius of a search by coordinates. */
    public static final double RADIO_KM = 50;
    private static final String JSON = "application/json";
    private static final List<JSONObject> peliculas = new ArrayList<>();
    private static int ultimaEscenaId;

    private ClocServer() {
    }

    static void load(File data) throws IOException, JSONException {
        JSONArray seed = new JSONArray(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < seed.length(); i++) {
            JSONObject pelicula = seed.getJSONObject(i);
            JSONArray escenas = pelicula.getJSONArray("escenaDetalleVO");
            for (int j = 0; j < escenas.length(); j++) {
                escenas.getJSONObject(j).put("escenaId", String.valueOf(++ultimaEscenaId));
            }
            peliculas.add(pelicula);
        }
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = Stubs.decode(exchange.getRequestURI().getRawPath()).substring("/cloc/localizaciones".length());
        JSONObject pelicula;
        try {
            if ("POST".equals(exchange.getRequestMethod()) && path.isEmpty()) {
                JSONObject localizacion = new JSONObject(new String(Stubs.body(exchange), StandardCharsets.UTF_8));
                Stubs.send(exchange, 201, JSON, anadir(localizacion).toString());
            } else if (path.startsWith("/pelicula/")) {
                Stubs.send(exchange, 200, JSON, buscar(path.substring(10).toLowerCase(Locale.ROOT), 0, 0).toString());
            } else if (path.startsWith("/ubicacion/")) {
                String[] punto = path.substring(11).split("/");
                Stubs.send(exchange, 200, JSON, buscar(null, Double.parseDouble(punto[0]), Double.parseDouble(punto[1])).toString());
            } else if (path.startsWith("/escena/") && (pelicula = peliculaDeEscena(path.substring(8))) != null) {
                Stubs.send(exchange, 200, JSON, new JSONObject().put("localizacionDetalle", new JSONArray().put(pelicula)).toString());
            } else {
                Stubs.send(exchange, 404, JSON, "{}");
            }
        } catch (JSONException | RuntimeException e) {
            Stubs.send(exchange, 400, JSON, new JSONObject().toString());
        }
    }

    /** By title when titulo is not null, else by distance from (latitud, longitud). */
    private static JSONObject buscar(String titulo, double latitud, double longitud) throws JSONException {
        JSONArray localizaciones = new JSONArray();
        for (JSONObject pelicula : peliculas) {
            if (titulo != null && !pelicula.getString("tituloVO").toLowerCase(Locale.ROOT).contains(titulo)
                    && !pelicula.getString("tituloESP").toLowerCase(Locale.ROOT).contains(titulo)) {
                continue;
            }
            JSONArray escenas = pelicula.getJSONArray("escenaDetalleVO");
            for (int i = 0; i < escenas.length(); i++) {
                JSONObject escena = escenas.getJSONObject(i);
                if (titulo == null && distanciaKm(latitud, longitud, escena.getDouble("latitud"), escena.getDouble("longitud")) > RADIO_KM) {
                    continue;
                }
                localizaciones.put(new JSONObject().put("escenaId", escena.getString("escenaId"))
                        .put("tituloVO", pelicula.getString("tituloVO"))
                        .put("latitud", escena.getDouble("latitud")).put("longitud", escena.getDouble("longitud")));
            }
        }
        return new JSONObject().put("localizaciones", localizaciones);
    }

    private static JSONObject peliculaDeEscena(String escenaId) throws JSONException {
        for (JSONObject pelicula : peliculas) {
            JSONArray escenas = pelicula.getJSONArray("escenaDetalleVO");
            for (int i = 0; i < escenas.length(); i++) {
                if (escenas.getJSONObject(i).getString("escenaId").equals(escenaId)) {
                    return pelicula;
                }
            }
        }
        return null;
    }

    private static JSONObject anadir(JSONObject localizacion) throws JSONException {
        String tituloVO = localizacion.getString("tituloVO");
        JSONObject pelicula = null;
        for (JSONObject existente : peliculas) {
            if (existente.getString("tituloVO").equalsIgnoreCase(tituloVO)) {
                pelicula = existente;
            }
        }
        if (pelicula == null) {
            pelicula = new JSONObject().put("tituloVO", tituloVO).put("tituloESP", localizacion.optString("tituloESP"))
                    .put("anyo", localizacion.optString("anyo")).put("diretor", localizacion.optString("director"))
                    .put("escenaDetalleVO", new JSONArray());
            peliculas.add(pelicula);
        }
        JSONArray nuevas = localizacion.getJSONArray("escenaDetalleList");
        JSONArray ids = new JSONArray();
        for (int i = 0; i < nuevas.length(); i++) {
            JSONObject escena = nuevas.getJSONObject(i);
            escena.put("latitud", escena.getDouble("latitud")).put("longitud", escena.getDouble("longitud"))
                    .put("escenaId", String.valueOf(++ultimaEscenaId));
            pelicula.getJSONArray("escenaDetalleVO").put(escena);
            ids.put(escena.getString("escenaId"));
        }
        return new JSONObject().put("escenaIds", ids);
    }

    private static double distanciaKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
