// Stand-in for the VK SDK's VKApiManager: answers API calls from the stand-in account
// (stubs/data/vk_account.json) and keeps the files and wall posts it is sent.
package com.vk.api.sdk;

import com.vk.api.sdk.exceptions.VKApiException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VKApiManager {
    public static final String ACCOUNT_FILE = "stubs/data/vk_account.json";

    public static class Config {
        public String getVersion() {
            // Fixed at one version here, whatever version the SDK was set up with.
            return "5.131";
        }
    }

    /** A posted file: the name it was sent under and its bytes. */
    public static class Upload {
        public final String name;
        public final byte[] data;

        Upload(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    /** Saved photos and documents by attachment, e.g. "photo1_2" or "doc1_3". */
    public final Map<String, Upload> attachments = Collections.synchronizedMap(new HashMap<>());
    /** Arguments of each wall.post taken, in order. */
    public final List<Map<String, Object>> wallPosts = Collections.synchronizedList(new ArrayList<>());

    private final Config config = new Config();
    private final Map<String, Upload> uploads = new HashMap<>();
    private JSONObject account;
    private int lastId;

    public Config getConfig() {
        return config;
    }

    synchronized JSONObject account() {
        if (account == null) {
            try {
                account = new JSONObject(new String(Files.readAllBytes(Paths.get(ACCOUNT_FILE)), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("No stand-in VK account in " + ACCOUNT_FILE, e);
            }
        }
        return account;
    }

    public <T> T execute(VKMethodCall call, VKApiResponseParser<T> parser) throws InterruptedException, IOException, VKApiException {
        // No network call is made: the answer is wrapped under "response" the way a successful VK
        // API answer is, and any error is thrown before the parser runs instead of coming back as
        // an error object.
        return parser.parse(new JSONObject(Collections.singletonMap("response", answer(call.method, call.args))).toString());
    }

    /** Takes the file at once; progressListener is not called. */
    public <T> T execute(VKHttpPostCall call, Object progressListener, VKApiResponseParser<T> parser) throws InterruptedException, IOException, VKApiException {
        byte[] data = Files.readAllBytes(Paths.get(call.file.getPath()));
        Map<String, Object> answer = new HashMap<>();
        synchronized (this) {
            String key = "upload" + ++lastId;
            uploads.put(key, new Upload(call.fileName, data));
            if (call.field.equals("photo")) {
                answer.put("server", 1);
                answer.put("photo", key);
                answer.put("hash", Integer.toHexString(key.hashCode()));
            } else {
                answer.put("file", key);
            }
        }
        return parser.parse(new JSONObject(answer).toString());
    }

    private synchronized Object answer(String method, Map<String, Object> args) throws VKApiException {
        // Sign-in is read from VK's static token here rather than from a token sent with the call.
        if (!VK.isLoggedIn()) throw new VKApiException("User authorization failed");
        JSONObject user = account().optJSONObject("user");
        int owner = user.optInt("id");
        Map<String, Object> answer = new HashMap<>();
        switch (method) {
            case "users.get":
                return Collections.singletonList(user);
            case "groups.get":
                answer.put("count", account().optJSONArray("groups").length());
                answer.put("items", account().optJSONArray("groups"));
                return answer;
            case "photos.getWallUploadServer":
            case "docs.getWallUploadServer":
                answer.put("upload_url", "stand-in:" + method);
                answer.put("user_id", owner);
                return answer;
            case "photos.saveWallPhoto":
                answer.put("id", save("photo", owner, args.get("photo")));
                answer.put("owner_id", owner);
                return Collections.singletonList(answer);
            case "docs.save":
                answer.put("id", save("doc", owner, args.get("file")));
                answer.put("owner_id", owner);
                Map<String, Object> saved = new HashMap<>();
                saved.put("type", "doc");
                saved.put("doc", answer);
                return saved;
            case "wall.post":
                wallPosts.add(new HashMap<>(args));
                // The post id is just the count of posts taken so far, so the first post is 1.
                return Collections.singletonMap("post_id", wallPosts.size());
            default:
                throw new VKApiException("Unknown method " + method);
        }
    }

    /** Keeps an uploaded file as the account's photo or document; returns its new id. */
    private int save(String type, int owner, Object upload) throws VKApiException {
        Upload file = uploads.remove(upload);
        if (file == null) throw new VKApiException("No upload " + upload);
        // Ids come from the same counter as upload keys, so for owner 1 a first upload gets key
        // upload1 and the saved photo becomes photo1_2, not an id from a server.
        attachments.put(type + owner + "_" + ++lastId, file);
        return lastId;
    }
}
