// Replacement for the geocoding web service: small and working, it looks the "address" of
// GET /maps/api/geocode/json up, case aside, in stubs/places.txt ("name;lat;lng" a line) and answers
// status OK with the first result's geometry.location, or ZERO_RESULTS.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class GeocodingServer {
    private static final Map<String, double[]> lugares = new HashMap<>();

    private GeocodingServer() {
    }

    static void load(File places) throws IOException {
        for (String line : Files.readAllLines(places.toPath(), StandardCharsets.UTF_8)) {
            String[] campos = line.split(";");
            if (campos.length == 3) {
                lugares.put(campos[0].trim().toLowerCase(Locale.ROOT),
                        new double[]{Double.parseDouble(campos[1]), Double.parseDouble(campos[2])});
            }
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        // No key is asked for: the Geocoding API answers REQUEST_DENIED when its key is missing or
        // invalid, but this stub looks the address up either way.
        String address = query != null && query.startsWith("address=") ? Stubs.decode(query.substring(8)) : "";
        double[] punto = lugares.get(address.trim().toLowerCase(Locale.ROOT));
        try {
            JSONObject respuesta = new JSONObject();
            if (punto == null) {
                respuesta.put("status", "ZERO_RESULTS").put("results", new JSONArray());
            } else {
                JSONObject location = new JSONObject().put("lat", punto[0]).put("lng", punto[1]);
                respuesta.put("status", "OK").put("results", new JSONArray().put(new JSONObject().put("geometry",
                        new JSONObject().put("location", location))));
            }
            Stubs.send(exchange, 200, "application/json", respuesta.toString());
        } catch (JSONException e) {
            Stubs.send(exchange, 500, "application/json", "{}");
        }
    }
}
