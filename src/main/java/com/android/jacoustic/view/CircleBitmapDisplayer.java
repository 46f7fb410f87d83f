package com.android.jacoustic.view;

/**
 * Shows an image-loader image cropped to a circle (the library's circle displayer, no stroke).
 */
public class CircleBitmapDisplayer extends
        com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer {
}
