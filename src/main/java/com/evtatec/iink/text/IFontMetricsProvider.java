package com.evtatec.iink.text;

import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.iink.graphics.Style;

public interface IFontMetricsProvider
{
  /**
   * @return font size in pixels
   */
  public float getFontSizePx(Style style);
  
  /**
   * @return bounding boxes of the characters of the text
   */
  public Rectangle[] getCharacterBoundingBoxes(Text text, TextSpan[] spans);
}
