/*
 * Checks the 2D affine Transform. Later calls apply before earlier ones, and invert leaves a
 * singular matrix unchanged when it throws. Rotation about a point keeps that point fixed, and
 * isNear allows for rounding that equals rejects. The six constructor values read as x' = a*x +
 * b*y + c and y' = d*x + e*y + f.
 */
package com.evtatec.iink.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TransformTest
{
  @Test
  public void multiplyAppliesTheArgumentFirst()
  {
    Transform transform = new Transform();
    // translate(3, 4) followed by scale(2) scales first: (1, 1) becomes (2, 2), then (5, 6).
    transform.translate(3, 4);
    transform.scale(2);

    Point p = transform.apply(1, 1);
    assertEquals(5f, p.x, 0f);
    assertEquals(6f, p.y, 0f);
  }

  @Test
  public void invertUndoesTheTransform()
  {
    // This maps x to 2x+3 and y to 4y+5. The point (17, 41) is built from (7, 9), so the inverse
    // must bring it back to (7, 9).
    Transform transform = new Transform(2, 0, 3, 0, 4, 5);
    transform.invert();
    Point p = new Point(2 * 7 + 3, 4 * 9 + 5);
    transform.apply(p);
    assertEquals(7f, p.x, 1e-5f);
    assertEquals(9f, p.y, 1e-5f);

    // The determinant is 1*4 - 2*2 = 0, so there is no inverse. The failed invert must leave the
    // values as they were.
    Transform singular = new Transform(1, 2, 0, 2, 4, 0);
    assertThrows(IllegalStateException.class, singular::invert);
    assertEquals(new Transform(1, 2, 0, 2, 4, 0), singular);
  }

  @Test
  public void rotateAboutAPointKeepsThatPoint()
  {
    Transform transform = new Transform();
    // A quarter turn about (1, 1) keeps (1, 1) in place and takes (2, 1) to (1, 2).
    transform.rotate(Math.PI / 2, 1, 1);

    Point center = transform.apply(1, 1);
    Point p = transform.apply(2, 1);
    assertEquals(1f, center.x, 1e-6f);
    assertEquals(1f, center.y, 1e-6f);
    assertEquals(1f, p.x, 1e-6f);
    assertEquals(2f, p.y, 1e-6f);
  }

  @Test
  public void isNearToleratesRoundingThatEqualsDoesNot()
  {
    // 0.1 + 0.2 is not exactly 0.3 in double arithmetic, so equals fails while isNear passes. A
    // gap of 0.01 is beyond isNear's tolerance.
    Transform a = new Transform(1, 0, 0.1 + 0.2, 0, 1, 0);
    Transform b = new Transform(1, 0, 0.3, 0, 1, 0);
    assertTrue(a.isNear(b));
    assertNotEquals(a, b);
    assertFalse(a.isNear(new Transform(1, 0, 0.31, 0, 1, 0)));
  }
}
