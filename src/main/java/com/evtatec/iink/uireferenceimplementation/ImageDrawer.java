/*
 * Serves an export as an IImageDrawer. prepareImage makes the bitmap, the invalidate calls have
 * the renderer draw into it, and saveImage writes it out, so prepareImage must come before the
 * others. Set the background colour before prepareImage and the typefaces before any invalidate.
 */
package com.evtatec.iink.uireferenceimplementation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;

import com.evtatec.iink.IImageDrawer;
import com.evtatec.iink.Renderer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.Map;

/**
 * Draws an export: the renderer draws the asked layers into a bitmap of the prepared size, filled
 * with the background colour, which is then saved as a PNG file.
 */
public class ImageDrawer implements IImageDrawer
{
  private Map<String, Typeface> typefaces;
  private int backgroundColor;
  private Bitmap bitmap;

  public void setTypefaceMap(Map<String, Typeface> typefaces)
  {
    this.typefaces = typefaces;
  }

  /**
   * An Android colour, 0xAARRGGBB.
   */
  public void setBackgroundColor(int backgroundColor)
  {
    this.backgroundColor = backgroundColor;
  }

  @Override
  public void prepareImage(int width, int height)
  {
    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // For example, 0xFFFFFFFF gives an opaque white image, while the unset default 0 leaves it
    // transparent.
    bitmap.eraseColor(backgroundColor);
  }

  @Override
  public void invalidate(Renderer renderer, EnumSet<LayerType> layers)
  {
    invalidate(renderer, 0, 0, bitmap.getWidth(), bitmap.getHeight(), layers);
  }

  @Override
  public void invalidate(Renderer renderer, int x, int y, int width, int height, EnumSet<LayerType> layers)
  {
    // A fresh AndroidCanvas per call starts from the default style, unaffected by earlier calls.
    AndroidCanvas canvas = new AndroidCanvas(new Canvas(bitmap), typefaces);
    // Layers draw from bottom to top: background, model, temporary items, then capture strokes.
    if (layers.contains(LayerType.BACKGROUND))
      renderer.drawBackground(x, y, width, height, canvas);
    if (layers.contains(LayerType.MODEL))
      renderer.drawModel(x, y, width, height, canvas);
    if (layers.contains(LayerType.TEMPORARY))
      renderer.drawTemporaryItems(x, y, width, height, canvas);
    if (layers.contains(LayerType.CAPTURE))
      renderer.drawCaptureStrokes(x, y, width, height, canvas);
  }

  @Override
  public void saveImage(String filename) throws IOException
  {
    try (OutputStream out = new FileOutputStream(filename))
    {
      // PNG is lossless, so the quality value 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
