/*
 * Builds a drop-down menu that exports one game's results as an HTML, XML or PDF file, posts them
 * to VK or Facebook, or sends them to the system print service. Each file export follows the same
 * path. The menu closes, the host MainActivity is asked for the storage write permission, and only
 * on a grant does a ProgressWorkDialog run the export with a progress callback. The export writes
 * a timestamped file into the app's external files folder and offers it to a viewer through a
 * chooser. Printing goes through MyPrintDocumentAdapter, which hands the game's PDF output to the
 * print framework.
 */
package ru.quatanex.lasertag.popup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKScope;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.quatanex.commonlib.system.Action;
import ru.quatanex.lasertag.MainActivity;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.data.Game;
import ru.quatanex.lasertag.dialogs.FacebookShareDialog;
import ru.quatanex.lasertag.dialogs.ProgressWorkDialog;
import ru.quatanex.lasertag.dialogs.VkShareDialog;

public class SharePopup {

    /**
     * Static, so every SharePopup shares it and each new constructor call replaces it. The click
     * handlers read it only when they run, so an older popup's buttons export whichever game was
     * passed in most recently.
     */
    public static Game mGame;
    /**
     * The file handlers cast this to MainActivity and Activity, so the popup only works when it is
     * created from a MainActivity.
     */
    private Context mContext;
    private PopupWindow mPopupWindow;
    private View mView;
    private WebView mWebView;
    /**
     * Natural size of the inflated content, measured once in the constructor before the window is
     * built.
     */
    private int mHeight;
    private int mWidth;

    /**
     * Wires all six buttons and builds the window, but does not show it; callers must use
     * show(View) for that.
     */
    @SuppressLint("ClickableViewAccessibility")
    public SharePopup(Context context, Game game) {
        mContext = context;
        mGame = game;
        mView = View.inflate(context, R.layout.popup_share, null);
        View html = mView.findViewById(R.id.popup_share_html);
        View pdf = mView.findViewById(R.id.popup_share_pdf);
        View xml = mView.findViewById(R.id.popup_share_xml);
        View vkontakte = mView.findViewById(R.id.popup_share_vk);
        View facebook = mView.findViewById(R.id.popup_share_fb);
        View print = mView.findViewById(R.id.popup_share_print);

        // The print framework (PrintManager) needs API 19. On older systems the button is
        // disabled, so it gets no clicks, and it is faded to 20% opacity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            print.setEnabled(false);
            print.setAlpha(0.2f);
        }

        // Below Lollipop the Facebook button is disabled and faded the same way, so its handler
        // can only run on API 21 and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            facebook.setEnabled(false);
            facebook.setAlpha(0.2f);
        }

        // The popup is dismissed before the permission request so it does not stay over the
        // permission dialog or the progress dialog.
        html.setOnClickListener((v) -> {
            dismiss();
            ((MainActivity) mContext).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new MainActivity.OnRequestPermissionsResultListener() {
                @Override
                public void onRequestPermissionsResult(boolean isGranted) {
                    // If the permission is denied, nothing further happens and no file is written.
                    if(isGranted) {
                        new ProgressWorkDialog().show((Activity) mContext, new ProgressWorkDialog.BackgroundWorkExecutable() {
                            @Override
                            public void execute(Action<Float> progress) {
                                // Index 0 of getExternalFilesDirs is the primary app-specific
                                // external storage folder.
                                String folder = ContextCompat.getExternalFilesDirs(mContext, null)[0].getPath();
                                // Colons in the title become dots because some file systems reject
                                // ':' in file names. For a title "Round 2: Final" the name becomes
                                // "Round 2. Final_" + day_month_year_hour_minute_second + ".html".
                                // The timestamp uses the default locale and time zone.
                                String fileName = folder + File.separator + mGame.getTitle().replace(':', '.') + new SimpleDateFormat("_dd_MM_yyyy_HH_mm_ss").format(new Date()) + ".html";
                                // The whole HTML report is built as one in-memory string before
                                // anything is written to disk.
                                String html = mGame.prepareHtmlReport(mContext, progress);
                                try (FileOutputStream os = new FileOutputStream(fileName)) {
                                    // getBytes() with no argument uses the platform default
                                    // charset, which is UTF-8 on Android.
                                    byte[] bytes = html.getBytes();
                                    os.write(bytes, 0, bytes.length);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                File file = new File(fileName);

                                Intent intent = new Intent(Intent.ACTION_VIEW);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    Uri contentUri = FileProvider.getUriForFile(
                                            context,
                                            context.getApplicationContext()
                                                    .getPackageName() + ".provider", file);
                                    intent.setDataAndType(contentUri, "text/html");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                } else {
                                    Uri uri = Uri.fromFile(file);
                                    intent.setDataAndType(uri, "text/html");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                }

                                // The chooser lets the user pick a viewer each time. If no app can
                                // handle the type, the exception is caught and the user sees no
                                // viewer.
                                Intent intentOut = Intent.createChooser(intent, "Open File");
                                try {
                                    context.startActivity(intentOut);
                                } catch (ActivityNotFoundException ignored) {

                                }
                            }
                        });
                    }
                }
            });
        });

        // Same flow as the HTML export, except the game streams the XML straight into the open
        // file instead of building a string first.
        xml.setOnClickListener((v) -> {
            dismiss();
            ((MainActivity) mContext).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new MainActivity.OnRequestPermissionsResultListener() {
                @SuppressLint("SimpleDateFormat")
                @Override
                public void onRequestPermissionsResult(boolean isGranted) {
                    if(isGranted) {
                        new ProgressWorkDialog().show((Activity) mContext, new ProgressWorkDialog.BackgroundWorkExecutable() {
                            @Override
                            public void execute(Action<Float> progress) {
                                // Uses the constructor parameter context rather than mContext.
                                // Both refer to the same object.
                                String folder = ContextCompat.getExternalFilesDirs(context, null)[0].getPath();
                                String fileName = folder + File.separator + mGame.getTitle().replace(':', '.') + new SimpleDateFormat("_dd_MM_yyyy_HH_mm_ss").format(new Date()) + ".xml";
                                try (OutputStream os = new FileOutputStream(fileName)) {
                                    mGame.prepareXmlReport(mContext, os, progress);
                                    // The buffered data is flushed before try-with-resources
                                    // closes the stream, so the file is complete when the viewer
                                    // opens it.
                                    os.flush();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                File file = new File(fileName);

                                Intent intent = new Intent(Intent.ACTION_VIEW);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    Uri contentUri = FileProvider.getUriForFile(
                                            context,
                                            context.getApplicationContext()
                                                    .getPackageName() + ".provider", file);
                                    intent.setDataAndType(contentUri, "text/xml");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                } else {
                                    Uri uri = Uri.fromFile(file);
                                    intent.setDataAndType(uri, "text/xml");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                }

                                Intent intentOut = Intent.createChooser(intent, "Open File");
                                try {
                                    context.startActivity(intentOut);
                                } catch (ActivityNotFoundException ignored) {

                                }
                            }
                        });
                    }
                }
            });
        });

        // Same flow again, with the game writing a PDF into the stream and the viewer intent typed
        // "application/pdf".
        pdf.setOnClickListener((v) -> {
            dismiss();
            ((MainActivity) mContext).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new MainActivity.OnRequestPermissionsResultListener() {
                @SuppressLint("SimpleDateFormat")
                @Override
                public void onRequestPermissionsResult(boolean isGranted) {
                    if(isGranted) {
                        new ProgressWorkDialog().show((Activity) mContext, new ProgressWorkDialog.BackgroundWorkExecutable() {
                            @Override
                            public void execute(Action<Float> progress) {
                                String folder = ContextCompat.getExternalFilesDirs(mContext, null)[0].getPath();
                                String fileName = folder + File.separator + mGame.getTitle().replace(':', '.') + new SimpleDateFormat("_dd_MM_yyyy_HH_mm_ss").format(new Date()) + ".pdf";
                                try (OutputStream os = new FileOutputStream(fileName)) {
                                    mGame.pdfPrintToFile(mContext, os, progress);
                                    os.flush();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                File file = new File(fileName);

                                Intent intent = new Intent(Intent.ACTION_VIEW);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    Uri contentUri = FileProvider.getUriForFile(
                                            context,
                                            context.getApplicationContext()
                                                    .getPackageName() + ".provider", file);
                                    intent.setDataAndType(contentUri, "application/pdf");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                } else {
                                    Uri uri = Uri.fromFile(file);
                                    intent.setDataAndType(uri, "application/pdf");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                }

                                Intent intentOut = Intent.createChooser(intent, "Open File");
                                try {
                                    context.startActivity(intentOut);
                                } catch (ActivityNotFoundException ignored) {

                                }
                            }
                        });
                    }
                }
            });
        });

        vkontakte.setOnClickListener((v) -> {
            dismiss();

            // When no VK session exists, this click only starts the VK login with group, wall,
            // documents and photo scopes. The share dialog opens only on a later click, once
            // VK.isLoggedIn() is true.
            if(!VK.isLoggedIn()) {
                ArrayList<VKScope> scopes = new ArrayList<>();
                scopes.add(VKScope.GROUPS);
                scopes.add(VKScope.WALL);
                scopes.add(VKScope.DOCS);
                scopes.add(VKScope.PHOTOS);
                VK.login((Activity) context, scopes);
            } else {
                VkShareDialog dialog = new VkShareDialog();
                dialog.show((Activity) context, mGame);
            }
        });

        facebook.setOnClickListener((v) -> {
            dismiss();

            // A missing or expired access token triggers a login. A successful login opens the
            // share dialog directly through the callback below. The callback is routed through
            // MainActivity's shared callback manager, so the activity must forward its results to
            // it.
            if(AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
                // The permission list is passed empty, so the login asks for publish access with
                // no extra named permissions.
                List<String> permissionNeeds = new ArrayList<>();
                LoginManager.getInstance().registerCallback(MainActivity._callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                Log.d("Facebook", "Success");
                                FacebookShareDialog dialog = new FacebookShareDialog();
                                dialog.show((Activity) context, mGame);
                            }

                            @Override
                            public void onCancel() {
                                Log.d("Facebook", "Canceled");
                            }

                            @Override
                            public void onError(FacebookException error) {
                                Log.d("Facebook", "Error");
                            }
                        });
                // WEB_ONLY makes the login use the web login dialog rather than another login
                // method.
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
                LoginManager.getInstance().logInWithPublishPermissions((Activity) context, permissionNeeds);
            } else {
                FacebookShareDialog dialog = new FacebookShareDialog();
                dialog.show((Activity) context, mGame);
            }
        });

        // Sends a colour A4 job with no margins, named after the app name plus " Document". These
        // attributes are only the defaults offered in the system print dialog.
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                String jobName = context.getString(R.string.app_name) + " Document";
                PrintAttributes attributes = new PrintAttributes.Builder()
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build();
                printManager.print(jobName, new MyPrintDocumentAdapter(mContext, mGame), attributes);
            }
        });

        // Measuring with UNSPECIFIED in both directions gives the content its natural size, with
        // no limit from a parent.
        mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mHeight = mView.getMeasuredHeight();
        mWidth = mView.getMeasuredWidth();
        // create a popup window
        mPopupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The transparent background drawable together with setOutsideTouchable lets a touch
        // outside the popup close it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
    }

    /**
     * Places the popup's top-left at the anchor view's bottom-left corner. Any exception is logged
     * under an empty tag and printed, not thrown.
     */
    public void show(View view) {
        try {
            mPopupWindow.showAsDropDown(view, 0, 0);
        } catch (Exception e) {
            Log.e("", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }

    /**
     * Inner print adapter that keeps its own context and game, fixed when the print button is
     * clicked. Later changes to the static mGame do not affect a running print job.
     */
    class MyPrintDocumentAdapter extends PrintDocumentAdapter {

        Context mContext;
        Game mGame;

        MyPrintDocumentAdapter(Context context, Game game) {
            mContext = context;
            mGame = game;
        }

        /**
         * Page estimate reported to the print framework before writing: the number of players plus
         * three, so 5 players gives 8 pages. The real count comes from onWrite.
         */
        private int pagesCount() {
            return mGame.getPlayers().size() + 3;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
            // A layout request cancelled before it starts is reported as cancelled, and no
            // document info is built.
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            // The print document name is the title plus the same timestamp pattern used for files.
            // Unlike the file exports, colons in the title are kept here.
            PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(mGame.getTitle() + new SimpleDateFormat("_dd_MM_yyyy_HH_mm_ss").format(new Date()) + ".pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pagesCount())
                    .build();


            // Passing true reports that the layout changed, so the framework always asks for a new
            // onWrite after each layout.
            callback.onLayoutFinished(pdi, true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
                return;
            }

            // The stream wraps the descriptor owned by the print framework and is not closed here.
            FileOutputStream os = new FileOutputStream(destination.getFileDescriptor());

            // Renders the whole game report whatever page range was requested. A null progress
            // callback means no progress is reported during printing.
            int pageCount = mGame.pdfPrintToFile(mContext, os, null);

            // A zero or negative page count from the renderer is treated as a failed write.
            if (pageCount <= 0) {
                callback.onWriteFailed("Error");
                return;
            }

            // Reports every page rendered as written. For example, 4 pages gives the range 0 to 3.
            callback.onWriteFinished(new PageRange[]{new PageRange(0, pageCount - 1)});
        }
    }
}
