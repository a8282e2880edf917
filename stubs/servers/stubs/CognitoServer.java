// Stand-in for Amazon Cognito identity, a sign-in service that is not rebuilt: it answers GetId
// with a new identity id and GetCredentialsForIdentity with made-up credentials valid for an hour,
// which only the S3 replacement of stubs/ accepts (it checks no signature).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class CognitoServer {
    private static final String TYPE = "application/x-amz-json-1.1";

    private CognitoServer() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        try {
            JSONObject peticion = new JSONObject(new String(Stubs.body(exchange), StandardCharsets.UTF_8));
            // Real Cognito requires IdentityPoolId for GetId and IdentityId for credentials;
            // neither is checked here.
            String identityId = peticion.optString("IdentityId", "eu-central-1:" + UUID.randomUUID());
            JSONObject respuesta = new JSONObject().put("IdentityId", identityId);
            if (target.endsWith(".GetCredentialsForIdentity")) {
                respuesta.put("Credentials", new JSONObject().put("AccessKeyId", "STANDINKEY")
                        .put("SecretKey", "standin-secret").put("SessionToken", "standin-session")
                        .put("Expiration", System.currentTimeMillis() / 1000 + 3600));
            } else if (!target.endsWith(".GetId")) {
                throw new JSONException("unknown target " + target);
            }
            Stubs.send(exchange, 200, TYPE, respuesta.toString());
        } catch (JSONException e) {
            Stubs.send(exchange, 400, TYPE, "{\"__type\":\"InvalidParameterException\"}");
        }
    }
}
