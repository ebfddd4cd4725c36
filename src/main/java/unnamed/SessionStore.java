/*
 * Holds a lazily created, process-wide instance that opens a private SharedPreferences file and
 * one shared editor, both kept in static fields. saveTokenStatus writes a JSON object with token
 * and status under the given key and commits it synchronously. For that reason, getInstance must
 * have run first, or editor is still null.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionStore {
    public static volatile SessionStore instance;
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;

    public static SessionStore getInstance(Context context) {
        // Creation is double-checked on the volatile instance, and only the first call's context
        // is used to open the preferences.
        if (instance == null)
            synchronized (VolleyRequestQueue.class) {
                if (instance == null) {
                    instance = new SessionStore();
                    preferences = context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
                    editor = preferences.edit();
                }
            }
        return instance;
    }

    public static void saveTokenStatus(String key, String token, String status) {
        JSONObject data = new JSONObject();
        String value = null;
        try {
            data.put("token", token);
            data.put("status", status);
            value = data.toString();
        } catch (JSONException e) {
            Logger.getLogger(SessionStore.class.getName()).log(Level.SEVERE, null, e);
        }
        editor.putString(key, value);
        editor.commit();
    }
}
