/*
 * Publishes a game result to Facebook as a single photo built from the pages of a rendered PDF. It
 * also supplies the SocialWebShareDialog base with the login state, the user's name and avatar,
 * and the user's groups. User data comes from the cached Graph "me" request, and the groups come
 * from paged Graph requests starting at /me/groups. Avatar and group pictures are downloaded on
 * worker threads and handed back through setAvatar and notifyGroupInfoChanged. Login, permission
 * and share results all arrive through MainActivity._callbackManager.
 */
package ru.quatanex.lasertag.dialogs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.quatanex.lasertag.MainActivity;
import ru.quatanex.lasertag.R;

public class FacebookShareDialog extends SocialWebShareDialog
{
    private static final String LOG_TAG = FacebookShareDialog.class.getSimpleName();

    /**
     * Work to run once the required permissions are granted; passed to
     * checkPermissionsAndDoAction.
     */
    private interface ActionWithPermission
    {
        void doAction();
    }

    /**
     * Compares the current token's permissions with the requested ones. At the first missing one
     * it starts a login and returns, and after that login succeeds or is cancelled it calls itself
     * again on a new thread, so the action runs only once a pass finds nothing missing. It expects
     * a current access token to exist. With nothing missing, the action runs at once on the
     * calling thread.
     */
    private void checkPermissionsAndDoAction(final ActionWithPermission action,  final String... permissions)
    {
        final Set<String> currentpermissions = AccessToken.getCurrentAccessToken().getPermissions();

        for (String permission : permissions)
        {
            if (!currentpermissions.contains(permission))
            {
                try
                {
                    // The callback is registered on the shared LoginManager before the login below
                    // starts, so that login's result is delivered here.
                    LoginManager.getInstance().registerCallback(
                            MainActivity._callbackManager,
                            new FacebookCallback<LoginResult>()
                            {
                                @Override
                                public void onSuccess(LoginResult loginResult)
                                {
                                    // The repeated check runs on a new thread after a 100 ms
                                    // pause, so an action started from here runs off the main
                                    // thread.
                                    new Thread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            try
                                            {
                                                Thread.sleep(100);
                                            }
                                            catch (InterruptedException e)
                                            {
                                                e.printStackTrace();
                                            }
                                            checkPermissionsAndDoAction(action, permissions);
                                        }
                                    }).start();
                                }

                                @Override
                                public void onCancel()
                                {
                                    Log.e("FACEBOOK", "Отменп логина");

                                    new Thread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            try
                                            {
                                                Thread.sleep(100);
                                            }
                                            catch (InterruptedException e)
                                            {
                                                e.printStackTrace();
                                            }
                                            checkPermissionsAndDoAction(action, permissions);
                                        }
                                    }).start();
                                }

                                @Override
                                public void onError(FacebookException exception)
                                {
                                    Log.e("FACEBOOK", "Ошибка логина", exception);
                                }
                            }
                    );
                    // isPublishPermission is a non-public static method of LoginManager, reached
                    // by reflection and invoked with a null target. If any reflective step fails,
                    // the exception is printed and the loop moves on to the next permission. If
                    // every attempt fails, the action still runs at the end.
                    Method isPublishPermission = LoginManager.class.getDeclaredMethod("isPublishPermission", String.class);
                    isPublishPermission.setAccessible(true);

                    boolean isPublish = (boolean)isPublishPermission.invoke(null, permission);

                    // The kind of the first missing permission decides which login is used. If it
                    // is a read permission, only the read permissions in the list are requested,
                    // and the publish ones wait for the check that follows the login.
                    if (isPublish)
                    {
                        Collection<String> publishPermissions = new ArrayList<>();
                        for (String perm :permissions)
                        {
                            if ((boolean)isPublishPermission.invoke(null, perm))
                                publishPermissions.add(perm);
                        }
                        LoginManager.getInstance().logInWithPublishPermissions(getActivity(), publishPermissions);
                    }
                    else
                    {
                        Collection<String> readPermissions = new ArrayList<>();
                        for (String perm :permissions)
                        {
                            if (!(boolean)isPublishPermission.invoke(null, perm))
                                readPermissions.add(perm);
                        }
                        LoginManager.getInstance().logInWithReadPermissions(getActivity(), readPermissions);
                    }
                    return;
                }
                catch (NoSuchMethodException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
                catch (InvocationTargetException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when no permission was missing, or when every reflective login attempt
        // failed.
        action.doAction();
    }

    @Override
    public void onBodyViewCreated(View bodyView, Bundle savedInstanceState)
    {
        super.onBodyViewCreated(bodyView, savedInstanceState);

        // The base builds the body first; the Facebook flow then skips two of the base's steps on
        // the finished view.
        skipSecondAndThirdStep(bodyView);
    }

    @Override
    protected boolean isLoggedIn()
    {
        // Login is judged only by whether a current access token exists. Its expiry and its
        // permissions are not looked at here.
        return AccessToken.getCurrentAccessToken() != null;
    }

    @Override
    protected void logout()
    {
        LoginManager.getInstance().logOut();
    }

    /**
     * Turns one page of Graph group data into GroupInfo entries. Each entry is added before its
     * picture arrives; the picture is then downloaded on its own thread, decoded into the entry's
     * bitmap and announced through notifyGroupInfoChanged. A null array adds nothing, and an item
     * that is not an object is skipped.
     */
    private void updateGroupsInfos(JSONArray result)
    {
        if (result == null) return;

        for (int i = 0; i < result.length(); i++)
        {
            JSONObject group = result.optJSONObject(i);
            if (group == null) continue;

            final GroupInfo groupInfo = new GroupInfo();
            // optString and optLong return an empty string or 0 for a missing field, so an
            // incomplete group is still added with those defaults.
            groupInfo.accessToken = group.optString("access_token");
            groupInfo.name = group.optString("name");
            groupInfo.id = group.optLong("id");

            addGroupInfo(groupInfo);

            JSONObject picture = group.optJSONObject("picture");
            if (picture != null)
            {
                JSONObject pictureData = picture.optJSONObject("data");
                final String link = pictureData.optString("url");
                if (link != null)
                {
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Download or decode errors are only printed, and the group stays in
                            // the list without a bitmap.
                            try (InputStream pictureStream = new URL(link).openConnection().getInputStream())
                            {
                                groupInfo.bitmap = BitmapFactory.decodeStream(pictureStream);
                                notifyGroupInfoChanged();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Requests one page of groups at url and passes its "data" array to updateGroupsInfos. When no
     * next link is found, it either makes one more request at after or calls
     * completionHandler.complete(). A response without a JSON body calls neither.
     */
    private void startLoadGroupInfo(final SocialWebShareDialog.CompletionHandler completionHandler, String url, final String after)
    {
        Bundle parameters = new Bundle();
        // These are exactly the fields that updateGroupsInfos reads, including a per-group
        // access_token.
        parameters.putString("fields", "name,id,picture,access_token");

        GraphRequest getGroupsRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                url,
                parameters,
                HttpMethod.GET,
                new GraphRequest.Callback()
                {
                    public void onCompleted(GraphResponse response)
                    {
                        JSONObject graphObject = response.getJSONObject();
                        if (graphObject != null)
                        {
                            JSONArray groups = graphObject.optJSONArray("data");

                            updateGroupsInfos(groups);

                            String nextUrl = null;
                            JSONObject paging = graphObject.optJSONObject("paging");
                            if (paging != null)
                            {
                                nextUrl = graphObject.optString("next");
                            }

                            // Example: loadGroupInformation passes a null after, so an empty next
                            // link ends the chain with complete(). With a non-null after, one
                            // further request goes to that path with after cleared, and that
                            // request then completes the chain.
                            if (Utility.isNullOrEmpty(nextUrl))
                            {
                                if (after != null)
                                {
                                    startLoadGroupInfo(completionHandler, after, null);
                                }
                                else
                                {
                                    completionHandler.complete();
                                }
                            }
                        }
                    }
                }
        );
        // Runs asynchronously; completionHandler is called later from the callback above, not
        // before this method returns.
        getGroupsRequest.executeAsync();
    }

    @Override
    protected void loadGroupInformation(final CompletionHandler completionHandler)
    {
        // Group loading always starts at the first page, with no follow-up path.
        startLoadGroupInfo(completionHandler, "/me/groups", null);
    }

    @Override
    protected void loadUserInformation()
    {
        Log.d(LOG_TAG, "Start Facebook request for User information");

        // The cached "me" request is keyed by the current token string, so it needs a logged-in
        // token.
        Utility.getGraphMeRequestWithCacheAsync(AccessToken.getCurrentAccessToken().getToken(),
                new Utility.GraphMeRequestWithCacheCallback()
                {
                    @Override
                    public void onSuccess(JSONObject userInfo)
                    {
                        final String id = userInfo.optString("id");
                        if (id != null)
                        {
                            String name = userInfo.optString("name");
                            if (name == null)
                            {
                                name = userInfo.optString("first_name") + userInfo.optString("middle_name") + userInfo.optString("last_name");
                            }
                            // The name is set before the avatar thread starts, so it can show
                            // before the picture arrives.
                            setFullName(name);

                            new Thread(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            try
                                            {
                                                // Asks for a 2000 by 2000 profile picture, which is
                                                // fetched and decoded on this worker thread. An
                                                // error is printed and the avatar is left unchanged.
                                                Uri imageUri = ImageRequest.getProfilePictureUri(id, 2000, 2000);
                                                URL url = new URL(imageUri.toString());
                                                Bitmap profile_pic;
                                                try (InputStream pictureStream = url.openConnection().getInputStream())
                                                {
                                                    profile_pic = BitmapFactory.decodeStream(pictureStream);
                                                }

                                                setAvatar(profile_pic);
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }

                                    }
                            ).start();
                        }

                        // Group loading starts once the user data has arrived. A failed user
                        // request logs the error and never starts it.
                        FacebookShareDialog.this.refreshGroupInfos();
                    }

                    @Override
                    public void onFailure(FacebookException error)
                    {
                        Log.e(LOG_TAG, "Failed request for User information", error);
                    }
                }
        );
    }


    @Override
    protected void onPublish()
    {
        // PDF rendering and the large bitmap allocation happen off the main thread. Progress goes
        // 0 here, 1 to 7 inside prepareBitmap, 7 again before sharing and 100 in the share's
        // success callback.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Progress starts at 0 with the save message before the PDF is read.
                updateProgressor(0, getString(R.string.vk_share_dialog_save_docs));

                final Bitmap bmp = prepareBitmap();

                // Null means rendering failed. In that case no share dialog is opened, and the
                // failure is shown in the progress view.
                if (bmp != null)
                {
                    updateProgressor(7, getString(R.string.vk_share_dialog_publish_message));

                    (new Handler(Looper.getMainLooper())).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            SharePhoto photo = new SharePhoto.Builder()
                                    .setBitmap(bmp)
                                    .build();
                            SharePhotoContent content = new SharePhotoContent.Builder()
                                    .addPhoto(photo)
                                    .build();

                            // A new ShareDialog is made on every publish, and its callback goes to
                            // the shared callback manager so that the activity's result reaches
                            // it.
                            ShareDialog shareDialog = new ShareDialog(FacebookShareDialog.this.getActivity());
                            shareDialog.registerCallback(
                                    MainActivity._callbackManager,
                                    new FacebookCallback<Sharer.Result>()
                                    {
                                        // Only a success goes to 100 and switches to okView. A
                                        // cancelled or failed share stays on the progress view with
                                        // the failure shown.
                                        @Override
                                        public void onSuccess(Sharer.Result result)
                                        {
                                            Log.e("FB Share", "completed, response: success");

                                            updateProgressor(100);
                                            changeView(progressView, okView, 5);
                                        }

                                        @Override
                                        public void onCancel()
                                        {
                                            Log.d("FB Share", "completed, response: cancel");

                                            updateProgressor(0, getString(R.string.vk_share_dialog_publish_error));
                                        }

                                        @Override
                                        public void onError(FacebookException error)
                                        {
                                            Log.e("FB Share", "completed, response: error", error);

                                            updateProgressor(0, getString(R.string.vk_share_dialog_publish_error));
                                        }
                                    }
                            );
                            // WEB mode opens the share in the web dialog rather than in another
                            // app.
                            shareDialog.show(content, ShareDialog.Mode.WEB);

                        }
                    });
                }
                else
                {
                    updateProgressor(0, getString(R.string.vk_share_dialog_publish_error));
                }
            }
        }).start();
    }

    /**
     * Renders pages 0 to 2, plus page 3 in the four-player layout, into one ARGB_8888 bitmap and
     * reports progress 1 to 7 along the way. Any exception is printed and null is returned, which
     * onPublish treats as a failure. The renderer is closed in finally, on success and on error
     * alike.
     */
    private Bitmap prepareBitmap()
    {
        try
        {
            PdfRenderer pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(getPdfTmpFile(), ParcelFileDescriptor.MODE_READ_ONLY));

            updateProgressor(1);
            try
            {
                // слева сверху
                int pagesCount = pdfRenderer.getPageCount();
                PdfRenderer.Page mainPage = pdfRenderer.openPage(0);
                // The page count minus the player count, capped at 4, picks the layout. Example: 7
                // pages with 3 players gives 4, a two by two grid; 6 pages with 3 players gives 3.
                int playersCount = Math.min(4, pagesCount - getGame().getPlayers().size());

                // Example with a 600 by 800 first page: four pages give a 1200 by 1600 bitmap with
                // 600 by 800 cells; fewer give a 900 by 800 bitmap with 300 by 400 cells.
                int newArchWidth = (int)(mainPage.getWidth() * (playersCount == 4 ? 2: 1.5f));
                int newArchHeight = (int)(mainPage.getHeight() * (playersCount == 4 ? 2: 1));

                int childWidth = (int)(mainPage.getWidth() * (playersCount == 4 ? 1f: 0.5f));
                int childHeight = (int)(mainPage.getHeight() * (playersCount == 4 ? 1f: 0.5f));

                updateProgressor(2);
                // ARGB_8888 takes 4 bytes per pixel, so a 1200 by 1600 bitmap needs 7,680,000
                // bytes. This allocation is one reason the work runs off the main thread.
                Bitmap arch = Bitmap.createBitmap(newArchWidth, newArchHeight, Bitmap.Config.ARGB_8888);
                updateProgressor(3);

                mainPage.render(arch, new Rect(0, 0, childWidth, childHeight), null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                // Each page is closed before the next is opened, since PdfRenderer allows only one
                // open page at a time.
                mainPage.close();

                updateProgressor(4);

                // слева снизу
                PdfRenderer.Page secondPage = pdfRenderer.openPage(1);
                secondPage.render(arch, new Rect(0, childHeight, childWidth, childHeight*2), null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                secondPage.close();

                updateProgressor(5);

                // справа сверху
                PdfRenderer.Page thirdPage = pdfRenderer.openPage(2);
                // This page's rectangle starts at childWidth and takes the page's own width and
                // height, not the cell size.
                thirdPage.render(arch, new Rect(childWidth, 0, thirdPage.getWidth()  + childWidth, thirdPage.getHeight()), null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                thirdPage.close();

                updateProgressor(6);

                // The fourth page is drawn, and progress reaches 7, only in the four-page layout.
                // Otherwise progress stays at 6 until onPublish sets 7.
                if (playersCount == 4)
                {
                    // справа снизу
                    PdfRenderer.Page fourthPage = pdfRenderer.openPage(3);
                    fourthPage.render(arch, new Rect(childWidth, fourthPage.getHeight(), fourthPage.getWidth() + childWidth, fourthPage.getHeight() * 2), null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    fourthPage.close();

                    updateProgressor(7);
                }

                return arch;
            }
            finally
            {
                pdfRenderer.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
