package com.android.jacoustic.view;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows an image-loader image blurred (a box blur across rows, then down columns), with corners
 * rounded by cornerRadius pixels (0: square).
 */
public class FastblurBitmapDisplayer implements BitmapDisplayer {

    private final int mCornerRadius;
    private final int mBlurRadius;

    public FastblurBitmapDisplayer(int cornerRadius, int blurRadius) {
        mCornerRadius = cornerRadius;
        mBlurRadius = blurRadius;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        imageAware.setImageDrawable(new RoundedBitmapDisplayer.RoundedDrawable(
                blur(bitmap, mBlurRadius), mCornerRadius, 0));
    }

    /**
     * Each pixel becomes the mean of the pixels within radius of it, the border pixels repeated
     * past the edges. A radius below 1 leaves the bitmap as it is.
     */
    static Bitmap blur(Bitmap src, int radius) {
        if (radius < 1) {
            return src;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        boxPass(pixels, tmp, h, w, w, 1, radius);
        boxPass(tmp, pixels, w, h, 1, w, radius);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Blurs `lines` lines of `len` pixels each; line k starts at k * lineStep, its pixels are step
     * apart.
     */
    private static void boxPass(int[] in, int[] out, int lines, int len, int lineStep, int step,
            int r) {
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            long[] sum = new long[4];
            for (int i = -r; i <= r; i++) {
                add(sum, in[start + Math.min(Math.max(i, 0), len - 1) * step], 1);
            }
            for (int i = 0; i < len; i++) {
                out[start + i * step] = (int) (sum[0] / div) << 24 | (int) (sum[1] / div) << 16
                        | (int) (sum[2] / div) << 8 | (int) (sum[3] / div);
                add(sum, in[start + Math.min(i + r + 1, len - 1) * step], 1);
                add(sum, in[start + Math.max(i - r, 0) * step], -1);
            }
        }
    }

    private static void add(long[] sum, int pixel, int sign) {
        sum[0] += sign * (pixel >>> 24);
        sum[1] += sign * ((pixel >> 16) & 0xff);
        sum[2] += sign * ((pixel >> 8) & 0xff);
        sum[3] += sign * (pixel & 0xff);
    }
}
