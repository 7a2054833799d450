package com.evtatec.iink.uireferenceimplementation;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.iink.graphics.Style;
import com.evtatec.iink.text.IFontMetricsProvider;
import com.evtatec.iink.text.Text;
import com.evtatec.iink.text.TextSpan;

import java.util.Map;

/**
 * Measures text for the editor with the app's typefaces. Font sizes and boxes are in millimetres,
 * converted to and from the display's pixels.
 */
public class FontMetricsProvider implements IFontMetricsProvider
{
  private static final float MM_PER_INCH = 25.4f;

  private final DisplayMetrics displayMetrics;
  private final Map<String, Typeface> typefaces;

  public FontMetricsProvider(DisplayMetrics displayMetrics, Map<String, Typeface> typefaces)
  {
    this.displayMetrics = displayMetrics;
    this.typefaces = typefaces;
  }

  @Override
  public float getFontSizePx(Style style)
  {
    // For example, 5 mm at 254 dpi is 5 * 254 / 25.4 = 50 px.
    return style.getFontSize() * displayMetrics.ydpi / MM_PER_INCH;
  }

  /**
   * One box per glyph, relative to the start of the text's baseline (y grows downwards), each
   * glyph measured with the style of the span that holds its first character.
   */
  @Override
  public Rectangle[] getCharacterBoundingBoxes(Text text, TextSpan[] spans)
  {
    Rectangle[] boxes = new Rectangle[text.getGlyphCount()];
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Rect bounds = new Rect();
    // x uses xdpi and y uses ydpi, for displays whose pixels aren't square.
    float mmPerPixelX = MM_PER_INCH / displayMetrics.xdpi;
    float mmPerPixelY = MM_PER_INCH / displayMetrics.ydpi;
    float advance = 0;
    for (int i = 0; i < boxes.length; i++)
    {
      // A glyph in no span keeps the default style.
      Style style = new Style();
      int begin = text.getGlyphBeginAt(i);
      for (TextSpan span : spans)
      {
        // When spans overlap, the last one that matches wins.
        if (begin >= span.getBeginPosition() && begin < span.getEndPosition())
          style = span.getStyle();
      }
      paint.setTypeface(FontUtils.getTypeface(typefaces, style.getFontFamily(), style.getFontStyle(), style.getFontWeight()));
      paint.setTextSize(getFontSizePx(style));

      String glyph = text.getGlyphLabelAt(i);
      paint.getTextBounds(glyph, 0, glyph.length(), bounds);
      // bounds.top is negative above the baseline, so the box's y is negative there.
      boxes[i] = new Rectangle((advance + bounds.left) * mmPerPixelX, bounds.top * mmPerPixelY,
          bounds.width() * mmPerPixelX, bounds.height() * mmPerPixelY);
      // Advance is kept in pixels and converted only when stored; each glyph is measured alone, so
      // kerning between glyphs is not counted.
      advance += paint.measureText(glyph);
    }
    return boxes;
  }
}
