/*
 * Holds a 2D affine transform as a 2x3 matrix whose six public fields are changed in place. Every
 * composing method (multiply, translate, scale, rotate) multiplies on the right, so the new
 * operation acts on points before the existing ones. The apply methods then map each point as x' =
 * xx*x + yx*y + tx and y' = xy*x + yy*y + ty, rounding the result to float.
 */
package com.evtatec.iink.graphics;

import com.evtatec.util.Numbers;

public class Transform
{
  /**
   * [xx yx tx]
   * [xy yy ty]
   * [0  0  1 ]
   */

  public double xx;
  public double yx;
  public double tx;

  public double xy;
  public double yy;
  public double ty;

  /**
   * Arguments go row by row: xx, yx, tx, then xy, yy, ty.
   */
  public Transform(double xx, double yx, double tx, double xy, double yy, double ty)
  {
    this.xx = xx;
    this.yx = yx;
    this.tx = tx;

    this.xy = xy;
    this.yy = yy;
    this.ty = ty;
  }

  public Transform()
  {
    // Identity matrix.
    this(1, 0, 0, 0, 1, 0);
  }

  public Transform(Transform other)
  {
    this(other.xx, other.yx, other.tx, other.xy, other.yy, other.ty);
  }

  /**
   * Compares each field within the tolerance of Numbers.isNear, unlike equals, which needs exact
   * matches.
   */
  public final boolean isNear(Transform other)
  {
    return Numbers.isNear(this.xx,other.xx)
        && Numbers.isNear(this.yx,other.yx)
        && Numbers.isNear(this.tx,other.tx)

        && Numbers.isNear(this.xy,other.xy)
        && Numbers.isNear(this.yy,other.yy)
        && Numbers.isNear(this.ty,other.ty);
  }

  /**
   * Determinants smaller than this in magnitude make invert throw.
   */
  private final static double NEAR_ZERO = 1E-10;

  /**
   * Inverts through the 2x2 adjugate divided by the determinant, with new translation -A⁻¹t; e.g.
   * xx=2, yy=2, tx=3 gives det=4, xx=0.5, tx=(0*0-3*2)/4=-1.5, so x=1 maps to 5 and back to 1. On
   * throwing, no field has been changed yet.
   */
  public final void invert()
  {
    // Copies are needed because the fields are overwritten below while still being read.
    double x0 = xx, x1 = yx, x2 = tx;
    double y0 = xy, y1 = yy, y2 = ty;

    // The determinant of the 2x2 linear part; translation does not affect invertibility.
    double det = x0 * y1 - x1 * y0;

    if (Math.abs(det) < NEAR_ZERO)
      throw new IllegalStateException("non invertible matrix");

    xx = y1 / det;
    yx = -x1 / det;
    tx = (x1 * y2 - x2 * y1) / det;

    xy = -y0 / det;
    yy = x0 / det;
    ty = -(x0 * y2 - x2 * y0) / det;
  }

  public final void multiply(Transform tm)
  {
    multiply(tm.xx, tm.yx, tm.tx, tm.xy, tm.yy, tm.ty);
  }

  /**
   * Sets this = this × m, so m acts on points first.
   */
  public final void multiply(double xx, double yx, double tx, double xy, double yy, double ty)
  {
	// The translation is computed first because multiply_XY below overwrites xx, yx, xy and yy,
	// which it reads.
	double dtx = this.xx * tx + this.yx * ty + this.tx;
	double dty = this.xy * tx + this.yy * ty + this.ty;

	multiply_XY(xx, yx, xy, yy);
	
	this.tx = dtx;
	this.ty = dty;
  }

  /**
   * Changes only the linear part; correct on its own only for a right factor with zero
   * translation.
   */
  private final void multiply_XY(double xx, double yx, double xy, double yy)
  {
    double x0 = this.xx, x1 = this.yx;
    double y0 = this.xy, y1 = this.yy;

    this.xx = x0 * xx + x1 * xy;
    this.yx = x0 * yx + x1 * yy;

    this.xy = y0 * xx + y1 * xy;
    this.yy = y0 * yx + y1 * yy;
  }

  private final void multiply_T(double tx, double ty)
  {
    double dtx = this.xx * tx + this.yx * ty + this.tx;
    double dty = this.xy * tx + this.yy * ty + this.ty;
    this.tx = dtx;
    this.ty = dty;
  }

  /**
   * Works in local coordinates: after scale(2), translate(1, 0) sets tx to 2, not 1.
   */
  public final void translate(double tx, double ty)
  {
    multiply_T(tx, ty);
  }

  public final void scale(double s)
  {
    multiply_XY(s, 0, 0, s);
  }

  public final void scale(double sx, double sy)
  {
    multiply_XY(sx, 0, 0, sy);
  }

  public final void rotate(double a)
  {
    rotate(Math.cos(a), Math.sin(a));
  }

  public final void rotate(double a, double x0, double y0)
  {
    rotate(Math.cos(a), Math.sin(a), x0, y0);
  }

  public final void rotate(double cos_a, double sin_a)
  {
    multiply_XY(cos_a, -sin_a, sin_a, cos_a);
  }

  public final void rotate(double cos_a, double sin_a, double x0, double y0)
  {
	// Multiplies by T(x0,y0)·R·T(-x0,-y0); its translation column is (x0,y0) minus R applied to
	// (x0,y0), so (x0,y0) stays fixed.
	multiply(cos_a, -sin_a, -cos_a * x0 + sin_a * y0 + x0, sin_a, cos_a, -sin_a * x0 - cos_a * y0 + y0);
  }

  public final Point apply(float x, float y)
  {    
    return new Point((float) (xx * x + yx * y + tx), (float) (xy * x + yy * y + ty));
  }
  
  public final void apply(Point p)
  {
    // Both coordinates are computed before either is written, since y still needs the old p.x.
    float x = (float) (xx * p.x + yx * p.y + tx);
    float y = (float) (xy * p.x + yy * p.y + ty);
    
    p.x = x;
    p.y = y;
  }  
  
  public final void apply(Point[] points)
  {
    apply(points, 0, points.length);
  } 
  
  /**
   * No range check of its own; len 0 does nothing, and an offset past the array end raises
   * ArrayIndexOutOfBoundsException.
   */
  public final void apply(Point[] points, int off, int len)
  {
    for(int i = 0; i < len; ++i)
      apply(points[off + i]);
  }  

  @Override
  public boolean equals(Object obj)
  {
    if (obj == this)
      return true;

    if (obj == null || !(obj instanceof Transform))
      return false;

    Transform other = (Transform) obj;

    // Exact double comparison, so a NaN field makes a transform unequal to anything but itself,
    // and 0.0 equals -0.0.
    return xx == other.xx && yx == other.yx && tx == other.tx 
        && xy == other.xy && yy == other.yy && ty == other.ty;
  }

  @Override
  public int hashCode()
  {
    return Numbers.hashCode(xx) ^ Numbers.hashCode(yx) ^ Numbers.hashCode(tx) ^ 
           Numbers.hashCode(xy) ^ Numbers.hashCode(yy) ^ Numbers.hashCode(ty);
  }
  
  @Override
  public final String toString()
  {
    // Prints the values column by column (xx, xy, yx, yy, tx, ty), not in the constructor's row
    // order.
    return String.format("Transform(%g, %g, %g, %g, %g, %g)", xx, xy, yx, yy, tx, ty);
  }
}
