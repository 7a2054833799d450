package com.evtatec.iink.uireferenceimplementation;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import com.evtatec.iink.graphics.Color;
import com.evtatec.iink.graphics.FillRule;
import com.evtatec.iink.graphics.ICanvas2;
import com.evtatec.iink.graphics.IPath;
import com.evtatec.iink.graphics.LineCap;
import com.evtatec.iink.graphics.LineJoin;
import com.evtatec.iink.graphics.Transform;

import java.util.Map;

/**
 * The canvas that EditorView and ImageDrawer hand to the renderer: draws on an
 * android.graphics.Canvas, in the renderer's units through the transform it sets. Its initial
 * state is Style's default, as the renderer sends only the properties that differ from it.
 */
class AndroidCanvas implements ICanvas2
{
  private final Canvas canvas;
  private final Map<String, Typeface> typefaces;
  /** Fills shapes and draws text. */
  private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Starts transparent, so drawPath only fills until a stroke colour is set.
   */
  private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Matrix matrix = new Matrix();
  private Transform transform = new Transform();
  private float[] strokeDashArray;
  private float strokeDashOffset;
  /** The canvas state before the transform, restored when another transform is set. */
  private int saveCount;

  AndroidCanvas(Canvas canvas, Map<String, Typeface> typefaces)
  {
    this.canvas = canvas;
    this.typefaces = typefaces;
    fillPaint.setTextSize(10);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setColor(android.graphics.Color.TRANSPARENT);
    strokePaint.setStrokeWidth(1);
    // The owner's state, clip included, which each setTransform returns to, so transforms replace
    // one another instead of stacking.
    saveCount = canvas.save();
  }

  /** iink colours are 0xRRGGBBAA, Android's 0xAARRGGBB. */
  private static int toArgb(Color color)
  {
    // For example, 0x11223344 (alpha 0x44) becomes 0x44112233.
    return Integer.rotateRight(color.rgba, 8);
  }

  @Override
  public Transform getTransform()
  {
    return new Transform(transform);
  }

  @Override
  public void setTransform(Transform transform)
  {
    this.transform = new Transform(transform);
    // Undoes the previous transform before the new one is applied.
    canvas.restoreToCount(saveCount);
    saveCount = canvas.save();
    // Matrix values are row-major: x' = xx*x + yx*y + tx and y' = xy*x + yy*y + ty.
    matrix.setValues(new float[]{
        (float) transform.xx, (float) transform.yx, (float) transform.tx,
        (float) transform.xy, (float) transform.yy, (float) transform.ty,
        0, 0, 1});
    canvas.concat(matrix);
  }

  @Override
  public void setFillColor(Color fillColor)
  {
    fillPaint.setColor(toArgb(fillColor));
  }

  /** NONZERO, the only rule, is android.graphics.Path's default. */
  @Override
  public void setFillRule(FillRule fillRule)
  {
  }

  @Override
  public void setFontProperties(String family, float lineHeight, float size, String style, String variant, int weight)
  {
    fillPaint.setTypeface(FontUtils.getTypeface(typefaces, family, style, weight));
    fillPaint.setTextSize(size);
  }

  @Override
  public void setStrokeColor(Color strokeColor)
  {
    strokePaint.setColor(toArgb(strokeColor));
  }

  @Override
  public void setStrokeWidth(float strokeWidth)
  {
    strokePaint.setStrokeWidth(strokeWidth);
  }

  @Override
  public void setStrokeLineCap(LineCap strokeLineCap)
  {
    // valueOf throws IllegalArgumentException for a name Paint.Cap lacks.
    strokePaint.setStrokeCap(Paint.Cap.valueOf(strokeLineCap.name()));
  }

  @Override
  public void setStrokeLineJoin(LineJoin strokeLineJoin)
  {
    strokePaint.setStrokeJoin(Paint.Join.valueOf(strokeLineJoin.name()));
  }

  @Override
  public void setStrokeMiterLimit(float strokeMiterLimit)
  {
    strokePaint.setStrokeMiter(strokeMiterLimit);
  }

  @Override
  public void setStrokeDashArray(float[] strokeDashArray)
  {
    // Kept so that a later offset change can rebuild the effect.
    this.strokeDashArray = strokeDashArray;
    updateDash();
  }

  @Override
  public void setStrokeDashOffset(float strokeDashOffset)
  {
    this.strokeDashOffset = strokeDashOffset;
    updateDash();
  }

  private void updateDash()
  {
    // A null or empty array gives a solid stroke.
    boolean dashed = strokeDashArray != null && strokeDashArray.length > 0;
    strokePaint.setPathEffect(dashed ? new DashPathEffect(strokeDashArray, strokeDashOffset) : null);
  }

  @Override
  public IPath createPath()
  {
    return new AndroidPath();
  }

  /** The calculator's content holds no images or other objects: nothing to draw. */
  @Override
  public void drawObject(String name, String type, float x, float y, float width, float height)
  {
  }

  /** Fills the path, then strokes it, each when its colour is not transparent. */
  @Override
  public void drawPath(IPath path)
  {
    // A pass whose paint is fully transparent is skipped, since it would draw nothing.
    if (fillPaint.getAlpha() != 0)
      canvas.drawPath((AndroidPath) path, fillPaint);
    if (strokePaint.getAlpha() != 0)
      canvas.drawPath((AndroidPath) path, strokePaint);
  }

  /** (x, y) is the start of the text's baseline; the text takes the fill colour. */
  @Override
  public void drawText(String text, float x, float y, float width, float height, float offset, float lineWidth)
  {
    // Width, height, offset and lineWidth go unused: Paint's own metrics place the glyphs.
    canvas.drawText(text, x, y, fillPaint);
  }

  @Override
  public void drawLine(float x1, float y1, float x2, float y2)
  {
    // Uses the stroke paint even when it is transparent.
    canvas.drawLine(x1, y1, x2, y2, strokePaint);
  }

  @Override
  public void drawRectangle(float x, float y, float height, float width)
  {
    AndroidPath path = new AndroidPath();
    // For example, (1, 2) with width 3 and height 4 gives the rectangle from (1, 2) to (4, 6).
    path.addRect(x, y, x + width, y + height, Path.Direction.CW);
    drawPath(path);
  }

  /** Items and groups only mark the structure of what is drawn between them. */
  @Override
  public void startItem(String type)
  {
  }

  @Override
  public void endItem(String type)
  {
  }

  @Override
  public void startGroup(String type, float x, float y, float height, float width, boolean flip)
  {
  }

  @Override
  public void endGroup(String type)
  {
  }

  /** Each draw gets its own AndroidCanvas, whose owner restores the Canvas after it. */
  @Override
  public void startDraw(int width, int height, int widthInPixels, int heightInPixels)
  {
  }

  @Override
  public void endDraw()
  {
  }

  /** Never called: the render targets offer no offscreen surfaces. */
  @Override
  public void blendOffscreen(int offscreenId, float srcX, float srcY, float srcWidth, float srcHeight,
                             float destX, float destY, float destWidth, float destHeight, Color blendColor)
  {
    throw new UnsupportedOperationException();
  }
}
