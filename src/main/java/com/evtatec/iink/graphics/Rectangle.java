/*
 * A mutable rectangle given by its origin and size, compared by value.
 */
package com.evtatec.iink.graphics;

import com.evtatec.util.Numbers;

public class Rectangle
{
  public float x;
  public float y;
  public float width;
  public float height;

  public Rectangle(float x, float y, float width, float height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == this)
      return true;

    if (!(obj instanceof Rectangle))
      return false;

    Rectangle other = (Rectangle) obj;
    // Float ==: a NaN field never matches, and 0.0f matches -0.0f.
    return x == other.x && y == other.y && width == other.width && height == other.height;
  }

  @Override
  public int hashCode()
  {
    // XOR of the four field hashes, so swapping x with y, or width with height, keeps the same
    // hash.
    return Numbers.hashCode(x) ^ Numbers.hashCode(y) ^ Numbers.hashCode(width) ^ Numbers.hashCode(height);
  }
}
