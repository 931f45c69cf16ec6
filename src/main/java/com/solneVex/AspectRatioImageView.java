package com.solneVex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * contains an image
 */
public class AspectRatioImageView extends ImageView {

    /** If this is true, the height of the view will be automatically adjusted upon measure */
    private final boolean heightFollowsWidth;

    /** If this is true, the width of the view will be automatically adjusted upon measure */
    private final boolean widthFollowsHeight;

    /** Id of an ancestor view whose scaled size limits the size of this view, or -1 */
    private final int parentViewId;

    /** Share of the ancestor view's width that this view may use */
    private final double widthRatio;

    /** Share of the ancestor view's height that this view may use */
    private final double heightRatio;

    /**
     * Constructor used when inflating from xml
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor with a default style
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a =
            context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int fittingMode = a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0);
        heightFollowsWidth = ((fittingMode & 1) == 1);
        widthFollowsHeight = ((fittingMode & 2) == 2);
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = (double) a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = (double) a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ImageView#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified spec (as in a scroll container) offers no size, so it does not bound the
        // image when both flags are set.
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int pl = getPaddingLeft();
        int pr = getPaddingRight();
        int pt = getPaddingTop();
        int pb = getPaddingBottom();
        int horizontalPadding = pl + pr;
        int verticalPadding = pt + pb;
        // Space left for the drawable itself once padding is removed; may be negative when padding
        // exceeds the offered size.
        double maxW = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxH = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        View parent = null;
        // The ancestor search only runs when a ratio differs from 1, so an id with both ratios at
        // 1 has no effect.
        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            parent = (View) this.getParent();
            // Walks up the parent chain until the view with parentViewId is found; stops at the
            // first match or at the root.
            while (parent != null) {
                if (parent.getId() == parentViewId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        double parentWidth = 0.0, parentHeight = 0.0;
                        // A positive layout width is a fixed size, so it is used directly;
                        // match_parent and wrap_content are negative and fall back to the measured
                        // width, which may still be 0 on a first pass.
                        if (layoutParams.width > 0) {
                            parentWidth = (layoutParams.width * widthRatio) - horizontalPadding;
                        } else {
                            parentWidth = (parent.getMeasuredWidth() * widthRatio) - (double) horizontalPadding;
                        }
                        if (layoutParams.height > 0) {
                            parentHeight = (layoutParams.height * heightRatio) - verticalPadding;
                        } else {
                            parentHeight = (parent.getMeasuredHeight() * heightRatio) - (double) verticalPadding;
                        }
                        // The ancestor limit only ever shrinks the bound, and a non-positive limit
                        // is ignored. Example: width ratio 0.5 of a 400px ancestor with 20px
                        // padding gives 180, so a 300px maxW becomes 180.
                        if (parentWidth > 0.0 && (maxW > parentWidth))
                            maxW = parentWidth;
                        if (parentHeight > 0.0 && (maxH > parentHeight))
                            maxH = parentHeight;
                    }
                    // Only the first ancestor with the matching id is used, even if its layout
                    // params are null.
                    break;
                }
                // The root's parent is the window, not a View, so the walk ends there.
                final ViewParent next = parent.getParent();
                parent = (next instanceof View) ? (View) next : null;
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            // With both flags set, the image is scaled uniformly to fit inside maxW by maxH.
            // Example: a 200x100 drawable in a 300x300 bound gives min(1.5, 3) = 1.5, so 300x150
            // plus padding.
            if (heightFollowsWidth && widthFollowsHeight) {
                double w = (double) drawable.getIntrinsicWidth();
                double h = (double) drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they get the default
                // measurement instead of a zero or negative scale.
                if (w > 0.0 && h > 0.0) {
                    double multiplier = (heightSpecMode == MeasureSpec.UNSPECIFIED) ? Math.abs(maxW/w)
                        : (widthSpecMode == MeasureSpec.UNSPECIFIED) ? Math.abs(maxH/h)
                        : Math.min(Math.abs(maxW/w), Math.abs(maxH/h));
                    w *= multiplier;
                    h *= multiplier;
                    // Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
                    // back because the spec covers the whole view.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int)(h + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFollowsWidth) {
                double w = (double) drawable.getIntrinsicWidth();
                double h = 0.0;
                if (w > 0.0) {
                    h = (double) drawable.getIntrinsicHeight();
                    // Height keeps the drawable's aspect ratio at the available width, and the
                    // width follows an ancestor's limit. Example: 100x50 at maxW 300 gives h = 150.
                    h = maxW * h / w;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(maxW + 0.5) + horizontalPadding, widthSpecMode),
                        MeasureSpec.makeMeasureSpec((int)(h + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFollowsHeight) {
                double w = 0.0;
                double h = (double) drawable.getIntrinsicHeight();
                if (h > 0.0) {
                    w = (double) drawable.getIntrinsicWidth();
                    // Width keeps the drawable's aspect ratio at the available height, and the
                    // height follows an ancestor's limit. Example: 100x50 at maxH 200 gives w = 400.
                    w = maxH * w / h;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int)(maxH + 0.5) + verticalPadding, heightSpecMode));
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
