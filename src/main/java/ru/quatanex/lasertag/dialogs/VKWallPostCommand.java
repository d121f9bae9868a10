/*
 * Publishes a VK wall post. Each photo and document is uploaded first in three steps: ask for an
 * upload server, send the file by HTTP POST, then save it with an API call. The resulting
 * attachment strings are joined into the wall.post call, and its post_id is returned. Progress is
 * reported at fixed points (0, 10, 50, 60, 95, 100) to an optional listener. A single file that
 * fails to upload is logged and left out, so the post still goes out with the rest. The nested
 * parsers turn each JSON reply into small value holders and wrap JSON errors in
 * VKApiIllegalResponseException.
 */
package ru.quatanex.lasertag.dialogs;

import android.net.Uri;
import android.text.TextUtils;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.VKHttpPostCall;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKWallPostCommand extends ApiCommand<Integer> {
    String message;
    /**
     * Both lists must be non-null, because onExecute calls isEmpty on each. The constructor
     * replaces this initial empty list.
     */
    List<Uri> photos = new ArrayList<>();
    List<Uri> docs;
    long ownerId;
    boolean friendsOnly = false;
    boolean fromGroup = false;
    /**
     * Day-month-year, then hours and minutes marked with h and m, used only to name the uploaded
     * PDF.
     */
    private String createDate;

    /**
     * Passed to each HTTP upload call as its retry count.
     */
    private static int RETRY_COUNT = 3;
    private ProgressListener progressListener;

    public interface ProgressListener {
        public void onProgress(int percent);
    }

    public VKWallPostCommand(Date createDate, String message, List<Uri> photos, List<Uri> docs, long ownerId, boolean isFriendsOnly, boolean fromGroup, ProgressListener progressListener) {
        this.message = message;
        this.photos = photos;
        this.docs = docs;
        this.ownerId = ownerId;
        this.friendsOnly = isFriendsOnly;
        this.fromGroup = fromGroup;
        this.progressListener = progressListener;
        // SimpleDateFormat uses the device's default locale and time zone.
        this.createDate = new SimpleDateFormat("dd-MM-yyyy_HH'h'mm'm'").format(createDate);
    }

    /**
     * With no listener the progress points are simply skipped.
     */
    private void progress(int progress){
        if(progressListener != null)
            progressListener.onProgress(progress);
    }

    @Override
    protected Integer onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        progress(0);
        VKMethodCall.Builder builder = new VKMethodCall.Builder()
                .method("wall.post")
                .args("friends_only", friendsOnly ? 1 : 0)
                .args("from_group", fromGroup ? 1 : 0)
                .version(manager.getConfig().getVersion());
        if (message != null) {
            builder.args("message", message);
        }
        // Zero means owner_id is left out of the request entirely.
        if (ownerId != 0L) {
            builder.args("owner_id", ownerId);
        }

        List<String> attachments = new ArrayList<>();

        // One upload server is fetched and reused for every photo. A failure here throws out of
        // onExecute, unlike a failure in a single upload.
        if (!photos.isEmpty()) {
            VKServerUploadInfo uploadServer = getServerUploadInfo(manager);
            progress(10);
            // Photos upload one after another on the executing thread. Empty strings mark failed
            // uploads and are filtered out.
            List<String> upPhotos = photos
                    .stream()
                    .map(photo -> uploadPhoto(photo, uploadServer, manager))
                    .filter(p -> !p.isEmpty())
                    .collect(Collectors.toList());

            attachments.addAll(upPhotos);
        }

        // No progress is reported between 10 and 50 while the photos upload.
        progress(50);

        if (!docs.isEmpty()) {
            VKServerUploadInfo uploadServer = getDocsServerUploadInfo(manager);
            progress(60);
            List<String> upDocs = docs
                    .stream()
                    .map(doc -> uploadDoc(doc, uploadServer, manager))
                    .filter(p -> !p.isEmpty())
                    .collect(Collectors.toList());
            attachments.addAll(upDocs);
        }

        if (!attachments.isEmpty()) {
            // For example "photo12_34,doc12_35", with photos listed before documents.
            builder.args("attachments", TextUtils.join(",", attachments));
        }

        progress(95);
        // Blocks until wall.post answers, and ResponseApiParser extracts post_id as the result.
        int resp = manager.execute(builder.build(), new ResponseApiParser());

        progress(100);
        return resp;
    }


    private VKServerUploadInfo getDocsServerUploadInfo(VKApiManager manager) throws InterruptedException, VKApiException, IOException {
        VKMethodCall getDocsServerCall = new VKMethodCall.Builder()
                .method("docs.getWallUploadServer")
                .version(manager.getConfig().getVersion())
                .build();

        return manager.execute(getDocsServerCall, new ServerUploadInfoParser());
    }

    private VKServerUploadInfo getServerUploadInfo(VKApiManager manager) throws InterruptedException, VKApiException, IOException {
        VKMethodCall getWallUploadServerCall = new VKMethodCall.Builder()
                .method("photos.getWallUploadServer")
                .version(manager.getConfig().getVersion())
                .build();

        return manager.execute(getWallUploadServerCall, new ServerUploadInfoParser());
    }

    /**
     * Uploads one file to the document server under the fixed name Statistics_<date>.pdf, whatever
     * the source Uri. It then passes the returned file token to docs.save and returns "doc" plus
     * owner_id_id, or an empty string on any failure.
     */
    private String uploadDoc(Uri docUri, VKServerUploadInfo uploadServer, VKApiManager manager) {
        VKHttpPostCall uploadDocCall = new VKHttpPostCall.Builder()
                .url(uploadServer.uploadUrl)
                .args("file", docUri, "Statistics_" + createDate + ".pdf")
                .timeout(TimeUnit.MINUTES.toMillis(5))
                .retryCount(RETRY_COUNT)
                .build();

        try {
            VKFileUploadInfo uploadInfo = manager.execute(uploadDocCall, null, new FileUploadInfoParser());
            VKMethodCall saveDocCall = new VKMethodCall.Builder()
                    .method("docs.save")
                    .args("file", uploadInfo.file)
                    .version(manager.getConfig().getVersion())
                    .build();

            VKSaveInfo vkSaveInfo = manager.execute(saveDocCall, new SaveInfoParser());
            return "doc" + vkSaveInfo.getAttachment();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // The interrupt status is restored, so the calls that follow see the cancellation.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (VKApiException e) {
            e.printStackTrace();
        }
        // The empty string tells onExecute to drop this attachment.
        return "";
    }

    /**
     * Same three-step flow as uploadDoc, except that photos.saveWallPhoto needs the server, photo
     * and hash values returned by the upload.
     */
    private String uploadPhoto(Uri photoUri, VKServerUploadInfo uploadServer, VKApiManager manager) {
        VKHttpPostCall uploadPhotoCall = new VKHttpPostCall.Builder()
                .url(uploadServer.uploadUrl)
                .args("photo", photoUri, "image.jpg")
                .timeout(TimeUnit.MINUTES.toMillis(5))
                .retryCount(RETRY_COUNT)
                .build();

        try {
            VKFileUploadInfo uploadInfo = manager.execute(uploadPhotoCall, null, new FileUploadInfoParser());

            VKMethodCall saveWallPhotoCall = new VKMethodCall.Builder()
                    .method("photos.saveWallPhoto")
                    .args("server", uploadInfo.server)
                    .args("photo", uploadInfo.photo)
                    .args("hash", uploadInfo.hash)
                    .version(manager.getConfig().getVersion())
                    .build();

            VKSaveInfo saveInfo = manager.execute(saveWallPhotoCall, new SaveInfoParser());
            return "photo" + saveInfo.getAttachment();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // The interrupt status is restored, so the calls that follow see the cancellation.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (VKApiException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Reads response.post_id, and any missing key becomes VKApiIllegalResponseException.
     */
    private static class ResponseApiParser implements VKApiResponseParser<Integer> {

        @Override
        public Integer parse(String response) throws VKApiException {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                return jsonResponse.getJSONObject("response").getInt("post_id");
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    private static class ServerUploadInfoParser implements VKApiResponseParser<VKServerUploadInfo> {

        @Override
        public VKServerUploadInfo parse(String response) throws VKApiException {
            try {
                JSONObject jsonUploadInfoResponse = new JSONObject(response).getJSONObject("response");
                // upload_url is required, while album_id and user_id default to 0.
                return new VKServerUploadInfo(jsonUploadInfoResponse.getString("upload_url"), jsonUploadInfoResponse.optInt("album_id", 0), jsonUploadInfoResponse.optInt("user_id", 0));
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    public static class VKServerUploadInfo {
        final String uploadUrl;
        final int albumId;
        final int userId;

        public VKServerUploadInfo(String uploadUrl, int albumId, int userId) {
            this.uploadUrl = uploadUrl;
            this.albumId = albumId;
            this.userId = userId;
        }
    }

    private static class FileUploadInfoParser implements VKApiResponseParser<VKFileUploadInfo> {

        @Override
        public VKFileUploadInfo parse(String response) throws VKApiException {

            try {
                JSONObject jsonFileResponse = new JSONObject(response);
                // One parser serves both uploads, so every field is optional and defaults to an
                // empty string: file is used for documents, and server, photo and hash for photos.
                return new VKFileUploadInfo(jsonFileResponse.optString("file", ""), jsonFileResponse.optString("server", ""), jsonFileResponse.optString("photo", ""), jsonFileResponse.optString("hash", ""));
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }


    public static class VKFileUploadInfo {
        final String file;
        final String server;
        final String photo;
        final String hash;

        public VKFileUploadInfo(String file, String server, String photo, String hash) {
            this.file = file;
            this.server = server;
            this.photo = photo;
            this.hash = hash;
        }
    }

    private static class SaveInfoParser implements VKApiResponseParser<VKSaveInfo> {

        @Override
        public VKSaveInfo parse(String response) throws VKApiIllegalResponseException {
            try {
                JSONObject responseJSON = new JSONObject(response);
                JSONObject photoResponse;
                // When response is an array, its first element is read. Otherwise it is an object
                // whose type field names the nested object holding the saved item.
                if (responseJSON.get("response") instanceof JSONArray) {
                    photoResponse = responseJSON.getJSONArray("response").getJSONObject(0);
                } else {
                    JSONObject jsonResponse = responseJSON.getJSONObject("response");
                    String type = jsonResponse.getString("type");
                    photoResponse = jsonResponse.getJSONObject(type);
                }

                // id and owner_id are required because getAttachment joins them, while album_id
                // and url may be absent.
                return new VKSaveInfo(photoResponse.getInt("id"), photoResponse.optInt("album_id", 0), photoResponse.getInt("owner_id"), photoResponse.optString("url", ""));
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    public static class VKSaveInfo {
        final int id;
        final int albumId;
        final int ownerId;
        final String url;

        public VKSaveInfo(int id, int albumId, int ownerId, String url) {
            this.id = id;
            this.albumId = albumId;
            this.ownerId = ownerId;
            this.url = url;
        }

        String getAttachment() {
            // owner -100 and id 5 give "-100_5", and the caller adds the photo or doc prefix.
            return ownerId + "_" + id;
        }
    }
}
