package com.evtatec.iink.graphics;

/** Represents a point of an ink trace.
 *
 */
public class InkPoint
{
    /** X coordinate */
    public float x = 0;

    /** Y coordinate */
    public float y = 0;

    /** Timestamp */
    public long  t = -1;

    /** Force */
    public float f = 0;

    /**
     * A timestamp of -1 is the default in the field declarations, used when no time is known.
     */
    public InkPoint(float x, float y, long t, float f)
    {
        this.x = x;
        this.y = y;
        this.t = t;
        this.f = f;
    }
}
