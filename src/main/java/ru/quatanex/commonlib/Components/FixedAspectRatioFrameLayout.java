/*
 * A FrameLayout that sizes itself to a width:height ratio taken from the aspectRatioWidth and
 * aspectRatioHeight attributes, each of which defaults to 1. onMeasure first fills the offered
 * width. If that is taller than a bounded height, it fills the height instead and narrows the
 * width. Children are then measured against this exact size.
 */
package ru.quatanex.commonlib.Components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ru.quatanex.commonlib.R;

public class FixedAspectRatioFrameLayout extends FrameLayout {
    private int mAspectRatioWidth;
    private int mAspectRatioHeight;

    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
        init(null, 0);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioFrameLayout, defStyle, 0);
        // Both ratio terms are ints and are used in integer arithmetic, so derived sizes truncate.
        mAspectRatioWidth = a.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioWidth, 1);
        mAspectRatioHeight = a.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioHeight, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width's size is read, not its mode. An unspecified height sets no limit.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int resultWidth = maxWidth;
        // With a 16:9 ratio and a width of 1080, the height is 1080 * 9 / 16 = 607.
        int resultHeight = maxWidth * mAspectRatioHeight / mAspectRatioWidth;

        // Continuing the example with a bounded height of 500: the height becomes 500 and the
        // width becomes 500 * 16 / 9 = 888.
        if (resultHeight > maxHeight && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            resultHeight = maxHeight;
            resultWidth = maxHeight * mAspectRatioWidth / mAspectRatioHeight;
        }

        // Both specs are EXACTLY, so the FrameLayout takes exactly this size and lays out its
        // children within it.
        super.onMeasure(MeasureSpec.makeMeasureSpec(resultWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(resultHeight, MeasureSpec.EXACTLY));
    }
}
