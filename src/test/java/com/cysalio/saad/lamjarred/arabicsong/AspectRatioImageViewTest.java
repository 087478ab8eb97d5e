/*
 * Measures AspectRatioImageView under Robolectric for three attribute sets, each with a drawable
 * of intrinsic size 200 by 100, and checks the measured size against that 2:1 ratio. The cases are
 * a width-driven view, a view limited by a target ancestor through a width ratio, and a view whose
 * target id matches no ancestor.
 */
package com.cysalio.saad.lamjarred.arabicsong;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    /**
     * Every view under test gets the same 200 by 100 drawable, so each expected height below is
     * half the expected width.
     */
    private static AspectRatioImageView view(AttributeSet attrs)
    {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        return view;
    }

    /** Measured as the README's example layout declares it: the image keeps its 2:1 ratio, within half its target. */
    @Test
    public void keepsTheImageRatioWithinTheTargetView()
    {
        AspectRatioImageView byWidth = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "width").build());
        // The exact 300 px width is kept, and the height follows from the drawable: 300 × 100 /
        // 200 = 150, inside the 1000 px bound.
        byWidth.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
        // The parent carries the id that targetView names. Its 600 px width times the widthRatio
        // of 0.5 gives the 300 px the fitted view is expected to stop at, below its own 400 px
        // bound.
        target.setId(R.id.height);
        target.setLayoutParams(new ViewGroup.LayoutParams(600, 600));
        AspectRatioImageView fitted = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "width|height")
                .addAttribute(R.attr.targetView, "@id/height")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        // The view is added to the target before it is measured, so the target is among its
        // ancestors at measure time.
        target.addView(fitted);
        fitted.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        assertEquals(300, fitted.getMeasuredWidth());
        assertEquals(150, fitted.getMeasuredHeight());

        // In a window, with no ancestor carrying the target id, the search stops at the root and no limit applies.
        AspectRatioImageView untargeted = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "width|height")
                .addAttribute(R.attr.targetView, "@id/width")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(untargeted);
        untargeted.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        // With no limit, the whole 400 px at-most width is used, and the ratio gives a height of
        // 400 / 2 = 200.
        assertEquals(400, untargeted.getMeasuredWidth());
        assertEquals(200, untargeted.getMeasuredHeight());
    }
}
