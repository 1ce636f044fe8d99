/*
 * Static UI helpers: Roboto typefaces loaded from the app's assets, a darker variant of any color,
 * and four fixed opaque button colors.
 */
package com.cymenex.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

public class AWUIUtils {

    public static Typeface getRobotoBold(Context ctx) {
        // createFromAsset builds a new Typeface on every call; nothing here caches it.
        return Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto-Bold.ttf");
    }

    public static Typeface getRobotoRegular(Context ctx) {
        return Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    public static int getDarkerColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Halving the HSV value keeps hue and saturation: a value of 0.8 becomes 0.4, and black
        // stays black.
        hsv[2] *= 0.5f; // value component
        return Color.HSVToColor(hsv);
    }

    public static int getButtonColor1() {
        return Color.argb(0xff, 0x91, 0x37, 0xaf);
    }

    public static int getButtonColor2() {
        return Color.argb(0xff, 0xab, 0x3c, 0xc6);
    }

    public static int getButtonColor3() {
        return Color.argb(0xff, 0xb8, 0x2e, 0xc4);
    }

    public static int getButtonColor4() {
        return Color.argb(0xff, 0xcc, 0x2b, 0xbb);
    }
}
