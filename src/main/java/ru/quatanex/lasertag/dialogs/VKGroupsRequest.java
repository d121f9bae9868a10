/*
 * Calls groups.get with extended data, the moder filter and the can_create_topic field, and turns
 * every item of the response into a VKGroup.
 */
package ru.quatanex.lasertag.dialogs;

import com.vk.api.sdk.requests.VKRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VKGroupsRequest extends VKRequest<List<VKGroup>> {

    public VKGroupsRequest() {
        super("groups.get");
        addParam("extended", 1);
        addParam("filter", "moder");
        addParam("fields", "can_create_topic");
    }

    @Override
    public List<VKGroup> parse(JSONObject r) throws Exception {
        // A missing response or items key throws a JSONException out of parse.
        JSONArray jGroups = r.getJSONObject("response").getJSONArray("items");

        List<VKGroup> groups = new ArrayList<>();
        for (int i = 0; i < jGroups.length(); i++) {
            groups.add(VKGroup.parse(jGroups.getJSONObject(i)));
        }
        return groups;
    }
}
