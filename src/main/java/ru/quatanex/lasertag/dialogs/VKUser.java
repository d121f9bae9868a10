package ru.quatanex.lasertag.dialogs;

import org.json.JSONObject;

/**
 * VK user as users.get returns it with the photo_200 field.
 */
public class VKUser {
    String firstName;
    String lastName;
    String photo;

    public VKUser(String firstName, String lastName, String photo) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.photo = photo;
    }

    /**
     * Missing fields fall back to an empty string. The image comes from photo_200.
     */
    public static VKUser parse(JSONObject json) {
        return new VKUser(json.optString("first_name", ""), json.optString("last_name", ""), json.optString("photo_200", ""));
    }
}
