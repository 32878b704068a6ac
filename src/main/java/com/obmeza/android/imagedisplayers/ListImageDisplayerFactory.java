/*
 * Maps a list displayer type constant to a new implementation; both non-Picasso types receive the
 * scale type, while the Picasso one is built without it.
 */
package com.obmeza.android.imagedisplayers;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ListImageDisplayerFactory {
    static AbstractListImageDisplayer create(@AbstractListImageDisplayer.DisplayerType int type, ImageScaleType inSampleInt) {
        AbstractListImageDisplayer displayer;
        if (type == AbstractListImageDisplayer.DISPLAYER_TYPE_PICASSO) {
            displayer = new PicassoListImageDisplayer();
        } else if (type == AbstractListImageDisplayer.DISPLAYER_TYPE_UIL) {
            displayer = new UILListImageDisplayer(inSampleInt);
        } else if (type == AbstractListImageDisplayer.DISPLAYER_TYPE_ITEM) {

            // Type 2 gets UILItemImageDisplayer, built with the same scale type argument that type
            // 1 receives.
            displayer = new UILItemImageDisplayer(inSampleInt);
        } else {
            throw new IllegalArgumentException("Invalid display type " + type);
        }
        return displayer;
    }
}
