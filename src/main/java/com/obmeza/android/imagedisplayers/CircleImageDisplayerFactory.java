/*
 * Maps a circle displayer type constant to a new Picasso or UIL implementation.
 */
package com.obmeza.android.imagedisplayers;

/**
 * Factory class
 */

class CircleImageDisplayerFactory {

    static AbstractCircleImageDisplayer create(@AbstractCircleImageDisplayer.DisplayerType int type) {
        AbstractCircleImageDisplayer displayer;
        switch (type) {
            case AbstractCircleImageDisplayer.DISPLAYER_TYPE_PICASSO:
                displayer = new PicassoCircleImageDisplayer();
                break;
            case AbstractCircleImageDisplayer.DISPLAYER_TYPE_UIL:
                displayer = new UILCircleImageDisplayer();
                break;
            // Any other int fails fast here, since the @IntDef annotation is kept only in source
            // and enforces nothing at runtime.
            default:
                throw new IllegalArgumentException("Invalid display type " + type);
        }
        return displayer;
    }
}
