// Stand-in for the Facebook SDK's ShareDialog: takes the share at once for the signed-in
// stand-in account and keeps it in shares; the post id is the share's number there.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialog {
    /** Every photo share taken, in order. */
    public static final List<SharePhotoContent> shares = Collections.synchronizedList(new ArrayList<>());

    public enum Mode {
        WEB
    }

    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(SharePhotoContent content, Mode mode) {
        if (AccessToken.getCurrentAccessToken() == null) {
            callback.onError(new FacebookException("Not signed in"));
            return;
        }
        shares.add(content);
        callback.onSuccess(new Sharer.Result(String.valueOf(shares.size())));
    }
}
