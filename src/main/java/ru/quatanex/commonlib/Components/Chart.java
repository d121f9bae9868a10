/*
 * Draws a line chart: labeled horizontal grid lines spaced evenly from bottom to top, and over
 * them a polyline with round dots for each data series, whose points are x and y fractions from 0
 * to 1 of the plot area. init reads the style attributes, builds the paints and then calls
 * invalidateTextPaintAndMeasurements, which caches the widest label and the baseline shift that
 * centers a label on its line. onDraw uses those cached values to reserve a label column before
 * scaling the series into the space left. The built-in series are two sets of nine evenly spaced x
 * values with y values drawn at random when the view is created.
 */
package ru.quatanex.commonlib.Components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import ru.quatanex.commonlib.R;

public class Chart extends View {
    private int mHorizontalGridLineColor = Color.BLACK;
    private float mHorizontalGridLineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    private TextPaint mTextPaint;
    private float mTextWidth;
    private float mTextOffsetToCenterVetrical;
    private int mTextColor = Color.BLACK;
    private float mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
    private Paint mHorizontalLinePaint;
    private float mPaddingInnerLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
    private float mPaddingInnerRight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
    private float mDotRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
    private float mLineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

    /**
     * x 0 maps to the left edge of the plot area and 1 to its right edge; y 0 maps to the bottom
     * grid line and 1 to the top one.
     */
    private LineDescription[] mLineDescriptions = new LineDescription[]{
            new LineDescription(Color.RED,
                    new float[]{0, 0.125f, 0.25f, 0.375f, 0.5f, 0.625f, 0.75f, 0.875f, 1},
                    new float[]{(float)Math.random(), (float)Math.random(), (float)Math.random(), (float)Math.random(),
                            (float)Math.random(), (float)Math.random(), (float)Math.random(), (float)Math.random(),
                            (float)Math.random()}),
            new LineDescription(Color.GREEN,
                    new float[]{0, 0.125f, 0.25f, 0.375f, 0.5f, 0.625f, 0.75f, 0.875f, 1},
                    new float[]{(float)Math.random(), (float)Math.random(), (float)Math.random(), (float)Math.random(),
                            (float)Math.random(), (float)Math.random(), (float)Math.random(), (float)Math.random(),
                            (float)Math.random()})
    };
    /**
     * Labels run from bottom to top, and their count sets how many grid lines are drawn.
     */
    private String[] mHorizontalLineNames = new String[] {"0%", "25%", "50%", "75%", "100%"};
    private float mDefaultPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

    public Chart(Context context) {
        super(context);
        init(null, 0);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.Chart, defStyle, 0);

        mHorizontalGridLineColor = a.getColor(R.styleable.Chart_horizontalGridLineColor, mHorizontalGridLineColor);
        mHorizontalGridLineWidth = a.getDimension(R.styleable.Chart_horizontalGridLineWidth, mHorizontalGridLineWidth);
        mTextColor = a.getColor(R.styleable.Chart_textColor, mTextColor);
        mTextSize = a.getDimension(R.styleable.Chart_textSize, mTextSize);
        mPaddingInnerLeft = a.getDimension(R.styleable.Chart_paddingInnerLeft, mPaddingInnerLeft);
        mPaddingInnerRight = a.getDimension(R.styleable.Chart_paddingInnerRight, mPaddingInnerRight);
        mDotRadius = a.getDimension(R.styleable.Chart_dotRadius, mDotRadius);
        mLineWidth = a.getDimension(R.styleable.Chart_lineWidth, mLineWidth);

        a.recycle();

        // Paints are built only after the attributes are read, since their colors and widths come
        // from them; right alignment makes every label end at the same x.
        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);

        mHorizontalLinePaint = new Paint();
        mHorizontalLinePaint.setAntiAlias(true);
        mHorizontalLinePaint.setStyle(Paint.Style.STROKE);
        mHorizontalLinePaint.setStrokeWidth(mHorizontalGridLineWidth);
        mHorizontalLinePaint.setColor(mHorizontalGridLineColor);

        // Update TextPaint and text measurements from attributes
        invalidateTextPaintAndMeasurements();
    }

    /**
     * Must run after mTextPaint exists and again whenever text size, color or labels change,
     * because onDraw only reads the cached results.
     */
    private void invalidateTextPaintAndMeasurements() {
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(mTextColor);
        mTextOffsetToCenterVetrical = 0;
        mTextWidth = 0;
        for (String line : mHorizontalLineNames) {
            if (line != null) {
                float strLen = mTextPaint.measureText(line);
                // ascent is negative, so this is half the text height minus the descent; adding it
                // to a line's y centers the glyph box on that line. Example: ascent -14 and
                // descent 4 give 9 - 4 = 5, so the text spans from 9 above to 9 below the line.
                float delta = (mTextPaint.descent() - mTextPaint.ascent()) / 2 - mTextPaint.descent();
                if (strLen > mTextWidth) {
                    mTextWidth = strLen;
                }
                if (delta > mTextOffsetToCenterVetrical) {
                    mTextOffsetToCenterVetrical = delta;
                }
            }

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // mDefaultPadding is added inside the view's own padding on all four sides; right and
        // bottom here are insets, not coordinates.
        float left = getPaddingLeft() + mDefaultPadding;
        float top = getPaddingTop() + mDefaultPadding;
        float right = getPaddingRight() + mDefaultPadding;
        float bottom = getPaddingBottom() + mDefaultPadding;

        float gridWidth = getWidth() - left - right;
        float gridHeight = getHeight() - top - bottom;

        // The first line is at the bottom of the grid; with five labels the lines are gridHeight /
        // 4 apart.
        float gridHorizontalLineSpace = gridHeight / (mHorizontalLineNames.length - 1);

        for (int i = 0; i < mHorizontalLineNames.length; i++) {
            String name = mHorizontalLineNames[i];
            // Labels are right-aligned at left + mTextWidth, and each grid line starts one default
            // padding past that column.
            canvas.drawText(name, left + mTextWidth, top + gridHeight - i * gridHorizontalLineSpace + mTextOffsetToCenterVetrical, mTextPaint);
            canvas.drawLine(left + mTextWidth + mDefaultPadding, top + gridHeight - i * gridHorizontalLineSpace,
                    left + gridWidth, top + gridHeight - i * gridHorizontalLineSpace, mHorizontalLinePaint);
        }

        // The plot area is narrowed past the label column and the inner paddings, while top and
        // gridHeight stay unchanged so y values line up with the grid lines.
        left += (mTextWidth + mDefaultPadding + mPaddingInnerLeft);
        right += mPaddingInnerRight;
        gridWidth = getWidth() - left - right;

        for (LineDescription line : mLineDescriptions) {
            // Stroke width is set on every draw, so a changed mLineWidth reaches all series on the
            // next frame.
            line.paintLine.setStrokeWidth(mLineWidth);
            for (int i = 0; i < line.xValues.length; i++) {
                // y is flipped because canvas y grows downward. Example: top 20, gridHeight 200
                // and y 0.25 give 20 + 0.75 * 200 = 170. Each point after the first is joined to
                // the one before it; yValues must be at least as long as xValues.
                canvas.drawCircle(left + line.xValues[i] * gridWidth, top + (1-line.yValues[i])*gridHeight,
                        mDotRadius, line.paint);

                if (i != 0) {
                    canvas.drawLine(left + line.xValues[i-1]*gridWidth, top + (1-line.yValues[i-1])*gridHeight,
                            left + line.xValues[i]*gridWidth, top + (1-line.yValues[i])*gridHeight, line.paintLine);
                }
            }
        }
    }

    /**
     * Inner class bound to a Chart instance. Its paints take the color at construction, so
     * changing color afterwards does not recolor the series; paint fills the dots and paintLine
     * strokes the segments.
     */
    public class LineDescription {
        public int color;
        public float[] xValues;
        public float[] yValues;

        protected Paint paint;
        protected Paint paintLine;

        public LineDescription(int color, float[] xValues, float[] yValues) {
            this.color = color;
            this.xValues = xValues;
            this.yValues = yValues;

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);

            paintLine = new Paint();
            paintLine.setAntiAlias(true);
            paintLine.setStyle(Paint.Style.STROKE);
            paintLine.setColor(color);
        }
    }
}
