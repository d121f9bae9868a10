package ru.quatanex.commonlib.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import com.pdfjet.A4;
import com.pdfjet.Font;
import com.pdfjet.PDF;
import com.pdfjet.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import ru.quatanex.commonlib.Components.CenteredItemsScrollableLayout;
import ru.quatanex.commonlib.Components.Chart;
import ru.quatanex.commonlib.Components.CustomSelectorPopup;
import ru.quatanex.commonlib.Components.FixedAspectRatioFrameLayout;
import ru.quatanex.commonlib.Components.FixedAspectRatioLinearLayout;
import ru.quatanex.commonlib.Components.SeekBar;
import ru.quatanex.commonlib.Components.TransparentPanelLayout;
import ru.quatanex.commonlib.R;
import ru.quatanex.commonlib.pdfjet.Title;

/**
 * One short example of the commonlib controls the app does not use: each is made through its own
 * constructors and public calls and what it draws is written to target/example/. Run it with
 * {@code mvn -B -ntp test -Dtest=CommonlibExample} (the name keeps it out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonlibExample {
    static final File OUT = new File("target/example");

    @Test
    public void drawTheControls() throws Exception {
        OUT.mkdirs();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The chart draws its grid with labels and its two series of nine points.
        Chart chart = new Chart(activity);
        layout(chart, 480, 320);
        save(chart, "chart");

        // Seven rows, dragged up by two rows and let go: the row under the centre snaps to it.
        CenteredItemsScrollableLayout scrollable = new CenteredItemsScrollableLayout(activity);
        for (int i = 1; i <= 7; i++) {
            scrollable.addView(row(activity, "Пункт " + i, Color.rgb(255, 220 - 25 * i, 120)));
        }
        layout(scrollable, 300, 500);
        drag(scrollable, 300, 300 - 2 * scrollable.getChildAt(0).getHeight());
        save(scrollable, "centered_items");

        // The selector popup of a seek bar from 0 to 50 by 10 opens on 20; one row down chooses 30.
        SeekBar seekBar = new SeekBar(activity);
        seekBar.setMax(50);
        seekBar.setStep(10);
        seekBar.setProgress(20);
        activity.setContentView(seekBar);
        ShadowLooper.idleMainLooper();
        new CustomSelectorPopup(activity, seekBar, true).show(seekBar, 160, 100, Color.rgb(63, 81, 181), 40, Color.BLACK, null, 0);
        ShadowLooper.idleMainLooper();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.popup_id_selector_list);
        list.smoothScrollBy(list.getChildAt(1).getHeight(), 100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("Выбрано значение: " + seekBar.getProgress());
        save(popup.getContentView(), "selector_popup");

        // The aspect-ratio layouts (1:1) measured at width 300: with room below, and with 200 only.
        FixedAspectRatioFrameLayout frame = new FixedAspectRatioFrameLayout(activity);
        frame.addView(row(activity, "300 × 300", Color.rgb(120, 200, 255)));
        measure(frame, 300, 1000);
        save(frame, "aspect_ratio_frame");
        FixedAspectRatioLinearLayout linear = new FixedAspectRatioLinearLayout(activity);
        linear.setBackgroundColor(Color.rgb(160, 230, 160));
        linear.addView(row(activity, "200 × 200", Color.rgb(255, 200, 200)));
        measure(linear, 300, 200);
        save(linear, "aspect_ratio_linear");

        // The transparent panel: nine rows along an arc, faded away from the centre row.
        TransparentPanelLayout panel = new TransparentPanelLayout(activity);
        for (int i = 1; i <= 9; i++) {
            panel.addView(row(activity, "Строка " + i, Color.rgb(100, 140 + 10 * i, 255)));
        }
        layout(panel, 600, 500);
        drag(panel, 250, 100);
        save(panel, "transparent_panel");

        // A numbered title on an A4 page of a PDF: the text moved right of its number.
        try (InputStream stream = activity.getAssets().open("report/DejaVuLGCSans.ttf.stream");
             FileOutputStream out = new FileOutputStream(new File(OUT, "title.pdf"))) {
            PDF pdf = new PDF(out);
            Font font = new Font(pdf, stream, Font.STREAM);
            font.setSize(24);
            new Title(font, "Элементы commonlib", 50, 80).setPrefix("1.").setOffset(30).drawOn(new Page(pdf, A4.PORTRAIT));
            pdf.flush();
        }
    }

    static TextView row(Activity activity, String text, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(24);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(color);
        return view;
    }

    public static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** Measured at the given width with up to maxHeight below, then laid out at what it took. */
    public static void measure(View view, int width, int maxHeight) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /** A finger put down at fromY, moved to toY and lifted. */
    public static void drag(ViewGroup view, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] ys = {fromY, toY, toY};
        for (int i = 0; i < 3; i++) {
            view.onTouchEvent(MotionEvent.obtain(time, time + 100 * i, actions[i], 100, ys[i], 0));
        }
    }

    static void save(View view, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
