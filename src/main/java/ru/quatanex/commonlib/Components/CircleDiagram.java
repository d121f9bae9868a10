package ru.quatanex.commonlib.Components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import ru.quatanex.commonlib.R;

/**
 * A ring of arcs, one per ArcDescription, each taking its share of the full circle in proportion
 * to its value, with a text in the centre. The first arc starts at the top and they follow
 * clockwise; arcPadding (degrees) is left empty between neighbouring arcs.
 */
public class CircleDiagram extends View {

    public static class ArcDescription {
        public int color;
        public float value;

        public ArcDescription(int color, float value) {
            this.color = color;
            this.value = value;
        }
    }

    private ArcDescription[] mArcDescriptions = new ArcDescription[0];
    private float mArcPadding = 2;
    private float mArcThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
    private float mFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, getResources().getDisplayMetrics());
    private String mText = "";
    private int mTextColor = Color.BLACK;
    private String mTextFont = null;

    private Paint mArcPaint;
    private TextPaint mTextPaint;
    private final RectF mArcRect = new RectF();

    public CircleDiagram(Context context) {
        super(context);
        init(null, 0);
    }

    public CircleDiagram(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CircleDiagram(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.CircleDiagram, defStyle, 0);

        mArcPadding = a.getFloat(R.styleable.CircleDiagram_arcPadding, mArcPadding);
        mArcThickness = a.getDimension(R.styleable.CircleDiagram_arcThickness, mArcThickness);
        mFontSize = a.getDimension(R.styleable.CircleDiagram_fontSize, mFontSize);
        String text = a.getString(R.styleable.CircleDiagram_text);
        if (text != null)
            mText = text;
        mTextColor = a.getColor(R.styleable.CircleDiagram_textColor, mTextColor);
        mTextFont = a.getString(R.styleable.CircleDiagram_textFont);

        a.recycle();

        mArcPaint = new Paint();
        mArcPaint.setAntiAlias(true);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(mArcThickness);

        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(mFontSize);
        mTextPaint.setColor(mTextColor);

        // Asset fonts are skipped in the layout editor preview.
        if (mTextFont != null && !isInEditMode()) {
            mTextPaint.setTypeface(Typeface.createFromAsset(getResources().getAssets(), mTextFont));
        }
    }

    public void setArcDescriptions(ArcDescription[] arcDescriptions) {
        mArcDescriptions = arcDescriptions == null ? new ArcDescription[0] : arcDescriptions;
        invalidate();
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        invalidate();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        mTextPaint.setColor(color);
        invalidate();
    }

    /**
     * Sweep of each arc in degrees: its value's share of the total, less the padding that follows
     * it. A single arc closes the ring without padding; a zero total gives no arcs.
     */
    float[] getSweepAngles() {
        float total = 0;
        for (ArcDescription arc : mArcDescriptions)
            total += arc.value;

        float[] sweeps = new float[mArcDescriptions.length];
        if (total <= 0)
            return sweeps;

        float padding = mArcDescriptions.length > 1 ? mArcPadding : 0;
        for (int i = 0; i < mArcDescriptions.length; i++)
            sweeps[i] = Math.max(0, 360f * mArcDescriptions[i].value / total - padding);
        return sweeps;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float centerX = getPaddingLeft() + width / 2;
        float centerY = getPaddingTop() + height / 2;
        // The stroke is centred on the arc, so the radius keeps half of it inside the view.
        float radius = (Math.min(width, height) - mArcThickness) / 2;
        mArcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        float[] sweeps = getSweepAngles();
        float padding = mArcDescriptions.length > 1 ? mArcPadding : 0;
        float start = -90;
        for (int i = 0; i < mArcDescriptions.length; i++) {
            mArcPaint.setColor(mArcDescriptions[i].color);
            canvas.drawArc(mArcRect, start, sweeps[i], false, mArcPaint);
            start += sweeps[i] + padding;
        }

        // The baseline is lowered by half the glyph height so the text is centred vertically.
        float textY = centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, centerX, textY, mTextPaint);
    }
}
