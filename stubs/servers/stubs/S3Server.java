// Replacement for Amazon S3: small, working and in memory, path style (/bucket/key). GET serves
// what was stored (404 NoSuchKey otherwise); PUT stores the body, decoding the SigV4 streaming
// form (aws-chunked) that the SDK sends; a multipart upload (POST ?uploads, PUT ?partNumber=&uploadId=,
// POST ?uploadId=) is joined in part order. Each stored object or part answers ETag "<md5>".
// Signatures are not checked.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class S3Server {
    private static final String XML = "application/xml";
    /** Stored objects by "bucket/key". */
    public static final Map<String, byte[]> objetos = new ConcurrentHashMap<>();
    private static final Map<String, TreeMap<Integer, byte[]>> subidas = new ConcurrentHashMap<>();

    private S3Server() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        String objeto = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = new HashMap<>();
        if (exchange.getRequestURI().getQuery() != null) {
            for (String parametro : exchange.getRequestURI().getQuery().split("&")) {
                String[] par = parametro.split("=", 2);
                query.put(par[0], par.length > 1 ? par[1] : "");
            }
        }
        String metodo = exchange.getRequestMethod();
        String uploadId = query.get("uploadId");
        if ("GET".equals(metodo) && objetos.containsKey(objeto)) {
            byte[] datos = objetos.get(objeto);
            exchange.getResponseHeaders().set("ETag", etag(datos));
            Stubs.send(exchange, 200, "application/octet-stream", datos);
        } else if ("GET".equals(metodo)) {
            Stubs.send(exchange, 404, XML, "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>");
        } else if ("PUT".equals(metodo)) {
            byte[] datos = cuerpo(exchange);
            if (uploadId != null) {
                subidas.get(uploadId).put(Integer.parseInt(query.get("partNumber")), datos);
            } else {
                objetos.put(objeto, datos);
            }
            exchange.getResponseHeaders().set("ETag", etag(datos));
            Stubs.send(exchange, 200, XML, new byte[0]);
        } else if ("POST".equals(metodo) && query.containsKey("uploads")) {
            String id = UUID.randomUUID().toString();
            subidas.put(id, new TreeMap<Integer, byte[]>());
            Stubs.send(exchange, 200, XML, "<InitiateMultipartUploadResult>" + bucketYKey(objeto)
                    + "<UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
        } else if ("POST".equals(metodo) && uploadId != null && subidas.containsKey(uploadId)) {
            // The list of parts and ETags in this body is read but ignored: all stored parts are
            // joined in part-number order, whereas S3 joins only the listed parts and rejects a
            // wrong ETag (InvalidPart) or a part under 5 MB that is not the last (EntityTooSmall).
            Stubs.body(exchange);
            ByteArrayOutputStream junto = new ByteArrayOutputStream();
            for (byte[] parte : subidas.remove(uploadId).values()) {
                junto.write(parte);
            }
            objetos.put(objeto, junto.toByteArray());
            // S3 gives a completed multipart object the MD5 of its parts' MD5s followed by a dash
            // and the part count; this ETag is the MD5 of the joined bytes instead.
            Stubs.send(exchange, 200, XML, "<CompleteMultipartUploadResult>" + bucketYKey(objeto)
                    + "<ETag>" + etag(junto.toByteArray()) + "</ETag></CompleteMultipartUploadResult>");
        } else {
            Stubs.send(exchange, 400, XML, "<Error><Code>InvalidRequest</Code></Error>");
        }
    }

    private static String bucketYKey(String objeto) {
        int barra = objeto.indexOf('/');
        return "<Bucket>" + objeto.substring(0, barra) + "</Bucket><Key>" + objeto.substring(barra + 1) + "</Key>";
    }

    /** The request body, without the aws-chunked framing ("hex;chunk-signature=..." lines) where it has it. */
    private static byte[] cuerpo(HttpExchange exchange) throws IOException {
        byte[] datos = Stubs.body(exchange);
        if (exchange.getRequestHeaders().getFirst("x-amz-decoded-content-length") == null) {
            return datos;
        }
        ByteArrayOutputStream decodificado = new ByteArrayOutputStream();
        int inicio = 0;
        while (true) {
            int fin = inicio;
            while (datos[fin] != '\r') {
                fin++;
            }
            String cabecera = new String(datos, inicio, fin - inicio, StandardCharsets.US_ASCII);
            int tamano = Integer.parseInt(cabecera.split(";")[0], 16);
            if (tamano == 0) {
                return decodificado.toByteArray();
            }
            decodificado.write(datos, fin + 2, tamano);
            inicio = fin + 2 + tamano + 2;
        }
    }

    private static String etag(byte[] datos) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(datos);
            return "\"" + String.format("%032x", new BigInteger(1, md5)) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
