/*
 * Parses JIIX export text into the JIIX tree and checks the queries and edits on it. SOLVED is an
 * "=" expression whose second operand is a generated number with one glyph. Parsing exposes the
 * bounding boxes, values, exact values and notations. hasGenerated and hasNumber search the whole
 * tree, while isConverted looks for strokes. translate and resize move or scale the root box and
 * glyphs; they leave nested expression boxes alone.
 */
package com.evtatec.iink.ext.jiix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtatec.iink.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JIIXTest
{
  /**
   * The root box is x 20, width 40, height 10. Operand 0 is the number 3; operand 1 is generated,
   * 3.5 (exact 7/2), with one glyph at x 50, y 2, width 4, height 6.
   */
  private static final String SOLVED = "{\"type\":\"Math\",\"bounding-box\":{\"x\":20,\"y\":0,\"width\":40,\"height\":10},"
      + "\"expressions\":[{\"type\":\"=\",\"bounding-box\":{\"x\":20,\"y\":0,\"width\":40,\"height\":10},"
      + "\"operands\":[{\"type\":\"number\",\"label\":\"3\",\"value\":3,\"exact-value\":\"3\"},"
      + "{\"type\":\"number\",\"generated\":true,\"label\":\"3.5\",\"value\":3.5,\"exact-value\":\"7/2\","
      + "\"available-notations\":[\"decimal\",\"rational\",\"mixed\"],"
      + "\"glyphs\":[{\"label\":\"3\",\"bounding-box\":{\"x\":50,\"y\":2,\"width\":4,\"height\":6}}]}]}]}";

  @Test
  public void parsesTheExportAndFindsGeneratedNumbers()
  {
    // Empty and null input both give null, so callers must check before reading fields.
    assertNull(JIIX.fromString(""));
    assertNull(JIIX.fromString(null));

    JIIX jiix = JIIX.fromString(SOLVED);
    JIIX result = jiix.expressions.iterator().next().operands.toArray(new JIIX[0])[1];
    assertEquals(40f, jiix.boundingBox.width, 0f);
    assertEquals("7/2", result.exactValue);
    assertEquals(3.5, result.value, 0.0);
    assertEquals(3, result.availableNotations.size());
    // The root is a Math block with no value, so its value stays null.
    assertNull(jiix.value);
    // generated and number types are found below expressions and operands alike
    assertTrue(jiix.hasGenerated());
    assertTrue(jiix.hasNumber());
    assertFalse(JIIX.fromString("{\"type\":\"Math\",\"expressions\":[{\"type\":\"+\"}]}").hasGenerated());
  }

  @Test
  public void convertedMeansNoStrokesInTheExpressions()
  {
    assertTrue(JIIX.fromString(SOLVED).isConverted());
    // One stroke anywhere in an expression is enough to mark the content as not converted.
    assertFalse(JIIX.fromString("{\"expressions\":[{\"strokes\":[{}]}]}").isConverted());
  }

  @Test
  public void translateMovesGlyphsSoTheBoxCenterLandsOnTarget()
  {
    JIIX jiix = JIIX.fromString(SOLVED);
    // center x = 10 + 20 + 40 / 2 = 50, center y = 0 + 0 + 10 / 2 = 5
    jiix.translate(new Point(10, 0), new Point(80, 25));

    Glyph glyph = jiix.expressions.iterator().next().operands.toArray(new JIIX[0])[1].glyphs.iterator().next();
    assertEquals(80f, glyph.boundingBox.x, 0f);
    assertEquals(22f, glyph.boundingBox.y, 0f);
    assertEquals(20f, jiix.boundingBox.x, 0f);
  }

  @Test
  public void resizeScalesTheRootBoxAndGlyphsOnly()
  {
    JIIX jiix = JIIX.fromString(SOLVED);
    // A factor of 2 doubles the root box (x 20 to 40, width 40 to 80) and the glyph (x 50 to 100,
    // width 4 to 8). The expression box stays at width 40.
    jiix.resize(2f);

    JIIX equation = jiix.expressions.iterator().next();
    Glyph glyph = equation.operands.toArray(new JIIX[0])[1].glyphs.iterator().next();
    assertEquals(40f, jiix.boundingBox.x, 0f);
    assertEquals(80f, jiix.boundingBox.width, 0f);
    assertEquals(100f, glyph.boundingBox.x, 0f);
    assertEquals(8f, glyph.boundingBox.width, 0f);
    assertEquals(40f, equation.boundingBox.width, 0f);
  }
}
