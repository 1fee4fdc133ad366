package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import java.util.Arrays;

public class TikTokImage {
    private static final float SCALE = 0.25f;
    private static final int RADIUS = 5;

    /**
     * A blurred copy at a quarter of the size: two box blur passes in each direction, done in Java
     * on the pixels. The source is left as it was. Returns null when the bitmap can't be read.
     */
    public static Bitmap blur(Context context, Bitmap image) {
        try {
            int w = Math.max(1, Math.round(image.getWidth() * SCALE));
            int h = Math.max(1, Math.round(image.getHeight() * SCALE));
            Bitmap bitmap = Bitmap.createScaledBitmap(image, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
            int[] pixels = new int[w * h], tmp = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            // Each call blurs rows and writes them transposed, so two calls cover rows and columns.
            for (int i = 0; i < 2; i++) {
                blurRows(pixels, tmp, w, h);
                blurRows(tmp, pixels, h, w);
            }
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (RuntimeException | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void blurRows(int[] in, int[] out, int w, int h) {
        int div = 2 * RADIUS + 1;
        int[] sum = new int[4];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            Arrays.fill(sum, 0);
            // Pixels beyond the edge repeat the edge pixel.
            for (int i = -RADIUS; i <= RADIUS; i++) add(sum, in[row + Math.min(Math.max(i, 0), w - 1)], 1);
            for (int x = 0; x < w; x++) {
                out[x * h + y] = (sum[0] / div) << 24 | (sum[1] / div) << 16 | (sum[2] / div) << 8 | sum[3] / div;
                add(sum, in[row + Math.min(x + RADIUS + 1, w - 1)], 1);
                add(sum, in[row + Math.max(x - RADIUS, 0)], -1);
            }
        }
    }

    private static void add(int[] sum, int p, int sign) {
        sum[0] += sign * (p >>> 24);
        sum[1] += sign * (p >> 16 & 0xff);
        sum[2] += sign * (p >> 8 & 0xff);
        sum[3] += sign * (p & 0xff);
    }

    public static Drawable drawable(Context context, Resources resources, int id) {
        return ResourcesCompat.getDrawable(resources, id, context.getTheme());
    }
}
