/*
 * A protocol packet made of a short service id, a raw byte payload and a JSON view. Incoming
 * packets fill data and dataLength, and parseData builds json from them; outgoing ones build json
 * through put. The get accessors throw on a missing key and return null or false when json is
 * absent. The opt accessors return defaults.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RequestData {

    public static final byte[] header = "ST".getBytes();
    public short serviceId = 0;
    public int dataLength = 0;
    public byte[] data = new byte[0];
    public JSONObject json = null;

    public RequestData() {
    }

    public RequestData(CommandType serviceId) {
        this.serviceId = serviceId.getCode();
    }

    public RequestData(short serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public final String toString() {
        String dataStr;
        if (json == null) {
            dataStr = new String(data);
        } else {
            dataStr = json.toString();
        }
        // Unknown codes are labelled as such; known ones print the CommandType from byCode.
        if (CommandType.byCode.get((int) serviceId) == null) {
            return "Service=" + serviceId + " (UNKNOW_PACKET) | DATA=" + dataStr;
        } else {
            return "Service=" + CommandType.byCode.get((int) serviceId) + " | DATA=" + dataStr;
        }
    }

    public final void put(String key, Object value) {
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Logger.getLogger(RequestData.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * A missing key is logged and yields null.
     */
    public final Object getObject(String key) {
        try {
            return json.get(key);
        } catch (JSONException e) {
            Logger.getLogger(RequestData.class.getName()).log(Level.SEVERE, null, e);
        }
        return null;
    }

    public final String getString(String key) throws JSONException {
        if (json != null) {
            return json.getString(key);
        }
        return null;
    }

    public final Integer getInt(String key) throws JSONException {
        if (json != null) {
            return json.getInt(key);
        }
        return null;
    }

    public final boolean getBoolean(String key) throws JSONException {
        if (json != null) {
            return json.getBoolean(key);
        }
        return false;
    }

    /**
     * Parses only when dataLength is above 0. It tries UTF-8 first and then the platform default
     * charset. If both fail, json keeps its previous value, null unless put was called.
     */
    public final void parseData() {
        if (dataLength > 0) {
            try {
                json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            } catch (JSONException ex) {
                try {
                    json = new JSONObject(new String(data));
                } catch (JSONException e) {
                    Logger.getLogger(RequestData.class.getName()).log(Level.SEVERE, null, e);
                }
                Logger.getLogger(RequestData.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * With json present, a missing or non-array key yields null; the empty array is returned only
     * when json itself is null.
     */
    public final JSONArray getArray(String key) {
        if (json != null) {
            return json.optJSONArray(key);
        }
        return new JSONArray();
    }

    public final JSONObject optObject(String key) {
        if (json != null) {
            return json.optJSONObject(key);
        }
        return new JSONObject();
    }

    public final String optString(String key) {
        if (json != null) {
            return json.optString(key);
        }
        return "";
    }

    /**
     * Returns 0 for a missing or non-numeric key as well as for absent json.
     */
    public final Integer optInt(String key) {
        if (json != null) {
            return json.optInt(key);
        }
        return 0;
    }
}
