/*
 * Gson-mapped box of a JIIX node or glyph, holding position x, y and size width, height as floats.
 */
package com.evtatec.iink.ext.jiix;

import com.google.gson.annotations.SerializedName;

public class BoundingBox {

    @SerializedName("x")
    public float x;

    @SerializedName("y")
    public float y;

    @SerializedName("width")
    public float width;

    @SerializedName("height")
    public float height;

}
