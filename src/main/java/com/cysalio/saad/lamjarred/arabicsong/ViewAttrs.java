package com.cysalio.saad.lamjarred.arabicsong;

/** The attribute sets the app's own views read. */
public final class ViewAttrs
{
    private ViewAttrs()
    {
    }

    public static final class Styleable
    {
        /**
         * The same array object as R.styleable, so R's index constants apply to it unchanged.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable()
        {
        }
    }
}
