package com.evtatec.util;

/**
 * Hash codes of primitive values and approximate comparison.
 */
public final class Numbers
{
  /**
   * Absolute tolerance. The comparison is strict, so values exactly 1E-10 apart are not near.
   */
  private final static double EPSILON = 1E-10;

  private Numbers()
  {
  }

  public static int hashCode(float value)
  {
    return Float.hashCode(value);
  }

  public static int hashCode(double value)
  {
    return Double.hashCode(value);
  }

  public static int hashCode(int value)
  {
    // An int is its own hash, the same value Integer.hashCode gives.
    return value;
  }

  public static int hashCode(long value)
  {
    return Long.hashCode(value);
  }

  /**
   * Whether a and b differ by less than EPSILON.
   */
  public static boolean isNear(double a, double b)
  {
    // The tolerance does not scale with magnitude: isNear(1e20, 1e20 + 1e5) is false.
    return Math.abs(a - b) < EPSILON;
  }
}
