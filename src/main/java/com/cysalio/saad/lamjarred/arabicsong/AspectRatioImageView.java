package com.cysalio.saad.lamjarred.arabicsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
   /* This class is an extension of ImageView that automatically
    * resizes the view bounds to maintain the aspect ratio of the
    * image it's displaying. If a target parent view is given, it can
    * also resize itself to be smaller than a fraction of that view's
    * bounds.
    */

   private final boolean scaleByWidth;
   private final boolean scaleByHeight;
   private final int targetViewId;
   private final double widthRatio;
   private final double heightRatio;

   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);

      TypedArray a = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);

      // The mode attribute is a bit mask: bit 0x01 scales height from width, bit 0x02 scales width
      // from height; with both set the image is fitted inside both limits.
      scaleByWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 0x01) == 1;
      scaleByHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 0x02) == 2;

      // A missing target id reads as -1, which onMeasure takes as "no target view".
      targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
      // Ratios default to 1, meaning the full target size; a ratio of 1 on both axes turns the
      // target limit off.
      widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
      heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

      // The TypedArray must be recycled once all attributes are read; no reads may follow this
      // call.
      a.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      int heightMode = MeasureSpec.getMode(heightMeasureSpec);
      int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
      //noinspection UnusedDeclaration
      int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

      int horizPadding = getPaddingLeft() + getPaddingRight();
      int vertPadding = getPaddingTop() + getPaddingBottom();
      // Sizes are taken inside the padding so the scaled image fits the content area; the padding
      // is added back when the exact specs are built.
      double specWidth = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
      double specHeight = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;

      // Check if a target view has been specified to use for setting
      // maximum width/height. If not, or neither the width ratio nor
      // the height ratio are different from 1, skip it.
      if ((targetViewId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {
         View target = null;
         View v = (getParent() instanceof View) ? (View) getParent() : null;

         // Only ancestors are searched, walking up from the direct parent, and the first one whose
         // id matches is used.
         while (v != null) {
            if (v.getId() == targetViewId) {
               target = v;
               break;
            }

            // The search ends at the root, whose parent is not a View (or is null).
            v = (v.getParent() instanceof View) ? (View) v.getParent() : null;
         }

         // If target view specified and we found it...
         if (target != null) {
            ViewGroup.LayoutParams tlp = target.getLayoutParams();

            if (tlp != null) {
               // Limit the view size to a fraction of the target's size
               double tw;
               // A fixed layout size in pixels wins; MATCH_PARENT and WRAP_CONTENT are negative,
               // so those fall back to the measured size, which may still be 0 before the target
               // is measured.
               if (tlp.width > 0) {
                  tw = (tlp.width * widthRatio) - horizPadding;
               } else {
                  tw = (target.getMeasuredWidth() * widthRatio) - horizPadding;
               }
               double th;
               if (tlp.height > 0) {
                  th = (tlp.height * heightRatio) - vertPadding;
               } else {
                  th = (target.getMeasuredHeight() * heightRatio) - vertPadding;
               }

               // Limits only shrink the spec and are ignored when not positive. For example, a 600
               // px target, ratio 0.5 and 20 px padding give 280, so a 400 spec drops to 280.
               if ((tw > 0) && (specWidth > tw)) {
                  specWidth = tw;
               }
               if ((th > 0) && (specHeight > th)) {
                  specHeight = th;
               }
            }
         }
      }

      Drawable drawable = getDrawable();
      if (drawable != null) {
         if (scaleByWidth && scaleByHeight) {
            double fw = drawable.getIntrinsicWidth();
            double fh = drawable.getIntrinsicHeight();

            // A drawable without an intrinsic size reports -1, so the default measuring is used
            // instead.
            if ((fw > 0) && (fh > 0)) {
               // The smaller scale factor keeps both sides within the spec. For example, 200x100
               // into 300x300 gives min(1.5, 3) = 1.5, which measures 300x150.
               double fsf = Math.min(Math.abs(specWidth / fw), Math.abs(specHeight / fh));
               // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
               super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((fw * fsf) + 0.5) + horizPadding, MeasureSpec.EXACTLY),
                               MeasureSpec.makeMeasureSpec((int) ((fh * fsf) + 0.5) + vertPadding, MeasureSpec.EXACTLY));

            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else if (scaleByWidth) {
            double fw = drawable.getIntrinsicWidth();

            if (fw > 0) {
               double fh = drawable.getIntrinsicHeight();
               double rsw = specWidth;
               // The height follows the width at the image's ratio. For example, a 300 px width
               // and a 200x100 image give 150 px.
               double rh = (rsw * fh) / fw;
               int h = (int) (rh + 0.5);

               // Only the height is forced to EXACTLY; the width spec passes through unchanged.
               super.onMeasure(widthMeasureSpec,
                               MeasureSpec.makeMeasureSpec(h + vertPadding, MeasureSpec.EXACTLY));

            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else if (scaleByHeight) {
            double fh = drawable.getIntrinsicHeight();

            if (fh > 0) {
               double fw = drawable.getIntrinsicWidth();
               double rsh = specHeight;
               // The width follows the height at the image's ratio. For example, a 150 px height
               // and a 200x100 image give 300 px.
               double rw = (rsh * fw) / fh;
               int w = (int) (rw + 0.5);

               super.onMeasure(MeasureSpec.makeMeasureSpec(w + horizPadding, MeasureSpec.EXACTLY),
                               heightMeasureSpec);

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
