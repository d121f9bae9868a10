/*
 * A LinearLayout that sizes itself to a width:height ratio read from XML, with the same measuring
 * as the frame version. It reads the FixedAspectRatioFrameLayout styleable, so it uses the same
 * attribute names, and each term defaults to 1. The width always comes from the offered width's
 * size. It is narrowed only when the derived height would exceed a bounded height.
 */
package ru.quatanex.commonlib.Components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ru.quatanex.commonlib.R;

public class FixedAspectRatioLinearLayout extends LinearLayout {
    private int mAspectRatioWidth;
    private int mAspectRatioHeight;

    public FixedAspectRatioLinearLayout(Context context) {
        super(context);
        init(null, 0);
    }

    public FixedAspectRatioLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FixedAspectRatioLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioFrameLayout, defStyle, 0);
        mAspectRatioWidth = a.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioWidth, 1);
        mAspectRatioHeight = a.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioHeight, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width's mode is not checked; its size is used as is.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int resultWidth = maxWidth;
        // With a 4:3 ratio and a width of 800, the height is 800 * 3 / 4 = 600.
        int resultHeight = maxWidth * mAspectRatioHeight / mAspectRatioWidth;

        // An UNSPECIFIED height, as inside a vertical scroll container, keeps the height derived
        // from the width.
        if (resultHeight > maxHeight && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            resultHeight = maxHeight;
            resultWidth = maxHeight * mAspectRatioWidth / mAspectRatioHeight;
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(resultWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(resultHeight, MeasureSpec.EXACTLY));
    }
}
