/*
 * Asks users.get for the signed-in user with the photo_200 field, and turns each object in the
 * "response" array into a VKUser, in order.
 */
package ru.quatanex.lasertag.dialogs;

import com.vk.api.sdk.requests.VKRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * users.get for the signed-in user, with photo_200 for the avatar.
 */
public class VKUserRequest extends VKRequest<List<VKUser>> {

    public VKUserRequest() {
        super("users.get");
        addParam("fields", "photo_200");
    }

    @Override
    public List<VKUser> parse(JSONObject r) throws Exception {
        // getJSONArray throws when "response" is missing, and parse passes that exception on.
        JSONArray jUsers = r.getJSONArray("response");

        List<VKUser> users = new ArrayList<>();
        for (int i = 0; i < jUsers.length(); i++) {
            users.add(VKUser.parse(jUsers.getJSONObject(i)));
        }
        return users;
    }
}
