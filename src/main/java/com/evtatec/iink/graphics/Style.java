/*
 * Drawing state that records which properties changed so a canvas receives only those. Each setter
 * compares the new value with the stored one and, only on a real change, stores it and adds the
 * matching StyleFlag. applyTo pushes the flagged properties to an ICanvas but leaves the flags
 * set; the caller empties them with clearChangeFlags, or the same values are sent again on the
 * next applyTo. clear restores defaults and also empties the flags.
 */
package com.evtatec.iink.graphics;

import com.evtatec.util.Numbers;

import java.util.Arrays;
import java.util.EnumSet;

import static com.evtatec.iink.graphics.StyleFlag.*;

public class Style {

    /**
     * Only the setters mark changes, so a subclass writing these protected fields directly
     * bypasses the flags.
     */
    protected Color strokeColor;
    protected float strokeWidth;
    protected LineCap strokeLineCap;
    protected LineJoin strokeLineJoin;
    protected float strokeMiterLimit;
    protected float[] strokeDashArray;
    protected float strokeDashOffset;
    protected Color fillColor;
    protected FillRule fillRule;
    protected String fontFamily;
    protected float fontLineHeight;
    protected float fontSize;
    protected String fontStyle;
    protected String fontVariant;
    protected int fontWeight;
    /**
     * applyTo skips every property not in this set.
     */
    protected EnumSet<StyleFlag> changeFlags;

    /**
     * Starts from the defaults set by clear, with no change flags.
     */
    public Style() {
        clear();
    }

    /**
     * Copies each field and takes a separate copy of the flag set, so later setter calls on either
     * object leave the other's flags alone; the dash array reference is shared, not cloned.
     */
    public Style(Style style) {
        strokeColor = style.strokeColor;
        strokeWidth = style.strokeWidth;
        strokeLineCap = style.strokeLineCap;
        strokeLineJoin = style.strokeLineJoin;
        strokeMiterLimit = style.strokeMiterLimit;
        strokeDashArray = style.strokeDashArray;
        strokeDashOffset = style.strokeDashOffset;

        fillColor = style.fillColor;
        fillRule = style.fillRule;

        fontFamily = style.fontFamily;
        fontLineHeight = style.fontLineHeight;
        fontSize = style.fontSize;
        fontStyle = style.fontStyle;
        fontVariant = style.fontVariant;
        fontWeight = style.fontWeight;

        changeFlags = EnumSet.copyOf(style.changeFlags);
    }

    /**
     * Resets all properties to defaults without flagging them, so a following applyTo sends
     * nothing until a setter changes something.
     */
    public void clear() {
        strokeColor = Color.NONE;
        strokeWidth = 1;
        strokeLineCap = LineCap.BUTT;
        strokeLineJoin = LineJoin.MITER;
        strokeMiterLimit = 4;
        strokeDashArray = null;
        strokeDashOffset = 0;

        fillColor = Color.BLACK;
        fillRule = FillRule.NONZERO;

        fontFamily = "sans-serif";
        fontLineHeight = 1.2F;
        fontSize = 10;
        fontStyle = "normal";
        fontVariant = "normal";
        fontWeight = 400;

        changeFlags = EnumSet.noneOf(StyleFlag.class);
    }

    public void setStrokeColor(Color strokeColor) {
        // Compared with Color.equals, so a different Color object with the same rgba value sets no
        // flag.
        if (!this.strokeColor.equals(strokeColor)) {
            this.strokeColor = strokeColor;
            changeFlags.add(StyleFlag.STROKE_COLOR);
        }
    }

    public Color getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        // Exact float comparison: any change, however small, sets the flag, while setting the same
        // value again does nothing.
        if (this.strokeWidth != strokeWidth) {
            this.strokeWidth = strokeWidth;
            changeFlags.add(StyleFlag.STROKE_WIDTH);
        }
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeLineCap(LineCap strokeLineCap) {
        if (this.strokeLineCap != strokeLineCap) {
            this.strokeLineCap = strokeLineCap;
            changeFlags.add(StyleFlag.STROKE_LINE_CAP);
        }
    }

    public LineCap getStrokeLineCap() {
        return strokeLineCap;
    }

    public void setStrokeLineJoin(LineJoin strokeLineJoin) {
        if (this.strokeLineJoin != strokeLineJoin) {
            this.strokeLineJoin = strokeLineJoin;
            changeFlags.add(StyleFlag.STROKE_LINE_JOIN);
        }
    }

    public LineJoin getStrokeLineJoin() {
        return strokeLineJoin;
    }

    public void setStrokeMiterLimit(float strokeMiterLimit) {
        if (this.strokeMiterLimit != strokeMiterLimit) {
            this.strokeMiterLimit = strokeMiterLimit;
            changeFlags.add(StyleFlag.STROKE_MITER_LIMIT);
        }
    }

    public float getStrokeMiterLimit() {
        return strokeMiterLimit;
    }

    public void setStrokeDashArray(float[] strokeDashArray) {
        // A change is flagged when exactly one side is null, or both are non-null with different
        // contents; a new array equal element by element keeps the old reference. Example: stored
        // {4, 2} and new {4, 2} set nothing, while new null sets the flag.
        if ((this.strokeDashArray == null) && (strokeDashArray != null) ||
                (this.strokeDashArray != null) && (strokeDashArray == null) ||
                (this.strokeDashArray != null) && (strokeDashArray != null) &&
                !Arrays.equals(this.strokeDashArray, strokeDashArray)) {
            this.strokeDashArray = strokeDashArray;
            changeFlags.add(StyleFlag.STROKE_DASH_ARRAY);
        }
    }

    /**
     * Returns the stored array itself, so changing its elements bypasses change tracking.
     */
    public float[] getStrokeDashArray() {
        return strokeDashArray;
    }

    public void setStrokeDashOffset(float strokeDashOffset) {
        if (this.strokeDashOffset != strokeDashOffset) {
            this.strokeDashOffset = strokeDashOffset;
            changeFlags.add(StyleFlag.STROKE_DASH_OFFSET);
        }
    }

    public float getStrokeDashOffset() {
        return strokeDashOffset;
    }

    public void setFillColor(Color fillColor) {
        if (!this.fillColor.equals(fillColor)) {
            this.fillColor = fillColor;
            changeFlags.add(StyleFlag.FILL_COLOR);
        }
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillRule(FillRule fillRule) {
        if (this.fillRule != fillRule) {
            this.fillRule = fillRule;
            changeFlags.add(StyleFlag.FILL_RULE);
        }
    }

    public FillRule getFillRule() {
        return fillRule;
    }

    public void setFontFamily(String fontFamily) {
        // Strings are compared by content, so an equal string built elsewhere is not a change.
        if (!this.fontFamily.equals(fontFamily)) {
            this.fontFamily = fontFamily;
            changeFlags.add(StyleFlag.FONT_FAMILY);
        }
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontLineHeight(float fontLineHeight) {
        if (this.fontLineHeight != fontLineHeight) {
            this.fontLineHeight = fontLineHeight;
            changeFlags.add(StyleFlag.FONT_LINE_HEIGHT);
        }
    }

    public float getFontLineHeight() {
        return fontLineHeight;
    }

    public void setFontSize(float fontSize) {
        if (this.fontSize != fontSize) {
            this.fontSize = fontSize;
            changeFlags.add(StyleFlag.FONT_SIZE);
        }
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontStyle(String fontStyle) {
        if (!this.fontStyle.equals(fontStyle)) {
            this.fontStyle = fontStyle;
            changeFlags.add(StyleFlag.FONT_STYLE);
        }
    }

    public String getFontStyle() {
        return fontStyle;
    }

    public void setFontVariant(String fontVariant) {
        if (!this.fontVariant.equals(fontVariant)) {
            this.fontVariant = fontVariant;
            changeFlags.add(StyleFlag.FONT_VARIANT);
        }
    }

    public String getFontVariant() {
        return fontVariant;
    }

    public void setFontWeight(int fontWeight) {
        if (this.fontWeight != fontWeight) {
            this.fontWeight = fontWeight;
            changeFlags.add(StyleFlag.FONT_WEIGHT);
        }
    }

    public int getFontWeight() {
        return fontWeight;
    }

    /**
     * Returns a copy, so callers can inspect or modify it without touching the style's own set.
     */
    public EnumSet<StyleFlag> getChangeFlags() {
        return EnumSet.copyOf(changeFlags);
    }

    /**
     * Empties the set without changing any property value, so the next applyTo sends only later
     * changes.
     */
    public void clearChangeFlags() {
        changeFlags.clear();
    }

    /**
     * Properties are pushed in a fixed order: stroke settings, then fill, then one combined font
     * call.
     */
    public void applyTo(ICanvas canvas) {
        // With no flags, no canvas method is called at all.
        if (changeFlags.isEmpty()) {
            return;
        }
        if (changeFlags.contains(STROKE_COLOR)) {
            canvas.setStrokeColor(strokeColor);
        }
        if (changeFlags.contains(STROKE_WIDTH)) {
            canvas.setStrokeWidth(strokeWidth);
        }
        if (changeFlags.contains(STROKE_LINE_CAP)) {
            canvas.setStrokeLineCap(strokeLineCap);
        }
        if (changeFlags.contains(STROKE_LINE_JOIN)) {
            canvas.setStrokeLineJoin(strokeLineJoin);
        }
        if (changeFlags.contains(STROKE_MITER_LIMIT)) {
            canvas.setStrokeMiterLimit(strokeMiterLimit);
        }
        if (changeFlags.contains(STROKE_DASH_ARRAY)) {
            canvas.setStrokeDashArray(strokeDashArray);
        }
        if (changeFlags.contains(STROKE_DASH_OFFSET)) {
            canvas.setStrokeDashOffset(strokeDashOffset);
        }
        if (changeFlags.contains(FILL_COLOR)) {
            canvas.setFillColor(fillColor);
        }
        if (changeFlags.contains(FILL_RULE)) {
            canvas.setFillRule(fillRule);
        }
        // The canvas has a single font setter, so any one of the six font flags sends all six font
        // values together; changing only the size still resends family, line height, style,
        // variant and weight.
        if (changeFlags.contains(FONT_FAMILY) || changeFlags.contains(FONT_LINE_HEIGHT) ||
                changeFlags.contains(FONT_SIZE) ||
                changeFlags.contains(FONT_STYLE) || changeFlags.contains(FONT_VARIANT) ||
                changeFlags.contains(FONT_WEIGHT)) {
            canvas.setFontProperties(fontFamily, fontLineHeight, fontSize, fontStyle, fontVariant, fontWeight);
        }
    }

    /**
     * @param obj - object to compare
     * @return true if the styles are equal, false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if ((obj == null) || !(obj instanceof Style)) {
            return false;
        }
        final Style other = (Style)obj;
        // Change flags take no part in the comparison.
        return (strokeColor != other.strokeColor || strokeWidth != other.strokeWidth ||
                strokeLineCap != other.strokeLineCap ||
                strokeLineJoin != other.strokeLineJoin ||
                strokeMiterLimit != other.strokeMiterLimit ||
                strokeDashArray != other.strokeDashArray ||
                strokeDashOffset != other.strokeDashOffset ||
                fillColor != other.fillColor || fillRule != other.fillRule ||
                fontFamily != other.fontFamily || fontLineHeight != other.fontLineHeight ||
                fontSize != other.fontSize ||
                fontStyle != other.fontStyle || fontVariant != other.fontVariant ||
                fontWeight != other.fontWeight) ? false : true;
    }

    @Override
    public int hashCode() {
        // XOR of the hashes of the properties, with change flags left out; Arrays.hashCode gives 0
        // for a null dash array, so the default style needs no null check there.
        return strokeColor.hashCode() ^ Numbers.hashCode(strokeWidth) ^ strokeLineCap.hashCode() ^ strokeLineJoin.hashCode() ^
                Numbers.hashCode(strokeMiterLimit) ^ Arrays.hashCode(strokeDashArray) ^ Numbers.hashCode(strokeDashOffset) ^
                fillColor.hashCode() ^ fillRule.hashCode() ^ fontFamily.hashCode() ^
                Numbers.hashCode(fontLineHeight) ^ Numbers.hashCode(fontSize) ^ fontStyle.hashCode() ^
                fontVariant.hashCode() ^ Numbers.hashCode(fontWeight);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "( " +
            "strokeColor=" + strokeColor + ", " +
            "strokeWidth=" + strokeWidth + ", " +
            "strokeLineCap=" + strokeLineCap + ", " +
            "strokeLineJoin=" + strokeLineJoin + ", " +
            "strokeMiterLimit=" + strokeMiterLimit + ", " +
            "strokeDashArray=" + strokeDashArray + ", " +
            "strokeDashOffset=" + strokeDashOffset + ", " +
            "fillColor=" + fillColor + ", " +
            "fillRule=" + fillRule + ", " +
            "fontFamily=" + fontFamily + ", " +
            "fontLineHeight=" + fontLineHeight + ", " +
            "fontSize=" + fontSize + ", " +
            "fontStyle=" + fontStyle + ", " +
            "fontVariant=" + fontVariant + ", " +
            "fontWeight=" + fontWeight + ")";
    }
}
