/*
 * Implements the VK variant of a social share dialog. It checks and clears the login through the
 * VK SDK, loads the user's name and avatar, and loads the groups returned by VKGroupsRequest. SDK
 * callbacks hand their results to new threads, which download each image over HTTP before passing
 * the data to setFullName, setAvatar and addGroupInfo. Publishing first saves a screenshot, then
 * runs a VKWallPostCommand from a worker thread and maps its progress and outcome onto the
 * dialog's progress and OK views.
 */
package ru.quatanex.lasertag.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import ru.quatanex.lasertag.R;

public class VkShareDialog extends SocialWebShareDialog {
    private static final String LOG_TAG = VkShareDialog.class.getSimpleName();
    /**
     * Written by prepareToPublish and read by postRequest. It stays null when the temp file could
     * not be created.
     */
    private File tmpScreenshot;

    @Override
    protected boolean isLoggedIn() {
        return VK.isLoggedIn();
    }

    @Override
    protected void logout() {
        VK.logout();
    }

    @Override
    protected void loadUserInformation() {
        Log.d(LOG_TAG, "Start vk request for User information");
        VK.execute(new VKUserRequest(), new VKApiCallback<List<VKUser>>() {
            @Override
            public void success(List<VKUser> vkUsers) {
                Log.d(LOG_TAG, "Finish vk request for User information with success response");
                // Image downloads run on a new thread, so the callback returns at once.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(LOG_TAG, "Processing user information");
                        // Each user overwrites the name and avatar set before it, so the last user
                        // in the list wins. A failed download leaves the name set but not the
                        // avatar.
                        for (VKUser user : vkUsers) {
                            setFullName(user.firstName + " " + user.lastName);
                            try (InputStream photoStream = new URL(user.photo).openConnection().getInputStream()) {
                                setAvatar(BitmapFactory.decodeStream(photoStream));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();

                // Called right away, so groups load while the avatar thread may still be running.
                refreshGroupInfos();
            }

            @Override
            public void fail(Exception e) {
                Log.e(LOG_TAG, "Failed processing user information", e);
            }
        });

    }

    @Override
    protected void loadGroupInformation(final CompletionHandler completionHandler) {
        Log.d(LOG_TAG, "Start vk request for groups");
        VK.execute(new VKGroupsRequest(), new VKApiCallback<List<VKGroup>>() {
            @Override
            public void success(List<VKGroup> vkGroups) {
                Log.d(LOG_TAG, "Finish vk request for groups with success response");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d(LOG_TAG, "Processing group information");
                            for (VKGroup group : vkGroups) {
                                GroupInfo info = VkShareDialog.this.new GroupInfo();
                                info.name = group.name;
                                info.id = group.id;
                                // A failed download leaves bitmap null, but the group is still
                                // added.
                                try (InputStream photoStream = new URL(group.photo).openConnection().getInputStream()) {
                                    info.bitmap = BitmapFactory.decodeStream(photoStream);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                addGroupInfo(info);
                            }

                        } finally {
                            // The finally block signals completion even if processing a group
                            // throws.
                            completionHandler.complete();
                        }
                    }
                }).start();
            }

            @Override
            public void fail(Exception error) {
                Log.e(LOG_TAG, "Failed start vk request for groups", error);
                // On failure no groups are added, but completion is still signalled.
                completionHandler.complete();
            }
        });
    }

    @Override
    protected void onPublish() {
        // The screenshot is taken here, on the UI thread that owns the views, and written before
        // the thread below starts postRequest, which reads tmpScreenshot.
        prepareToPublish();

        new Thread(() -> {
            updateProgressor(0);

            postRequest();
        }).start();
    }

    /**
     * Prefers the external cache when it exists and is writable, otherwise the internal cache.
     * Quality is capped at 100. The result is null only when createTempFile fails.
     */
    private File getImageTmpFile(Bitmap bitmap, int quality) {
        Context applicationContext = getActivity().getApplicationContext();

        File cacheDir = null;
        if (applicationContext != null) {
            cacheDir = applicationContext.getExternalCacheDir();
            if (cacheDir == null || !cacheDir.canWrite()) {
                cacheDir = applicationContext.getCacheDir();
            }
        }
        File tmpFile = null;
        try {
            // With a null cacheDir, File.createTempFile falls back to the default temporary
            // directory.
            tmpFile = File.createTempFile("tmpImg", String.format(".%s", "jpg"), cacheDir);
            try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, Math.min(quality,100), fos);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tmpFile;
    }

    private void prepareToPublish() {
        View rootView = getActivity().findViewById(android.R.id.content);
        // The cache is enabled just for the capture. The bitmap is written synchronously before
        // the cache is disabled, which discards it.
        rootView.setDrawingCacheEnabled(true);
        tmpScreenshot = getImageTmpFile(rootView.getDrawingCache(), 90);
        rootView.setDrawingCacheEnabled(false);
    }


    private void postRequest() {

        // Shows the publish message at zero before the command reports its own first progress.
        updateProgressor(0, getString(R.string.vk_share_dialog_publish_message));
        // The negated group id targets the community wall, with from_group on and friends_only
        // off. Progress is posted to the main looper because the command reports from its
        // executing thread. With no screenshot file the post goes out with the PDF only.
        VK.execute(new VKWallPostCommand(
                        getGame().getCreateDate(),
                        messageEditTextView.getText().toString(),
                        tmpScreenshot == null ? Collections.emptyList() : Collections.singletonList(Uri.fromFile(tmpScreenshot)),
                        Collections.singletonList(Uri.fromFile(getPdfTmpFile())),
                        -getSelectedGroup().id,
                        false,
                        true,
                        progress -> new Handler(Looper.getMainLooper()).post(() -> updateProgressor(progress))),
                new VKApiCallback<Integer>() {
                    @Override
                    public void success(Integer result) {
                        Log.d(LOG_TAG, "Wall uploading");
                        // The final value is set here as well, because the listener's own 100 is
                        // posted to the main looper separately.
                        updateProgressor(100f);
                        changeView(progressView, okView, 5);
                    }

                    @Override
                    public void fail(Exception e) {
                        Log.e(LOG_TAG, "Failed wall uploading", e);
                        // The progress view stays, with the failure in place of the step's message.
                        updateProgressor(0, getString(R.string.vk_share_dialog_publish_error));
                    }

                });
    }
}
