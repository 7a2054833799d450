/*
 * Gson-mapped recognized glyph with its label, id and optional bounding box, which JIIX translate
 * and resize move.
 */
package com.evtatec.iink.ext.jiix;

import com.google.gson.annotations.SerializedName;

public class Glyph {

    @SerializedName("label")
    public String label;

    @SerializedName("id")
    public String id;

    @SerializedName("bounding-box")
    public BoundingBox boundingBox;

}
