/*
 * Reads display colors from an XML theme node and turns them into Android color ints and gradient
 * drawables. The Node constructor overrides a field's default only when its attribute passes
 * StringUtils.isValidString. It reads bgcolor and the default headline and title colors from the
 * node itself, and the three location-bar colors from an optional location_bar child. The two
 * background factories return null when their color field is 0. Otherwise the gradient helpers
 * derive lighter and darker stops by scaling the HSV value channel.
 */
package com.garrivan.localnews41;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.telvarix.apex.ui.HNColor;
import com.telvarix.apex.util.StringUtils;

import org.dom4j.Node;

public class Theme {

    private int mHeadlineColor = Color.BLACK;
    /**
     * 0 means no location bar background, so a parsed color that converts to 0 also makes
     * newLocationBarBackground return null.
     */
    private int mLocationBarColor = 0;
    private int mLocationBarShadowColor = Color.BLACK;
    private int mLocationBarTextColor = Color.WHITE;
    private int mTableCellColor = 0;
    private int mTitleColor = Color.BLACK;

    /**
     * Keeps every default: black headline and title text, white bar text, a black bar shadow and
     * no backgrounds.
     */
    public Theme() {
    }

    public Theme(Node inNode) {
        String color;

        //
        // Table Cell Color
        color = inNode.valueOf("@bgcolor");
        if (StringUtils.isValidString(color)) {
            mTableCellColor = HNColor.getColorFromHexString(color).toNativeColor();
        }

        //
        // Default Headline Color
        color = inNode.valueOf("@defaultHeadlineColor");
        if (StringUtils.isValidString(color)) {
            mHeadlineColor = HNColor.getColorFromHexString(color).toNativeColor();
        }

        //
        // Default Title Color
        color = inNode.valueOf("@defaultTitleColor");
        if (StringUtils.isValidString(color)) {
            mTitleColor = HNColor.getColorFromHexString(color).toNativeColor();
        }

        //
        // Location Bar Colors
        Node locationBarNode = inNode.selectSingleNode("location_bar");
        // Without a location_bar child, the three bar colors keep their defaults.
        if (locationBarNode != null) {
            //
            // Location Bar Text Color
            color = locationBarNode.valueOf("@textcolor");
            if (StringUtils.isValidString(color)) {
                mLocationBarTextColor = HNColor.getColorFromHexString(color).toNativeColor();
            }

            //
            // Location Bar Shadow Color
            color = locationBarNode.valueOf("@shadowcolor");
            if (StringUtils.isValidString(color)) {
                mLocationBarShadowColor = HNColor.getColorFromHexString(color).toNativeColor();
            }

            //
            // Location Bar Color
            color = locationBarNode.valueOf("@bgcolor");
            if (StringUtils.isValidString(color)) {
                mLocationBarColor = HNColor.getColorFromHexString(color).toNativeColor();
            }
        }
    }

    public int getHeadlineColor() {
        return mHeadlineColor;
    }

    public int getLocationBarShadowColor() {
        return mLocationBarShadowColor;
    }

    public int getLocationBarTextColor() {
        return mLocationBarTextColor;
    }

    public int getTitleColor() {
        return mTitleColor;
    }

    public Drawable newLocationBarBackground() {
        return (mLocationBarColor == 0) ? null : newStartColorGradient(mLocationBarColor);
    }

    public Drawable newTableCellBackground() {
        return (mTableCellColor == 0) ? null : newMidColorGradient(mTableCellColor);
    }

    /**
     * Builds three top-to-bottom stops with the given color in the middle. For a value channel of
     * 0.5, the top stop gets 0.8 and the bottom 0.35. The HSV array is refilled from the input
     * before the second scaling, because the first scaling changed it in place. The derived stops
     * come from HSVToColor without an alpha argument, so they are opaque even when the input is
     * not.
     */
    public static Drawable newMidColorGradient(int inStartColor) {
        int[] colors = new int[3];
        colors[1] = inStartColor;
        float[] hsv = new float[3];
        Color.colorToHSV(inStartColor, hsv);
        hsv[2] *= 1.6f;
        colors[0] = Color.HSVToColor(hsv);
        Color.colorToHSV(inStartColor, hsv);
        hsv[2] *= .7f;
        colors[2] = Color.HSVToColor(hsv);
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }

    /**
     * Builds two stops: the input on top and, below it, a copy with its value channel multiplied
     * by 1.4, so 0.5 becomes 0.7.
     */
    public static Drawable newStartColorGradient(int inStartColor) {
        int[] colors = new int[2];
        colors[0] = inStartColor;
        float[] hsv = new float[3];
        Color.colorToHSV(inStartColor, hsv);
        hsv[2] *= 1.4f;
        colors[1] = Color.HSVToColor(hsv);
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }
}
