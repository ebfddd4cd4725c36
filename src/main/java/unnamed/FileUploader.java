/*
 * Uploads a message's attachment as a multipart POST, then either sends the message or discards
 * it. uploadInBackground runs onUploadResult on a single-thread executor, so uploads run one at a
 * time. uploadFile posts the file and, for photos and videos with a thumbnail, posts the thumbnail
 * on the same request. It returns a map with "r", "message" and the URLs. onUploadResult sends the
 * message when r is 0; otherwise it reports the error, deletes the local copy and emits a DELETE
 * change.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileUploader {

    public static volatile FileUploader instance;
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public long totalBytes = 0;

    /**
     * Double-checked lazy creation; the volatile field ensures other threads see a fully built
     * instance.
     */
    public final static FileUploader getInstance() {
        if (instance == null) {
            synchronized (VolleyRequestQueue.class) {
                if (instance == null) {
                    instance = new FileUploader();
                }
            }
        }
        return instance;
    }

    public final void uploadInBackground(MilatroClient client, int requestId, Message msg) {
        this.executor.execute(() -> onUploadResult(client, requestId, msg));
    }

    /**
     * The map starts at failure values (r 100, a generic message), which change only when the main
     * response parses. An IO or JSON failure therefore leaves those defaults or the server's own r
     * in place. A thumbnail failure never changes r and only leaves "thumbnail_url" out.
     */
    public final HashMap uploadFile(MilatroClient client, int requestId, Message msg) {
        HashMap result = new HashMap();
        result.put("r", 100);
        result.put("message", "Failed to upload file");

        String responseBody = null;
        String thumbBody = null;
        StatusListener sListener = ListenerRegistry.statusListeners.get(requestId);
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpPost httppost = new HttpPost(ApiConfig.getInstance().baseUrl + "/v1/file/upload?uploadType=multipart");
            httppost.addHeader("X-MILATRO-AUTH", client.token);

            MultipartEntity reqEntity = new ProgressMultipartEntity(bytesWritten -> {
                if (sListener != null) {
                    // Example: 250000 of 1000000 bytes written gives 25 percent.
                    int percent = (int) (bytesWritten / (float) this.totalBytes * 100);
                    sListener.onProgress(percent);
                }
            });
            File file = new File(msg.getFilePath());
            reqEntity.addPart("file", new FileBody(file));

            httppost.setEntity(reqEntity);
            // Set after setEntity and before execute, because the progress callback reads it while
            // the body is written.
            this.totalBytes = reqEntity.getContentLength();
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity resEntity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();

            responseBody = EntityUtils.toString(resEntity);
            // The error body is parsed as JSON and its "message" is replaced with the status code,
            // while its "r" is kept for the check below. A non-JSON body throws to the catch,
            // which also skips the thumbnail upload.
            if (statusCode != 200) {
                JSONObject jsonResult = new JSONObject(responseBody);
                jsonResult.put("message", "Error occurred! Http Status Code: " + statusCode);
                responseBody = jsonResult.toString();
            }

            Message.Type type = msg.getType();
            if (type == Message.Type.VIDEO || type == Message.Type.PHOTO) {
                String thumbnail = msg.getThumbnail();
                if (!JsonUtils.isBlank(thumbnail)) {
                    file = new File(thumbnail);
                    // The thumbnail entity has no progress callback, so reported progress covers
                    // only the main file.
                    reqEntity = new ProgressMultipartEntity(null);
                    reqEntity.addPart("file", new FileBody(file));
                    httppost.setEntity(reqEntity);
                    // Reuses the same HttpPost and client; EntityUtils.toString has already
                    // consumed the first entity.
                    response = httpclient.execute(httppost);
                    statusCode = response.getStatusLine().getStatusCode();

                    resEntity = response.getEntity();
                    thumbBody = EntityUtils.toString(resEntity);
                    if (statusCode != 200) {
                        JSONObject jsonResult = new JSONObject(thumbBody);
                        jsonResult.put("message", "Error occurred! Http Status Code: " + statusCode);
                        thumbBody = jsonResult.toString();
                    }
                }
            }
        } catch (IOException | JSONException ex) {
            Logger.getLogger(FileUploader.class.getName()).log(Level.SEVERE, null, ex);
        }

        // A JSONException skips result.put("r"). For example, r of 0 without "filename" leaves r
        // at 100 and the message generic.
        if (!JsonUtils.isBlank(responseBody)) {
            try {
                JSONObject jres = new JSONObject(responseBody);
                int r = jres.getInt("r");
                if (r == 0) {
                    result.put("file_url", jres.getString("filename"));
                } else {
                    result.put("message", jres.getString("message"));
                }
                result.put("r", r);
            } catch (JSONException ex) {
                Logger.getLogger(FileUploader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (!JsonUtils.isBlank(thumbBody)) {
            try {
                JSONObject jres = new JSONObject(thumbBody);
                if (jres.getInt("r") == 0) {
                    result.put("thumbnail_url", jres.getString("filename"));
                }
            } catch (JSONException ex) {
                Logger.getLogger(FileUploader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return result;
    }

    /**
     * Posts the attachment, then branches on r: 0 means success, and any other value, including
     * the default 100, is a failure.
     */
    public final void onUploadResult(MilatroClient client, int requestId, Message msg) {
        HashMap result = this.uploadFile(client, requestId, msg);
        int r = -1;
        String message = "Failed to upload file";
        Object obj = result.get("r");
        if (obj != null) {
            r = (int) obj;
        }
        obj = result.get("message");
        if (obj != null) {
            message = (String) obj;
        }
        if (r == 0) {
            msg.setFileUrl((String) result.get("file_url"));
            if (result.containsKey("thumbnail_url")) {
                msg.setThumbnailUrl((String) result.get("thumbnail_url"));
            }
            // Queued on databaseExecutor; sendChatMessage does not wait for it.
            client.databaseExecutor.execute(() -> {
                updateFilePaths(client, msg);
            });
            MessageRequests.sendChatMessage(client, requestId, msg);
        } else {
            // The failure path reports the server message or the default to the request's status
            // listener, queues removal of the local row, and then tells the change listener the
            // message is deleted.
            StatusListener statusListener = ListenerRegistry.statusListeners.get(requestId);
            if (statusListener != null) {
                ErrorNotifier.notifyError(r, message, statusListener);
            }
            client.databaseExecutor.execute(() -> {
                deleteLocalMessage(client, msg);
            });
            final ChangeEventListener listener = client.changeEventListener;
            if (listener != null) {
                listener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, msg));
            }
        }
    }

    /**
     * Matches the row by the message's local id and client id, and stores the local paths together
     * with the returned file URL.
     */
    public static void updateFilePaths(MilatroClient client, final Message msg) {
        ChatDatabase db = ChatDatabase.getInstance(client.context);
        db.writableDatabase.execSQL("UPDATE messages SET file_path = ?,thumbnail = ?,file_url = ? WHERE local_id = ? AND user_id = ?",
                new String[]{msg.getFilePath(), msg.getThumbnail(), msg.getFileUrl(), msg.getLocalId(), msg.getClientId()});
    }

    public static void deleteLocalMessage(MilatroClient client, final Message message) {
        ChatDatabase db = ChatDatabase.getInstance(client.context);
        // Removes only this message's local id within its conversation for the signed-in user.
        db.deleteMessagesByLocalId(message.getConversationId(), client.getUserId(), new String[]{message.getLocalId()});
    }
}
