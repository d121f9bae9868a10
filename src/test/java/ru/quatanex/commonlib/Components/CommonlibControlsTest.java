/*
 * Robolectric tests of the commonlib controls. Each builds a control on a set-up Activity and
 * sizes it with the layout, measure and drag helpers from CommonlibExample. It then checks
 * positions, alpha, measured sizes, chosen values, or paint colours caught by a Canvas subclass
 * that records only the draw calls it overrides. Expected pixel values are written in dp and
 * converted with the activity's density.
 */
package ru.quatanex.commonlib.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quatanex.commonlib.example.CommonlibExample.drag;
import static ru.quatanex.commonlib.example.CommonlibExample.layout;
import static ru.quatanex.commonlib.example.CommonlibExample.measure;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.PDF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.quatanex.commonlib.R;
import ru.quatanex.commonlib.pdfjet.Title;
import ru.quatanex.commonlib.system.FontHelper;

@RunWith(RobolectricTestRunner.class)
public class CommonlibControlsTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own activity.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final float dp = activity.getResources().getDisplayMetrics().density;

    @Test
    public void chartScalesItsPointsIntoThePlotArea() {
        Chart chart = new Chart(activity);
        layout(chart, 400, 300);
        List<float[]> lines = new ArrayList<>();
        List<float[]> dots = new ArrayList<>();
        // The recording canvas keeps line endpoints and circle centres in drawing order and draws
        // nothing.
        chart.draw(new Canvas() {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                lines.add(new float[] {x0, y0, x1, y1});
            }

            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                dots.add(new float[] {x, y});
            }
        });
        // Five grid lines from 0% at the bottom to 100% at the top, 10dp inside the edges.
        float bottom = 300 - 10 * dp;
        for (int i = 0; i < 5; i++) {
            // Line i is at bottom − i·(bottom − 10dp)/4. With dp 1, bottom is 290 and the lines
            // fall at 290, 220, 150, 80 and 10.
            assertEquals(bottom - i * (bottom - 10 * dp) / 4, lines.get(i)[1], 0.01);
        }
        // Two series of nine points: x 0..1 spans the plot, y 0..1 lies between 0% and 100%.
        assertEquals(18, dots.size());
        float left = lines.get(0)[0] + 20 * dp;
        float right = 400 - 10 * dp - 10 * dp;
        for (int i = 0; i < 18; i++) {
            // i % 9 is the point's index within its series, so both series share x positions, with
            // point 0 at the left and point 8 at the right.
            assertEquals(left + (i % 9) / 8f * (right - left), dots.get(i)[0], 0.01);
            float y = dots.get(i)[1];
            assertTrue(y >= 10 * dp && y <= bottom);
        }
        // Each segment joins a point to the next one.
        float[] segment = lines.get(5);
        assertEquals(dots.get(0)[0], segment[0], 0.01);
        assertEquals(dots.get(1)[1], segment[3], 0.01);
    }

    @Test
    public void centeredLayoutSnapsTheMiddleRowAndFadesTheOthers() {
        CenteredItemsScrollableLayout layout = new CenteredItemsScrollableLayout(activity);
        for (int i = 0; i < 5; i++) {
            layout.addView(new View(activity));
        }
        // Five rows of 100dp fill the height, so child 2 is under the centre.
        int row = (int) (100 * dp);
        layout(layout, 300, 5 * row);
        assertEquals(1, layout.getChildAt(2).getAlpha(), 0);
        assertEquals(0.2f, layout.getChildAt(1).getAlpha(), 0);

        // Mid-drag the alpha falls linearly from 1 at the centre to 0.2 at the edges.
        layout.startScrolling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 300, 0));
        layout.doScrolling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 300 - 1.2f * row, 0));
        // Child 3 starts one row below the centre and moves up 1.2 rows, ending 0.2 rows above it.
        // The fade spans 2.5 rows, so alpha is 0.2 + 0.8·(2.5 − 0.2)/2.5.
        assertEquals(0.2f + 0.8f * 2.3f / 2.5f, layout.getChildAt(3).getAlpha(), 0.01);
        // On release, 1.2 rows rounds to 1, so child 3 becomes the centre row.
        layout.stopScrolling();
        assertEquals(-row, layout.getChildAt(0).getTranslationY(), 0);
        assertEquals(1, layout.getChildAt(3).getAlpha(), 0);
        assertEquals(0.2f, layout.getChildAt(2).getAlpha(), 0);

        // Dragged far down, the first row stops at the centre.
        drag(layout, 0, 10 * row);
        // The drag of ten rows is limited to two, which brings child 0 from the top to the centre.
        assertEquals(2 * row, layout.getChildAt(0).getTranslationY(), 0);
        assertEquals(1, layout.getChildAt(0).getAlpha(), 0);
    }

    @Test
    public void selectorPopupCentresTheValueAndSetsTheChosenOne() {
        SeekBar seekBar = new SeekBar(activity);
        seekBar.setMax(50);
        seekBar.setStep(10);
        seekBar.setProgress(20);
        activity.setContentView(seekBar);
        new CustomSelectorPopup(activity, seekBar, true).show(seekBar, 160, 100, Color.BLUE, 40, Color.BLACK, null, 0);
        // Idling runs the posted tasks so the popup's list is laid out before it is read.
        ShadowLooper.idleMainLooper();

        ListView list = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_id_selector_list);
        // 0..50 by 10 and a spacer at each end; the current value sits on the centre line.
        assertEquals(8, list.getAdapter().getCount());
        // Value 20 is at adapter position 3, after the spacer, 0 and 10. Subtracting the first
        // visible position gives its child index.
        View current = list.getChildAt(3 - list.getFirstVisiblePosition());
        assertEquals("20.0", ((TextView) current).getText().toString());
        assertEquals(list.getHeight() / 2, current.getTop() + current.getHeight() / 2, 1);

        // Scrolled by one row, the list stops on 30 and the seek bar takes it.
        list.smoothScrollBy(current.getHeight(), 100);
        // Idling for a second lets the smooth scroll and the snap that follows finish before the
        // progress is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(30, seekBar.getProgress(), 0);
    }

    @Test
    public void seekBarTakesItsRangeFromTheLayoutAndCentresBubblesOnTheLine() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.minValue, "1").addAttribute(R.attr.maxValue, "5").build();
        SeekBar seekBar = new SeekBar(activity, attrs);
        seekBar.setPadding(0, 40, 0, 0);
        layout(seekBar, 600, 200);
        // Range 1..5: 3 lies in the middle of the line.
        assertEquals((seekBar.getSeekBarLineStartX() + seekBar.getSeekBarLineStopX()) / 2, seekBar.getProgressXByValue(3), 0.01);
        // The bubble is centred in the padded area, as the line is.
        assertEquals((200 + 40) / 2, seekBar.getBubbleLeftStartY() + seekBar.getBubbleLeftHeight() / 2, 1);
    }

    @Test
    public void switchDrawsTheOnTextInItsOwnColour() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.onTextColor, "#00FF00").build();
        Switch view = new Switch(activity, attrs);
        layout(view, 200, 80);
        view.setChecked(true);
        List<Integer> colours = new ArrayList<>();
        view.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                colours.add(paint.getColor());
            }
        });
        // Exactly one drawText call is expected, so when checked the switch draws only the on
        // text, in #00FF00, which is Color.GREEN.
        assertEquals(List.of(Color.GREEN), colours);
    }

    @Test
    public void fontHelperSetsTheFontOnTextViewSubclasses() {
        LinearLayout root = new LinearLayout(activity);
        Button button = new Button(activity);
        root.addView(button);
        Typeface before = button.getTypeface();
        FontHelper.applyFont(activity, root, "fonts/roboto_bold.ttf");
        // The typeface is set by walking from root, because the button is reached only as a child.
        assertNotEquals(before, button.getTypeface());
    }

    @Test
    public void pullToRefreshListPassesScrollsToTheCallersListener() {
        PullToRefreshListView list = new PullToRefreshListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
        // The array lets the anonymous listener write the count, and -1 stays only if onScroll is
        // never called.
        int[] total = {-1};
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int totalCount) {
                total[0] = totalCount;
            }
        });
        layout(list, 300, 1000);
        // The header and three rows.
        assertEquals(4, total[0]);
    }

    @Test
    public void aspectRatioLayoutsTakeTheLargestSquareThatFits() {
        View[] layouts = {new FixedAspectRatioFrameLayout(activity), new FixedAspectRatioLinearLayout(activity)};
        for (View layout : layouts) {
            measure(layout, 300, 1000);
            // Width 300 with up to 1000 below gives a 300 square. With only 200 below, the width
            // shrinks to fit a 200 square.
            assertEquals(300, layout.getMeasuredHeight());
            measure(layout, 300, 200);
            assertEquals(200, layout.getMeasuredWidth());
            assertEquals(200, layout.getMeasuredHeight());
            // In a scrolling parent the height is unbounded: the width decides.
            layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            assertEquals(300, layout.getMeasuredHeight());
        }
    }

    @Test
    public void transparentPanelSpacesRowsAlongAnArc() {
        TransparentPanelLayout panel = new TransparentPanelLayout(activity);
        for (int i = 0; i < 7; i++) {
            panel.addView(new View(activity));
        }
        layout(panel, 1000, 500);
        // Five visible rows of 100, narrowed by half the height to 750, the centre row in front.
        View first = panel.getChildAt(0);
        assertEquals(100, panel.getChildAt(1).getTop());
        assertEquals(750, first.getWidth());
        assertEquals(0, panel.getChildAt(2).getTranslationX(), 0.01);
        assertEquals(1, panel.getChildAt(2).getAlpha(), 0.01);
        // Row 0's centre is 200 above: it moves right by 250 - sqrt(250² - 200²) and fades.
        assertEquals(100, first.getTranslationX(), 0.01);
        assertEquals(0.2f + 0.8f * 50 / 250, first.getAlpha(), 0.01);

        // Released past half a row, the rows snap to the next one.
        drag(panel, 300, 140);
        assertEquals(-200, first.getTranslationY(), 0);
        assertEquals(1, panel.getChildAt(4).getAlpha(), 0.01);
    }

    @Test
    public void titleOffsetsAddUpAndTheNumberStays() throws Exception {
        Font font = new Font(new PDF(new ByteArrayOutputStream()), CoreFont.HELVETICA);
        Title title = new Title(font, "Итоги", 50, 80).setPrefix("1.").setOffset(20).setOffset(10);
        // The offsets add up to 20 + 10 = 30, so the text moves from 50 to 80. y and the prefix
        // position stay as given.
        assertEquals(80, title.text.x, 0);
        assertEquals(80, title.text.y, 0);
        assertEquals(50, title.prefix.x, 0);
    }
}
