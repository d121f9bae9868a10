// Stand-in for the Facebook SDK's ImageRequest: a picture address in the stand-in graph, which
// nothing serves.
package com.facebook.internal;

import android.net.Uri;

public class ImageRequest {
    public static Uri getProfilePictureUri(String userId, int width, int height) {
        return Uri.parse("graph:" + userId + "/picture?width=" + width + "&height=" + height);
    }
}
