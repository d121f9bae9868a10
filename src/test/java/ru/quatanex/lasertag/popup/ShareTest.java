/*
 * Drives the share popup of the game statistics page under Robolectric with native graphics, with
 * PDF processing and printing shadowed. openGamePage signs out of VK and Facebook, stores a
 * two-player game and shows StatisticsGameFragment for it; each test then opens the popup through
 * share and picks an item. login answers the sign-in activity that a share item starts, and until
 * polls a condition while running the looper. The tests check what the share produced: files
 * behind chooser intents, PDF page counts, and the wall posts, uploads, Facebook shares and
 * printed files recorded during the run.
 */
package ru.quatanex.lasertag.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ru.quatanex.lasertag.AppHost;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.data.DB;
import ru.quatanex.lasertag.data.Game;
import ru.quatanex.lasertag.data.Player;
import ru.quatanex.lasertag.data.TagerParameters;
import ru.quatanex.lasertag.pages.StatisticsGameFragment;
import ru.quatanex.stubs.ShadowPdfProcessor;
import ru.quatanex.stubs.ShadowPrintManager;

/**
 * The game page's share popup: report files, printing, VK and Facebook through their stand-ins.
 * The game has two players, so its PDF report has 5 pages (players + 3).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfProcessor.class, ShadowPrintManager.class})
public class ShareTest extends AppHost {

    @Before
    public void openGamePage() throws Exception {
        // Sign-in state is static in both SDKs, so every test starts signed out;
        // refusedLoginsLeaveThingsAsTheyWere depends on this.
        VK.logout();
        LoginManager.getInstance().logOut();
        DB db = activity.getHelper();
        Game game = new Game(db.getGameDao());
        game.setTitle("Финал: красные против синих");
        game.setCreateDate(new Date());
        db.getGameDao().create(game);
        player(db, game, "Анна", 1, 0);
        player(db, game, "Борис", 2, 1);
        // Statistics are computed and saved before the page opens, so the page reads finished
        // values.
        game.updateStatisticsFields(db, activity);
        db.getGameDao().update(game);
        activity.getFragmentManager().beginTransaction()
                .replace(R.id.pageHolder, StatisticsGameFragment.getInstance(game.getId())).commit();
        // The fragment commit is asynchronous; idle runs it so the share button exists before any
        // test clicks it.
        idle();
    }

    private static void player(DB db, Game game, String name, int id, int team) throws Exception {
        Player player = new Player(db.getPlayerDao());
        player.setGame(game);
        TagerParameters preset = player.getPreset();
        preset.setPresetType(TagerParameters.PresetType.Statistics);
        preset.getParameter(TagerParameters.ParameterTypes.ID).setValue(id);
        preset.getParameter(TagerParameters.ParameterTypes.TeamColor).setValue(team);
        db.getTagerParametersDao().createOrUpdate(preset);
        player.setName(name);
        player.setFireCount(10);
        player.setKilled(1);
        player.setMedicine(1);
        player.setAmmo(2);
        // Date(0) gives each player zero game time.
        player.setGameTime(new Date(0));
        game.getPlayers().add(player);
    }

    private void share(int item) {
        click(R.id.page_statistics_game_share);
        // The item is looked up inside the popup the first click opened, not in the page.
        click(popup().findViewById(item));
    }

    /** Shares through item, answering the sign-in activity it starts with result. */
    private void login(int item, int result) {
        share(item);
        // The sign-in screen is the next activity started for result; receiveResult hands it back
        // as if the user returned with result, and idle lets the resulting callbacks run.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(login.intent, result, null);
        idle();
    }

    private static void until(BooleanSupplier condition) {
        // Polls for up to 20 seconds, running the looper between checks. The condition is
        // evaluated at least once, and the final assertTrue fails the test on timeout.
        long end = System.currentTimeMillis() + 20000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            sleep(20);
            idle();
        }
        assertTrue(met);
    }

    private static int pages(ParcelFileDescriptor pdf) throws Exception {
        // PdfRenderer owns the descriptor it is given, so closing the renderer here also closes
        // the descriptor.
        try (PdfRenderer renderer = new PdfRenderer(pdf)) {
            return renderer.getPageCount();
        }
    }

    @Test
    public void reportFilesAndPrinting() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] items = {R.id.popup_share_html, R.id.popup_share_xml, R.id.popup_share_pdf};
        String[] types = {"text/html", "text/xml", "application/pdf"};
        // items and types are parallel arrays; index 2 is the PDF entry.
        for (int i = 0; i < items.length; i++) {
            share(items[i]);
            Intent[] chooser = new Intent[1];
            // The chooser starts only after the report is written, so it is polled for; the
            // one-cell array carries the intent out of the lambda, which can only capture
            // effectively final locals.
            until(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
            // The chooser wraps the real view intent, which carries the MIME type and the report's
            // Uri.
            Intent view = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(types[i], view.getType());
            Uri report = view.getData();
            // The Uri's last path segment must name a real file in the app's external files
            // directory.
            assertTrue(new File(activity.getExternalFilesDir(null), report.getLastPathSegment()).isFile());
            if (i == 2) {
                assertEquals(5, pages(activity.getContentResolver().openFileDescriptor(report, "r")));
            } else {
                // HTML and XML are read as UTF-8, which the Cyrillic names need in order to match.
                try (InputStream in = activity.getContentResolver().openInputStream(report)) {
                    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    assertTrue(text.contains("Анна") && text.contains("Борис"));
                }
            }
        }
        share(R.id.popup_share_print);
        // The most recent entry recorded by the print manager shadow is the file just sent to
        // print; it must have the same 5 pages.
        File printed = ShadowPrintManager.printed.get(ShadowPrintManager.printed.size() - 1);
        assertEquals(5, pages(ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_READ_ONLY)));
    }

    @Test
    public void vkLoginThenWallPostToTheChosenGroup() throws Exception {
        login(R.id.popup_share_vk, Activity.RESULT_OK);
        Dialog dialog = dialog();
        TextView name = dialog.findViewById(R.id.dialog_social_web_share_full_name);
        ListView groups = dialog.findViewById(R.id.dialog_social_web_share_groups_list);
        // Two groups between the list's two spacer rows.
        until(() -> name.getText().toString().equals("Андрей Ветров") && groups.getAdapter().getCount() == 5);
        until(() -> dialog.findViewById(R.id.dialog_social_web_share_groups).getVisibility() == View.VISIBLE);
        // Row 2 is chosen; the post checked below goes to the group that row stands for.
        groups.performItemClick(groups.getAdapter().getView(2, null, groups), 2, 0);
        dialog.findViewById(R.id.dialog_social_web_share_groups_next).performClick();
        ((TextView) dialog.findViewById(R.id.dialog_social_web_share_message_text)).setText("Итоги финала");
        dialog.findViewById(R.id.dialog_social_web_share_message_next).performClick();
        // The OK view appears only when publishing has finished, so the recorded post is read
        // after it shows.
        until(() -> dialog.findViewById(R.id.dialog_social_web_share_ok).getVisibility() == View.VISIBLE);

        VKApiManager server = VK.getApiManager();
        Map<String, Object> post = server.wallPosts.get(server.wallPosts.size() - 1);
        // A negative owner_id targets a community wall in the VK API, and from_group 1 posts in
        // the community's name.
        assertEquals(-170301L, post.get("owner_id"));
        assertEquals(1, post.get("from_group"));
        assertEquals("Итоги финала", post.get("message"));
        // Attachments come as a comma-separated list: the screenshot photo first, then the report
        // document.
        String[] attachments = post.get("attachments").toString().split(",");
        VKApiManager.Upload screenshot = server.attachments.get(attachments[0]);
        VKApiManager.Upload report = server.attachments.get(attachments[1]);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the screenshot was uploaded as JPEG.
        assertTrue(attachments[0].startsWith("photo") && (screenshot.data[0] & 0xff) == 0xff && (screenshot.data[1] & 0xff) == 0xd8);
        assertTrue(attachments[1].startsWith("doc") && report.name.startsWith("Statistics_")
                && new String(report.data, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-"));

        dialog.findViewById(R.id.dialog_social_web_share_exit).performClick();
        // Leaving the dialog must sign out of VK.
        assertFalse(VK.isLoggedIn());
    }

    @Test
    public void vkStepKeptInTheBackgroundAndARefusedPostShown() {
        login(R.id.popup_share_vk, Activity.RESULT_OK);
        Dialog dialog = dialog();
        View progress = dialog.findViewById(R.id.dialog_social_web_share_progress);
        View groupsStep = dialog.findViewById(R.id.dialog_social_web_share_groups);
        ListView groups = dialog.findViewById(R.id.dialog_social_web_share_groups_list);
        until(() -> groupsStep.getVisibility() == View.VISIBLE && groups.getAdapter().getCount() == 5);
        // The activity goes to the background and returns; the groups step must still be showing,
        // with no progress view over it.
        backgroundAndBack();
        assertEquals(View.VISIBLE, groupsStep.getVisibility());
        assertFalse(progress.isShown());

        groups.performItemClick(groups.getAdapter().getView(2, null, groups), 2, 0);
        dialog.findViewById(R.id.dialog_social_web_share_groups_next).performClick();
        idle();
        // The session ends on the server before the post: VK refuses it.
        int posts = VK.getApiManager().wallPosts.size();
        VK.logout();
        dialog.findViewById(R.id.dialog_social_web_share_message_next).performClick();
        TextView message = dialog.findViewById(R.id.dialog_social_web_share_progress_message);
        // The refusal must reach the user as the publish-error text in the progress message.
        until(() -> message.getText().toString().equals(activity.getString(R.string.vk_share_dialog_publish_error)));
        assertEquals(posts, VK.getApiManager().wallPosts.size());
    }

    @Test
    public void vkDialogRebuiltWithoutItsGameCloses() {
        login(R.id.popup_share_vk, Activity.RESULT_OK);
        View groupsStep = dialog().findViewById(R.id.dialog_social_web_share_groups);
        until(() -> groupsStep.getVisibility() == View.VISIBLE);
        // After the activity is rebuilt, the share dialog must no longer be showing.
        recreate();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void facebookLoginThenSharesTheReportPicture() {
        login(R.id.popup_share_fb, Activity.RESULT_OK);
        Dialog dialog = dialog();
        TextView name = dialog.findViewById(R.id.dialog_social_web_share_full_name);
        ListView groups = dialog.findViewById(R.id.dialog_social_web_share_groups_list);
        until(() -> name.getText().toString().equals("Ольга Литвинова") && groups.getAdapter().getCount() == 5);
        until(() -> dialog.findViewById(R.id.dialog_social_web_share_ok).getVisibility() == View.VISIBLE);

        // Report pages 1-3 (A4 landscape, 842 x 595 points): two stacked at half size beside one.
        Bitmap picture = ShareDialog.shares.get(ShareDialog.shares.size() - 1).getPhotos().get(0).getBitmap();
        // The full page is 842 points wide and the half-size column adds 421, giving 1263; two
        // half-height pages stack to 595.
        assertEquals(1263, picture.getWidth());
        assertEquals(595, picture.getHeight());
    }

    @Test
    public void refusedLoginsLeaveThingsAsTheyWere() {
        // Counts are taken first because the recorded posts and shares accumulate across tests.
        int posts = VK.getApiManager().wallPosts.size();
        int shares = ShareDialog.shares.size();
        login(R.id.popup_share_vk, Activity.RESULT_CANCELED);
        login(R.id.popup_share_fb, Activity.RESULT_CANCELED);
        assertFalse(VK.isLoggedIn());
        assertNull(AccessToken.getCurrentAccessToken());
        // With both sign-ins refused, no share dialog may open.
        assertNull(dialog());
        assertEquals(posts, VK.getApiManager().wallPosts.size());
        assertEquals(shares, ShareDialog.shares.size());
    }
}
