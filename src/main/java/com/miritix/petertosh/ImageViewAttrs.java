package com.miritix.petertosh;

/**
 * The attributes AspectRatioImageView reads, from res/values/attrs.xml.
 */
final class ImageViewAttrs {
    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
