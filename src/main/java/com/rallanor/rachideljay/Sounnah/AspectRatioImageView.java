package com.rallanor.rachideljay.Sounnah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself from the drawable's intrinsic aspect ratio, optionally capped by a fraction of an
 * enclosing view's size.
 */
public class AspectRatioImageView extends ImageView{

    private final boolean widthAdjust;
    private final boolean heightAdjust;
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        // Both ratios default to 1.0, and with both at 1.0 the target-view cap is skipped.
        TypedArray styleables = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
        // The adjust flags: bit 1 adjusts the width, bit 2 the height
        widthAdjust = (styleables.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        heightAdjust = (styleables.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no target view, so no cap is applied.
        targetViewId = styleables.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
        widthRatio = styleables.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = styleables.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        styleables.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureSpecWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int measureSpecHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int measureSpecWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureSpecHeight = MeasureSpec.getSize(heightMeasureSpec);

        int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();
        // This can be zero or negative when padding exceeds the spec size, for example with an
        // UNSPECIFIED spec of size 0.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

        // Limit the maximum width and maximum height by the target view

        if (targetViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Find the target view.
            View targetView = null;
            // Only ancestor views are searched, nearest first, and the first id match wins. The
            // search ends at the root view, whose parent is the window and not a view.
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                View rootView = (View)parent;
                if (rootView.getId() == targetViewId) {
                    targetView = rootView;
                    break;
                }
            }

            // If a target view was found, adjust the maximum size.
            if (targetView != null) {
                ViewGroup.LayoutParams targetLayoutParams = targetView.getLayoutParams();
                if (targetLayoutParams != null) {
                    // A positive layout-param size is preferred to the measured size, so a
                    // fixed-size target caps this view even before it is measured. Example: width
                    // 400, ratio 0.5 and padding 20 give a cap of 180.
                    double targetWidth = (targetLayoutParams.width > 0 ? targetLayoutParams.width : targetView.getMeasuredWidth()) * widthRatio - paddingHorizontal;
                    double targetHeight = (targetLayoutParams.height > 0 ? targetLayoutParams.height : targetView.getMeasuredHeight()) * heightRatio - paddingVertical;
                    // The cap can only lower the limit. A non-positive target size leaves the
                    // limit unchanged.
                    if (targetWidth > 0.0 && maxWidth > targetWidth) {
                        maxWidth = targetWidth;
                    }
                    if (targetHeight > 0.0 && maxHeight > targetHeight) {
                        maxHeight = targetHeight;
                    }
                }
            }
        }

        // Adjust size
        Drawable imageDrawable = getDrawable();
        if (imageDrawable != null) {
            if (widthAdjust && heightAdjust) {
                // Fit on screen while keeping the aspect ratio
                double imageWidth = imageDrawable.getIntrinsicWidth();
                double imageHeight = imageDrawable.getIntrinsicHeight();
                if (imageWidth > 0.0 && imageHeight > 0.0) {
                    // Calculate the scale factors for width and height
                    double scale = Math.min(Math.abs(maxWidth / imageWidth), Math.abs(maxHeight / imageHeight));

                    // Calculate the new size
                    int newWidth = (int)(imageWidth * scale + 0.5) + paddingHorizontal;
                    int newHeight = (int)(imageHeight * scale + 0.5) + paddingVertical;

                    // Measure the view
                    int measureWidth = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
                    int measureHeight = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
                    super.onMeasure(measureWidth, measureHeight);
                }else {
                    // A drawable without an intrinsic size reports -1 and falls back to normal
                    // measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthAdjust) {
                // Keep the width and derive the height from the aspect ratio
                double imageWidth = imageDrawable.getIntrinsicWidth();
                double imageHeight = imageDrawable.getIntrinsicHeight();
                if (imageWidth > 0.0) {
                    // Calculate the new size
                    int newWidth = (int)(0.5 + maxWidth * imageHeight / imageWidth);

                    // Measure the view
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newWidth + paddingVertical, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightAdjust) {
                // Keep the height and derive the width from the aspect ratio
                double imageWidth = imageDrawable.getIntrinsicWidth();
                double imageHeight = imageDrawable.getIntrinsicHeight();
                if (imageHeight > 0.0) {
                    // Calculate the new size
                    int newHeight = (int)(0.5 + maxHeight * imageWidth / imageHeight);

                    // Measure the view
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newHeight + paddingHorizontal, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

}
