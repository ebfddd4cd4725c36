package unnamed;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class AuthJsonRequest extends JsonObjectRequest {
    public final String authToken;

    public AuthJsonRequest(String url, JSONObject json, Response.Listener<JSONObject> responseListener, Response.ErrorListener listener, String authToken) {
        super(Method.POST, url, json, responseListener, listener);
        this.authToken = authToken;
    }

    /**
     * Replaces all default headers with one X-MILATRO-AUTH header carrying the token. The request
     * is always a POST with a JSON body.
     */
    @Override
    public final Map<String, String> getHeaders() {
        Map<String, String> params = new HashMap<>();
        params.put("X-MILATRO-AUTH", authToken);
        return params;
    }
}
