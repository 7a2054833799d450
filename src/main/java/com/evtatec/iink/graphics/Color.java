/*
 * Immutable color packed into one int as red, green, blue and alpha bytes from the high byte down,
 * with accessors in 0–255 and in 0–1.
 */
package com.evtatec.iink.graphics;

public class Color {

    /**
     * BLACK packs only alpha 255 with zero color channels, WHITE sets all four bytes to 255, and
     * NONE has every channel zero.
     */
    public static final Color NONE = new Color(0);
    public static final Color BLACK = new Color(0xFF);
    public static final Color WHITE = new Color(0xFFFFFFFF);

    public final int rgba;

    public Color(Color color) {
        rgba = color.rgba;
    }

    public Color(int rgba) {
        this.rgba = rgba;
    }

    public Color(int r, int g, int b, int a) {
        // Each channel is masked to its low byte, so 256 becomes 0 rather than spilling into the
        // next channel.
        this.rgba = ((r & 0xFF) << 24) | ((g & 0xFF) << 16) | ((b & 0xFF) << 8) | (a & 0xFF);
    }

    public Color(int r, int g, int b, float a) {
        // Alpha in 0–1 is scaled to 0–255 and rounded: 0.5 gives 127.5, which rounds to 128.
        this(r, g, b, Math.round(a * 0xFF));
    }

    public final int r() {
        // The mask after the shift drops sign bits, so WHITE, stored as -1, still yields 255.
        return (rgba >> 24) & 0xFF;
    }

    public final int g() {
        return (rgba >> 16) & 0xFF;
    }

    public final int b() {
        return (rgba >> 8) & 0xFF;
    }

    public final int a() {
        return rgba & 0xFF;
    }

    public final float r_f() {
        return r() / (float)0xFF;
    }

    public final float g_f() {
        return g() / (float)0xFF;
    }

    public final float b_f() {
        return b() / (float)0xFF;
    }

    public final float a_f() {
        return a() / (float)0xFF;
    }

    /**
     * @param obj - object to compare
     * @return true if the colors are equal, false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if ((obj == null) || !(obj instanceof Color)) {
            return false;
        }
        final Color other = (Color)obj;
        return rgba == other.rgba;
    }

    @Override
    public final int hashCode() {
        return rgba;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + "(" + r() + ", " + g() + ", " + b() + ", " + a() + ")";
    }

}
