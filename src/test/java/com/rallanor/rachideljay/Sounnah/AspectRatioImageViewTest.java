/*
 * Measures AspectRatioImageView under Robolectric. Two identical views, each with a 200×100
 * drawable and attributes naming android.R.id.text1 as the target at ratio 0.5, are measured at an
 * exact 400×400 spec. One sits inside a 300×300 FrameLayout that carries that id, and the other
 * sits in the activity's content frame, outside any view with that id.
 */
package com.rallanor.rachideljay.Sounnah;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * With the width adjusted, a 2:1 image is half as tall as its width, capped by half the width
     * of the target ancestor; without such an ancestor, in a window, the image alone decides.
     */
    @Test
    public void heightFollowsTheImageCappedByTheTargetAncestorWhenThereIsOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout target = new FrameLayout(activity);
        // This id matches the targetView attribute that image() sets, which makes this frame the
        // ancestor that capped finds and free lacks.
        target.setId(android.R.id.text1);
        AspectRatioImageView capped = image(activity);
        AspectRatioImageView free = image(activity);
        target.addView(capped);
        activity.setContentView(target, new ViewGroup.LayoutParams(300, 300));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(free);

        int spec = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
        capped.measure(spec, spec);
        free.measure(spec, spec);
        // The target is 300 wide and the ratio is 0.5, so the width is capped at 150, and a 2:1
        // image that wide is 75 tall. free keeps the spec's 400 width, so its height is 400 / 2 =
        // 200.
        assertEquals(75, capped.getMeasuredHeight());
        assertEquals(200, free.getMeasuredHeight());
    }

    /**
     * Each call builds a fresh view from a Robolectric attribute set with its own 200×100
     * drawable, so the two views share no state and differ only in where they are placed.
     */
    private static AspectRatioImageView image(Activity activity) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width")
                .addAttribute(R.attr.targetView, "@android:id/text1")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }
}
