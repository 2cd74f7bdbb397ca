package com.rallanor.rachideljay.Sounnah;

/**
 * The attribute sets of the app's own views.
 */
public final class ViewAttrs {

    private ViewAttrs() {
    }

    public static final class Styleables {

        private Styleables() {
        }

        /**
         * In index order: adjust (flags: 1 width, 2 height), heightRatio, targetView, widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
