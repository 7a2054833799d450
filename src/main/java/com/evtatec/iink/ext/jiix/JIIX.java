/*
 * Tree model of a JIIX export that Gson builds from JSON in fromString and writes back in
 * toString. A node can nest child nodes under expressions and operands, and can carry glyphs and
 * raw strokes. The queries walk the tree depth-first and stop at the first node that decides the
 * answer. translate and resize edit glyph boxes in place, so a caller changes the parsed object
 * and then serializes it.
 */
package com.evtatec.iink.ext.jiix;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.evtatec.iink.graphics.Point;

import java.util.Collection;

public class JIIX {

    private static final String NUMBER = "number";

    public String type;
    public String label;
    public String id;
    /**
     * Only tested for null here; any non-null value makes isConverted return false.
     */
    public Collection<Object> strokes;
    public Collection<JIIX> expressions;
    public Collection<JIIX> operands;
    public Collection<Glyph> glyphs;
    @SerializedName("bounding-box")
    public BoundingBox boundingBox;
    @SerializedName("exact-value")
    public String exactValue; // value in string format
    public Double value;
    public boolean generated;

    @SerializedName("is-formatted-number-part")
    public Boolean isFormattedNumber; /// NOTE : can be null !!

    public Float scale;

    @SerializedName("available-notations")
    public Collection<String> availableNotations; /// NOTE : isn't always defined

    /**
     * Follows expressions only, not operands; a node without strokes or expressions counts as
     * converted.
     */
    public boolean isConverted() {
        if ( strokes != null ) {
            return false;
        }
        if ( expressions != null ) {
            for (JIIX jiix : expressions) {
                if ( !jiix.isConverted() ) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Visits expressions before operands and returns true at the first node whose flag is set.
     */
    public boolean hasGenerated() {
        if ( generated ) {
            return true;
        }
        if ( expressions != null ) {
            for (JIIX jiix : expressions) {
                if ( jiix.hasGenerated() ) {
                    return true;
                }
            }
        }
        if ( operands != null ) {
            for (JIIX jiix : operands) {
                if ( jiix.hasGenerated() ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null type fails the equals check instead of throwing.
     */
    public boolean hasNumber() {
        if ( NUMBER.equals(type) ) {
            return true;
        }
        if ( expressions != null ) {
            for (JIIX jiix : expressions) {
                if ( jiix.hasNumber() ) {
                    return true;
                }
            }
        }
        if ( operands != null ) {
            for (JIIX jiix : operands) {
                if ( jiix.hasNumber() ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shifts every glyph box in the tree so that the root box's center, offset by origin, lands on
     * target; boundingBox must be set, and the root box and other node boxes are not moved.
     */
    public void translate(Point origin, Point target) {
        Point distance = computeDistance(origin, boundingBox, target);
        translate(this, distance);
    }

    private void translate(JIIX jiix, Point distance) {
        if (jiix.glyphs != null) {
            for (Glyph glyph : jiix.glyphs) {
                BoundingBox box = glyph.boundingBox;
                // A glyph exported without a bounding box has none to move.
                if (box == null)
                    continue;
                box.x += distance.x;
                box.y += distance.y;
            }
        }
        if (jiix.expressions != null) {
            for (JIIX child : jiix.expressions) {
                translate(child, distance);
            }
        }
        if (jiix.operands != null) {
            for (JIIX child : jiix.operands) {
                translate(child, distance);
            }
        }
    }

    // Offset from the center of the box (in view coordinates) to the target point
    private Point computeDistance(Point origin, BoundingBox originBox, Point target) {
        // Example: origin (10, 20) and box x 0, y 0, width 40, height 20 give center (30, 30);
        // target (100, 50) then gives distance (70, 20).
        float centerX = origin.x + originBox.x + originBox.width / 2;
        float centerY = origin.y + originBox.y + originBox.height / 2;
        float deltaX = target.x - centerX;
        float deltaY = target.y - centerY;
        return new Point(deltaX, deltaY);
    }

    /**
     * Scales the root box and every glyph box; boxes of nested nodes keep their size.
     */
    public void resize(float scale) {
        resizeBoundingBox(boundingBox, scale);
        resize(this, scale);
    }

    private void resize(JIIX jiix, float scale) {
        if (jiix.glyphs != null) {
            for (Glyph glyph : jiix.glyphs) {
                resizeBoundingBox(glyph.boundingBox, scale);
            }
        }
        if (jiix.expressions != null) {
            for (JIIX child : jiix.expressions) {
                resize(child, scale);
            }
        }
        if (jiix.operands != null) {
            for (JIIX child : jiix.operands) {
                resize(child, scale);
            }
        }
    }

    /**
     * Position is multiplied too, so boxes scale about (0, 0): scale 2 turns x 5, width 10 into x
     * 10, width 20; null boxes are skipped.
     */
    private void resizeBoundingBox(BoundingBox boundingBox, float scale) {
        if (boundingBox != null) {
            boundingBox.x *= scale;
            boundingBox.y *= scale;
            boundingBox.width *= scale;
            boundingBox.height *= scale;
        }
    }

    public static JIIX fromString(String jiixString) {
        // Null or empty input returns null, so callers must check the result.
        if (TextUtils.isEmpty(jiixString)) {
            return null;
        }

        Gson gson = new GsonBuilder().create();
        return gson.fromJson(jiixString, JIIX.class);
    }

    @Override
    public String toString() {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }
}
