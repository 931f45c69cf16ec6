/*
 * Measures AspectRatioImageView under Robolectric with attribute sets built in code, and checks
 * the size it picks for a 200x100 image in each aspect mode. Each test makes a view with view(),
 * measures it through measure() and compares the width and height. The last two tests also place
 * the view below layouts, to check widthRatio when a view with the parentViewId id is, or is not,
 * above it.
 */
package com.solneVex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A view showing a 200x100 image, measured in the given specs; returns {width, height}. */
    private static int[] measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
        GradientDrawable image = new GradientDrawable();
        // The intrinsic size gives the 2:1 ratio that every expected value follows from: a width
        // of 300 gives a height of 150.
        image.setSize(200, 100);
        view.setImageDrawable(image);
        view.measure(widthSpec, heightSpec);
        return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
    }

    private AspectRatioImageView view(String mode, String widthRatio) {
        // Every view names @id/recycler as parentViewId. Only ancestorRatioLimitsTheWidth puts one
        // under a layout with that id.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode)
                .addAttribute(R.attr.parentViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build();
        return new AspectRatioImageView(context, attrs);
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void heightFollowsWidth() {
        // The exact width 300 fixes the width, and the height follows the image: 300 * 100 / 200 =
        // 150, which is under the 1000 bound.
        int[] size = measure(view("height", "1"), exactly(300), atMost(1000));
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);
    }

    @Test
    public void widthFollowsHeight() {
        // Here the exact height 150 fixes the size, and the width follows: 150 * 200 / 100 = 300.
        int[] size = measure(view("width", "1"), atMost(1000), exactly(150));
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);
    }

    @Test
    public void bothScaleTheImageToFitTheBound() {
        // Fitting 200x100 into 300x300 keeps the ratio. Width 300 gives height 150, which fits,
        // while height 300 would need width 600.
        int[] size = measure(view("height|width", "1"), atMost(300), atMost(300));
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);

        // In a vertical scroll container the height is unspecified, so the width alone bounds it.
        size = measure(view("height|width", "1"), atMost(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);
    }

    @Test
    public void ancestorRatioLimitsTheWidth() {
        // Half of a 400px wide ancestor leaves 200px, so the 200x100 image is 100px high.
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured here, so its 400 px width exists only in these layout
        // params.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // The extra layout puts the matching id one level above the direct parent.
        FrameLayout inner = new FrameLayout(context);
        ancestor.addView(inner);
        AspectRatioImageView view = view("height", "0.5");
        inner.addView(view);

        int[] size = measure(view, exactly(300), atMost(1000));
        assertEquals(200, size[0]);
        assertEquals(100, size[1]);
    }

    @Test
    public void ancestorIdThatIsNoAncestorLeavesTheBound() {
        // The walk up from a view in a window reaches the window's root.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout inner = new FrameLayout(context);
        AspectRatioImageView view = view("height", "0.5");
        inner.addView(view);
        // The view sits under the activity's content, but nothing above it has the recycler id, so
        // the result matches heightFollowsWidth: 300x150.
        activity.setContentView(inner);

        int[] size = measure(view, exactly(300), atMost(1000));
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);
    }
}
