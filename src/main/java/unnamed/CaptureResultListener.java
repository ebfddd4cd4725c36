/*
 * Answers a capture request by sending a capture-result custom message to recipientId through
 * call.client, tagged with requestId. On success the received object is sent as a Base64 bitmap
 * under image-base64 with status 1. On error the same message goes out with status 0 and no image.
 * A JSON build failure is only logged, so in that case no reply is sent.
 */
package unnamed;

import android.graphics.Bitmap;

import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CaptureResultListener extends CallbackListener {

    public final MilatroCall2 call;
    public final String requestId;
    public final String recipientId;

    public CaptureResultListener(MilatroCall2 call, String requestId, String recipientId) {
        this.call = call;
        this.requestId = requestId;
        this.recipientId = recipientId;
    }

    @Override
    public void onError(MilatroError err) {
        super.onError(err);
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", "capture-result");
            payload.put("requestId", requestId);
            // Status 0 marks failure, and the success path sends 1.
            payload.put("status", 0);
            call.client.sendCustomMessage(recipientId, payload, new StatusListener() {
                @Override
                public void onSuccess() {
                }
            });
        } catch (JSONException ex) {
            Logger.getLogger(MilatroCall2.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void onSuccess(Object obj) {
        // obj must be a Bitmap; any other type throws ClassCastException, which the JSONException
        // catch below does not handle.
        Bitmap bmp = (Bitmap) obj;
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", "capture-result");
            payload.put("requestId", requestId);
            payload.put("status", 1);
            String base64 = JsonUtils.encodeBitmapToBase64(bmp);
            payload.put("image-base64", base64);
            call.client.sendCustomMessage(recipientId, payload, new SuccessStatusListener());
        } catch (JSONException ex) {
            Logger.getLogger(MilatroCall2.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
