/*
 * Represents a bulb color in one of two forms: RGB components, or warm and cold white levels with
 * RGB left at zero. A float alpha scales either form. The component getters return stored value
 * times alpha, capped at 255, so alpha acts as brightness for the values sent to a bulb.
 * getRGBColor and getDisplayColor give the unscaled color for showing on screen.
 */
package com.solvarel.android.app.data;

import android.graphics.Color;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;

public class MIMColor
        implements Serializable, Cloneable {

    public static MIMColor RED = new MIMColor(255, 0, 0);
    public static MIMColor GREEN = new MIMColor(0, 255, 0);
    public static MIMColor BLUE = new MIMColor(0, 0, 255);
    public static MIMColor DEFAULT = BLUE;
    /**
     * Two int arguments select the warm/cold constructor, so this is warm white at full level with
     * cold at zero and alpha 1.
     */
    public static MIMColor WARM_WHITE = new MIMColor(255, 0);
    public static MIMColor COLD_WHITE = new MIMColor(0, 255);
    /**
     * getDisplayColor shows this swatch for any color that carries white levels.
     */
    public static MIMColor WARM_WHITE_RGB = new MIMColor(255, 255, 180);
    public static MIMColor COLD_WHITE_RGB = new MIMColor(180, 255, 255);

    private int red = 0;
    private int green = 0;
    private int blue = 0;

    /**
     * A fraction from 0 to 1. The protected constructor leaves it at 0, which would make every
     * scaled getter return 0 until it is set.
     */
    private float alpha;

    private int bulbWarmwhite = 0;
    private int bulbColdwhite = 0;

    protected MIMColor() {
    }

    public MIMColor(int encodedColor) {
        this.red = Color.red(encodedColor);
        this.blue = Color.blue(encodedColor);
        this.green = Color.green(encodedColor);
        // The alpha byte becomes a fraction. For example, 0x80 gives 128/255, about 0.502. White
        // levels stay zero, so the result counts as an RGB color.
        this.alpha = Color.alpha(encodedColor) / 255f;
    }

    public MIMColor(int warmWhite, int coldWhite) {
        this(warmWhite, coldWhite, 1.0f);
    }

    public MIMColor(int warmWhite, int coldWhite, float alpha) {
        this.red = 0;
        this.green = 0;
        this.blue = 0;
        this.bulbColdwhite = coldWhite;
        this.bulbWarmwhite = warmWhite;
        this.alpha = alpha;
    }

    public MIMColor(int red, int green, int blue) {
        this(red, green, blue, 1.0f);
    }

    /**
     * The RGB components are scaled so the strongest one becomes 255, and only alpha then sets
     * brightness. For example, (100, 50, 0) gives k = 2.55 and results in (255, 127, 0). For
     * all-zero input, k is infinite, and k*0 is NaN, which casts to 0, so black stays (0, 0, 0).
     */
    public MIMColor(int red, int green, int blue, float alpha) {
        Integer maxRGB = Collections.max(Arrays.asList(
                red,
                green,
                blue
        ));

        // Scale the components so that the strongest one reaches full intensity
        float k = ((float) 255 / (float) maxRGB);

        // The cast truncates, and Math.min keeps any float rounding from exceeding 255.
        this.red = Math.min(255, (int) (k * red));
        this.green = Math.min(255, (int) (k * green));
        this.blue = Math.min(255, (int) (k * blue));
        this.bulbColdwhite = 0;
        this.bulbWarmwhite = 0;
        this.alpha = alpha;
    }

    /**
     * Takes alpha from the argument, not from the encoded color. A null Float throws on unboxing.
     * An int second argument selects the warm/cold constructor instead of this one.
     */
    public MIMColor(int color, Float alpha) {
        this.red = Color.red(color);
        this.blue = Color.blue(color);
        this.green = Color.green(color);
        this.alpha = alpha;
    }

    @Override
    public MIMColor clone() {
        MIMColor colorClone = new MIMColor();

        colorClone.red = this.red;
        colorClone.green = this.green;
        colorClone.blue = this.blue;
        colorClone.alpha = this.alpha;
        colorClone.bulbWarmwhite = this.bulbWarmwhite;
        colorClone.bulbColdwhite = this.bulbColdwhite;

        return colorClone;
    }

    /**
     * Does not read this instance. Color.parseColor throws IllegalArgumentException for a string
     * it cannot parse, and the alpha comes from the string.
     */
    public MIMColor colorWithHex(String colorHex) {
        return new MIMColor(Color.parseColor(colorHex));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MIMColor mimColor = (MIMColor) o;

        return red == mimColor.red
                && green == mimColor.green
                && blue == mimColor.blue
                && bulbWarmwhite == mimColor.bulbWarmwhite
                && bulbColdwhite == mimColor.bulbColdwhite
                && Float.compare(mimColor.alpha, alpha) == 0;
    }

    public Float getAlpha() {
        return alpha;
    }

    public Integer getBlue() {
        // For example, blue 200 with alpha 0.5 gives 100. The cap applies only if alpha was set
        // above 1.
        int value = (int) (this.blue * this.alpha);
        return value <= 255 ? value : 255;
    }

    public Integer getColdWhite() {
        int value = (int) (this.bulbColdwhite * this.alpha);
        return value <= 255 ? value : 255;
    }

    public int getDisplayColor() {
        // If warm or cold white is nonzero, the color is shown as the fixed WARM_WHITE_RGB swatch.
        return isRgbColor() ? getRGBColor() : MIMColor.WARM_WHITE_RGB.getRGBColor();
    }

    public Integer getGreen() {
        int value = (int) (this.green * this.alpha);
        return value <= 255 ? value : 255;
    }

    public int getRGBColor() {
        // Uses the raw components, ignoring alpha, and Color.rgb returns a fully opaque color.
        return Color.rgb(red, green, blue);
    }

    public Integer getRed() {
        int value = (int) (this.red * this.alpha);
        return value <= 255 ? value : 255;
    }

    public Integer getWarmWhite() {
        int value = (int) (this.bulbWarmwhite * this.alpha);
        return value <= 255 ? value : 255;
    }

    @Override
    public int hashCode() {
        int result = red;
        result = 31 * result + green;
        result = 31 * result + blue;
        result = 31 * result + bulbWarmwhite;
        result = 31 * result + bulbColdwhite;
        // An alpha of 0.0f adds 0, and any other alpha adds its float bit pattern.
        result = 31 * result + (alpha != +0.0f ? Float.floatToIntBits(alpha) : 0);
        return result;
    }

    public boolean isRgbColor() {
        // Any color with both white levels at zero counts as RGB, including black.
        return this.bulbWarmwhite == 0 && this.bulbColdwhite == 0;
    }

    public void setAlpha(Float alpha) {
        this.alpha = alpha;
    }

    public void setBlue(Integer blue) {
        this.blue = blue;
    }

    public void setColdWhite(Integer coldWhite) {
        this.bulbColdwhite = coldWhite;
    }

    public void setGreen(Integer green) {
        this.green = green;
    }

    public void setRed(Integer red) {
        this.red = red;
    }

    public void setWarmWhite(Integer warmWhite) {
        this.bulbWarmwhite = warmWhite;
    }

    @Override
    public String toString() {
        return "MIMColor{" +
                "red=" + red +
                ", green=" + green +
                ", blue=" + blue +
                ", alpha=" + alpha +
                ", warmWhite=" + bulbWarmwhite +
                ", coldWhite=" + bulbColdwhite +
                '}';
    }
}
