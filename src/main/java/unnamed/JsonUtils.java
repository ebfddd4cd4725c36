/*
 * Static helpers for an Android messaging and calling SDK. They scale, rotate and thumbnail image
 * files on disk, read WebRTC video frames back into bitmaps through an offscreen GL framebuffer,
 * merge user records field by field and keep a device id in shared preferences. Call statistics go
 * from sendCallStats to sendCallTraceLog, which posts them with an auth header; on a reply whose
 * "r" is 0, removeCallStats trims the sent entries from the "stats" string held by SessionStore.
 * Those stored stats are an array of objects, each keyed by a call id whose value is an array of
 * objects, each keyed by a numeric timestamp string.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.opengl.GLES20;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.network.tcpclient.MilatroCertificate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.GlRectDrawer;
import org.webrtc.GlTextureFrameBuffer;
import org.webrtc.GlUtil;
import org.webrtc.VideoFrame;

public final class JsonUtils {
    /**
     * Reads the default display's size in pixels through the window manager and returns it in a
     * new Point.
     */
    public static Point getDisplaySize(Context context) {
        WindowManager wm
                = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Writes a thumbnail for a video or photo into a hidden .Thumbnail folder beside the source
     * and returns its absolute path, or "" for a blank url. For any type other than VIDEO or PHOTO
     * nothing is written, yet the path is still returned.
     */
    public static String createThumbnail(String url, Message.Type type) {
        if (isBlank(url)) {
            return "";
        }
        // Names have one-second resolution, so two calls within the same second for the same
        // folder produce the same file name, and the later call overwrites the earlier file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

        Bitmap thumbnail = null;
        // The folder is the part of url before its last slash, so /sdcard/a/b.mp4 gives
        // /sdcard/a/.Thumbnail. With no slash, lastIndexOf gives -1, which is clamped to 0, so the
        // folder becomes /.Thumbnail. mkdir creates only this last level.
        File dir = new File(url.substring(0, Math.max(url.lastIndexOf("/"), 0)) + "/.Thumbnail");
        if (!dir.exists()) {
            dir.mkdir();
        }
        String imageFileName = "thumbnail_" + timeStamp + ".jpeg";
        File thumbnailFile = new File(dir, imageFileName);
        if (type == Message.Type.VIDEO) {
            thumbnail = ThumbnailUtils.createVideoThumbnail(url, MediaStore.Video.Thumbnails.MINI_KIND);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(thumbnailFile);
                // null when the platform cannot decode the video; the file then stays empty.
                if (thumbnail != null) {
                    thumbnail.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
            } catch (FileNotFoundException ex) {
                Logger.getLogger(JsonUtils.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException ex) {
                    Logger.getLogger(JsonUtils.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } else if (type == Message.Type.PHOTO) {
            Bitmap bitmap;
            int width = 96;
            int height = 96;
            // Fit within 96x96, keeping the aspect ratio
            float ratio = getImageAspectRatio(url);
            // A 200x100 photo gives ratio 2, so height becomes 48 and the box is 96x48. A 100x200
            // photo gives 0.5, so width becomes 48. A square photo keeps 96x96.
            if (ratio > 1) {
                height = (int) (width / ratio);
            } else {
                width = (int) (height * ratio);
            }
            bitmap = BitmapFactory.decodeFile(url);
            // extractThumbnail scales and center-crops the full-size decode to the computed box.
            thumbnail = ThumbnailUtils.extractThumbnail(bitmap, width, height);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(thumbnailFile);
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(JsonUtils.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException ex) {
                    Logger.getLogger(JsonUtils.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return thumbnailFile.getAbsolutePath();
    }

    /**
     * Decodes only the header, so no pixel memory is allocated. The result is width over height,
     * so 4000x3000 gives about 1.333.
     */
    public static float getImageAspectRatio(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return ((float) options.outWidth) / ((float) options.outHeight);
    }

    /**
     * Overwrites the image at path with a quality-75 JPEG that fits within 1280x1280 and has its
     * EXIF orientation applied to the pixels. Bounds are read first without decoding pixels; then
     * the full image is decoded and scaled, and finally rotated or flipped.
     */
    public static void resizeAndSaveImage(String path) {
        int maxWidth = 1280;
        int maxHeight = 1280;
        int newWidth;
        int newHeight;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int height = options.outHeight;
        int width = options.outWidth;
        if (width > maxWidth || height > maxHeight) {
            // Scale down to fit within the limits, keeping the aspect ratio
            float ratio = (float) width / (float) height;
            // 4000x3000 has ratio 1.333 and becomes 1280x960, while 3000x4000 has ratio 0.75 and
            // becomes 960x1280. A square image takes the else branch, so 2000x2000 becomes
            // 1280x1280.
            if (width > height) {
                // Keep width
                newWidth = maxWidth;
                newHeight = (int) (maxWidth / ratio);
            } else {
                // or Keep height
                newHeight = maxHeight;
                newWidth = (int) (maxHeight * ratio);
            }
        } else {
            // Keep original size
            newWidth = width;
            newHeight = height;
        }
        Bitmap bitmap;
        bitmap = BitmapFactory.decodeFile(path);
        // Scaling comes before rotation. A 90 or 270 degree turn swaps width and height, and the
        // result still fits the square 1280 box.
        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        Bitmap rotatedBitmap = bitmap;
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Matrix matrix = new Matrix();
            // Each listed case builds a new bitmap through the matrix and recycles the scaled one,
            // which is no longer used. ORIENTATION_NORMAL and any unlisted value, including
            // UNDEFINED, keep the scaled bitmap as it is.
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    rotatedBitmap = bitmap;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bitmap.recycle();
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bitmap.recycle();
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90);
                    rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bitmap.recycle();
                    break;
                // Transpose is a 90 degree rotation followed by a horizontal mirror; transverse
                // below does the same with -90.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bitmap.recycle();
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bitmap.recycle();
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bitmap.recycle();
                    break;
                // A 180 degree rotation followed by a horizontal mirror gives a vertical flip.
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bitmap.recycle();
                    break;
            }
        } catch (Exception e) {
            // If the EXIF data cannot be read, the error is logged and the scaled, unrotated
            // bitmap is saved.
            Logger.getLogger(JsonUtils.class.getName()).log(Level.SEVERE, null, e);
        }
        bitmap = rotatedBitmap;
        FileOutputStream fos = null;
        try {
            // Writing to the source path replaces the original file. Bitmap.compress writes no
            // EXIF data, which is why the orientation has to be applied to the pixels first.
            fos = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(JsonUtils.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(JsonUtils.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Posts a JSON body of content, call_id and device_id to the calltracelog endpoint on the
     * shared Volley queue, with the access token as the auth header. Only a successful response
     * reaches removeCallStats, which gets this time range so it drops just the entries that were
     * sent. A network error does nothing, so the stored stats remain.
     */
    public static void sendCallTraceLog(Context context, String accessToken, String callId, String deviceId, JSONObject jsonContent, long startTime, long endTime) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("content", jsonContent);
            jsonObject.put("call_id", callId);
            jsonObject.put("device_id", deviceId);
        } catch (JSONException ex) {
            Logger.getLogger(JsonUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        ApiConfig apiConfig = ApiConfig.getInstance();
        AuthJsonRequest request = new AuthJsonRequest(apiConfig.baseUrl + "/v1/calltracelog", jsonObject,
                response -> removeCallStats(context, callId, endTime, startTime, response),
                error -> {
                    // Don't do anything here
                },
                accessToken);
        VolleyRequestQueue.getInstance(context).requestQueue.add(request);
    }

    /**
     * stats must be non-empty and ordered by time. The first entry's only key becomes the start
     * time and the last entry's key the end time, so [{"1000":...},{"2000":...}] gives 1000 to
     * 2000. An empty array makes getJSONObject throw a JSONException, which is logged, and nothing
     * is sent.
     */
    public static void sendCallStats(Context context, String accessToken, String callId, String deviceId, JSONArray stats) {
        try {
            JSONObject jsonContent = new JSONObject();
            jsonContent.put("stats", stats);
            jsonContent.put("callId", callId);
            jsonContent.put("platform", 2);
            sendCallTraceLog(context, accessToken, callId, deviceId, jsonContent,
                    Long.parseLong(stats.getJSONObject(0).keys().next()), Long.parseLong(stats.getJSONObject(stats.length() - 1).keys().next()));
        } catch (JSONException ex) {
            Logger.getLogger(JsonUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Whitespace-only text counts as blank, because it is trimmed before the emptiness check.
     */
    public static boolean isBlank(@Nullable CharSequence charSequence) {
        return charSequence == null || charSequence.toString().trim().isEmpty();
    }

    public static boolean isEmptyArray(@Nullable JSONArray jsonArray) {
        return jsonArray == null || jsonArray.length() == 0;
    }

    /**
     * Compresses to JPEG at quality 70; NO_WRAP keeps the Base64 text on one line with no newline
     * characters.
     */
    public static String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /**
     * Renders a WebRTC frame into an offscreen RGBA texture and reads it back into an ARGB_8888
     * bitmap of the frame's rotated size. Every GLES20 call acts on the calling thread's current
     * GL context, so one must be current there.
     */
    public static Bitmap videoFrameToBitmap(VideoFrame videoFrame) {
        Matrix matrix = new Matrix();
        // Flip vertically
        matrix.reset();
        // The matrix works in texture coordinates from 0 to 1: it moves the center to the origin,
        // mirrors y and moves it back, so y=0 maps to 1 and y=1 maps to 0. glReadPixels returns
        // the bottom row first while a Bitmap starts at the top, so drawing upside down makes the
        // copy upright.
        matrix.preTranslate(0.5f, 0.5f);
        matrix.preScale(1f, -1f);
        matrix.preTranslate(-0.5f, -0.5f);

        int renderWidth = videoFrame.getRotatedWidth();
        int renderHeight = videoFrame.getRotatedHeight();
        // Four bytes per pixel, so a 640x480 frame needs 1,228,800 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(videoFrame.getRotatedWidth() * videoFrame.getRotatedHeight() * 4);
        GlTextureFrameBuffer bitmapTextureFramebuffer = new GlTextureFrameBuffer(GLES20.GL_RGBA);
        bitmapTextureFramebuffer.setSize(renderWidth, renderHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bitmapTextureFramebuffer.getFrameBufferId());
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, bitmapTextureFramebuffer.getTextureId(), 0);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GlRectDrawer drawer = new GlRectDrawer();
        new VideoFrameRenderer().drawFrame(videoFrame, drawer, matrix, renderWidth, renderHeight, false);
        GLES20.glViewport(0, 0, renderWidth, renderHeight);
        GLES20.glReadPixels(0, 0, renderWidth, renderHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBuffer);
        // Rebinding 0 returns rendering to the default framebuffer before the temporary one is
        // released.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // The framebuffer, its texture and the drawer's program serve this one readback.
        bitmapTextureFramebuffer.release();
        drawer.release();

        // Throws if any GL call above left an error flag set, before the pixels are turned into a
        // bitmap.
        GlUtil.checkNoGLES2Error("Milatro.generateBitmap");

        Bitmap bitmap = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888);
        // ARGB_8888 keeps each pixel as R, G, B, A bytes in memory, the same order the GL_RGBA
        // readback produced, so the bytes copy over unchanged.
        bitmap.copyPixelsFromBuffer(byteBuffer);
        return bitmap;
    }

    /**
     * Copies each non-blank field of newUserInfo onto currentUser and returns currentUser itself,
     * changed in place. Blank or null fields in the new info never clear existing values.
     */
    public static User mergeUserInfo(User currentUser, User newUserInfo) {
        if (!isBlank(newUserInfo.getName())) {
            currentUser.setName(newUserInfo.getName());
        }
        if (!isBlank(newUserInfo.getEmail())) {
            currentUser.setEmail(newUserInfo.getEmail());
        }
        if (!isBlank(newUserInfo.getPhone())) {
            currentUser.setPhone(newUserInfo.getPhone());
        }
        if (!isBlank(newUserInfo.getAvatarUrl())) {
            currentUser.setAvatarUrl(newUserInfo.getAvatarUrl());
        }
        if (!isBlank(newUserInfo.getLocation())) {
            currentUser.setLocation(newUserInfo.getLocation());
        }
        if (!isBlank(newUserInfo.getBrowser())) {
            currentUser.setBrowser(newUserInfo.getBrowser());
        }
        if (!isBlank(newUserInfo.getPlatform())) {
            currentUser.setPlatform(newUserInfo.getPlatform());
        }
        if (!isBlank(newUserInfo.getDevice())) {
            currentUser.setDevice(newUserInfo.getDevice());
        }
        if (!isBlank(newUserInfo.getIpAddress())) {
            currentUser.setIpAddress(newUserInfo.getIpAddress());
        }
        if (!isBlank(newUserInfo.getHostName())) {
            currentUser.setHostName(newUserInfo.getHostName());
        }
        if (!isBlank(newUserInfo.getUserAgent())) {
            currentUser.setUserAgent(newUserInfo.getUserAgent());
        }
        return currentUser;
    }

    // Looks for "serviceId" in the first two Base64 parts of the dot-separated token
    public static String getServiceId(String token) {
        String serviceId = null;
        // The dot is written as a character class because split takes a regex. Only parts 0 and 1
        // are read, so the token needs at least two parts, and the first part holding serviceId
        // wins. null is returned when neither part has it, or when a part is not JSON, which is
        // logged.
        String[] split_string = token.split("[.]");
        try {
            for (int i = 0; i < 2; i++) {
                String base64EncodedBody = split_string[i];
                String decodedBody = new String(Base64.decode(base64EncodedBody.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), StandardCharsets.UTF_8);

                JSONObject jsonObject = new JSONObject(decodedBody);
                if (jsonObject.has("serviceId")) {
                    serviceId = jsonObject.optString("serviceId");
                    break;
                }
            }
        } catch (JSONException e) {
            Logger.getLogger(JsonUtils.class.getName()).log(Level.SEVERE, null, e);
        }
        return serviceId;
    }

    public static void logError(RuntimeException e) {
        Logger.getLogger(MilatroCertificate.class.getName()).log(Level.SEVERE, null, e);
    }

    /**
     * Returns a per-install id. On the first call it creates "android-" plus a random UUID and
     * saves it in private preferences, so later calls return the same value; apply writes it in
     * the background.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("device_id", null);
        if (deviceId == null) {
            deviceId = "android-" + UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("device_id", deviceId);
            editor.apply();
        }
        return deviceId;
    }

    public static void logDeviceInfo() {
        int sdkVersion = Build.VERSION.SDK_INT;
        String systemVersion = Build.VERSION.RELEASE;
        String brand = Build.BRAND;
        String device = Build.DEVICE;
        String id = Build.ID;
        String hardware = Build.HARDWARE;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String product = Build.PRODUCT;
    }

    /**
     * Remove stats pushed successfully
     */
    public static void removeCallStats(Context context, String callId, long endTime, long startTime, JSONObject response) {
        try {
            int r = response.getInt("r");
            // Trimming happens only when the server reply has r equal to 0. Any other value leaves
            // the stored stats unchanged.
            if (r == 0) {
                // getInstance is called to prepare SessionStore's static preferences and editor,
                // which the following lines then use directly.
                SessionStore.getInstance(context);
                String s = SessionStore.preferences.getString("stats", null);
                if (!isBlank(s)) {
                    int index = 0;
                    // The stored format is [{"callA":[{"1000":...},{"1500":...}]}, ...], where
                    // each element's single key is a call id.
                    JSONArray allStats = new JSONArray(s);
                    for (int i = 0; i < allStats.length(); i++) {
                        if (allStats.getJSONObject(i).keys().next().equals(callId)) {
                            index = i;
                            break;
                        }
                    }
                    JSONObject jsonStats = allStats.getJSONObject(index);
                    if (jsonStats != null) {
                        JSONArray stats = jsonStats.optJSONArray(callId);
                        if (!isEmptyArray(stats)) {
                            JSONArray newStats = new JSONArray();
                            for (int i = 0; i < stats.length(); i++) {
                                JSONObject jsonObject = stats.getJSONObject(i);
                                long timestamp = Long.parseLong(jsonObject.keys().next());
                                // Samples inside the sent range, with both ends included, are
                                // dropped. With start 1000 and end 2000, samples 900, 1500 and
                                // 2100 leave 900 and 2100.
                                if (timestamp > endTime || timestamp < startTime) {
                                    newStats.put(jsonObject);
                                }
                            }
                            if (newStats.length() == 0) {
                                // Remove stats with this callId
                                JSONArray newAllStats = new JSONArray();
                                for (int i = 0; i < allStats.length(); i++) {
                                    if (i != index) {
                                        newAllStats.put(allStats.getJSONObject(i));
                                    }
                                }
                                // When the last call entry goes, the key itself is removed rather
                                // than stored as an empty array.
                                if (!isEmptyArray(newAllStats)) {
                                    SessionStore.getInstance(context);
                                    SessionStore.editor.putString("stats", newAllStats.toString());
                                    SessionStore.editor.commit();
                                } else {
                                    SessionStore.getInstance(context);
                                    SessionStore.editor.remove("stats");
                                    SessionStore.editor.commit();
                                }
                                return;
                            }
                            // Otherwise the shortened array replaces the old one at the same
                            // index, and commit writes the preferences synchronously.
                            jsonStats.put(callId, newStats);
                            allStats.put(index, jsonStats);
                            SessionStore.getInstance(context);
                            SessionStore.editor.putString("stats", allStats.toString());
                            SessionStore.editor.commit();
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(JsonUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
