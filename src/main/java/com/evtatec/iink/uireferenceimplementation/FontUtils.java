package com.evtatec.iink.uireferenceimplementation;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the app's fonts and picks the typeface for the font properties that the renderer gives.
 */
public final class FontUtils
{
  private static final String TAG = "FontUtils";
  private static final String FONTS_DIR = "fonts";

  private FontUtils()
  {
  }

  /**
   * The typefaces of the font files in assets/fonts, keyed by file name without its extension,
   * which is the family name that the stylesheet uses; empty when there are none.
   */
  public static Map<String, Typeface> loadFontsFromAssets(AssetManager assets)
  {
    Map<String, Typeface> typefaces = new HashMap<>();
    try
    {
      for (String file : assets.list(FONTS_DIR))
      {
        // For example, Roboto-Medium.ttf gives Roboto-Medium; only the last dot counts.
        String family = file.substring(0, file.lastIndexOf('.'));
        typefaces.put(family, Typeface.createFromAsset(assets, FONTS_DIR + "/" + file));
      }
    }
    catch (IOException e)
    {
      // Fonts loaded before the exception stay in the map.
      Log.e(TAG, "Error while loading the fonts", e);
    }
    return typefaces;
  }

  /**
   * The typeface of the family from the map, else the system's; italic for the "italic" style
   * and bold from weight 700.
   */
  static Typeface getTypeface(Map<String, Typeface> typefaces, String family, String style, int weight)
  {
    // For example, "italic" at weight 700 gives BOLD_ITALIC, and weight 600 stays regular.
    int typefaceStyle = ("italic".equals(style) ? Typeface.ITALIC : Typeface.NORMAL)
        | (weight >= 700 ? Typeface.BOLD : Typeface.NORMAL);
    Typeface typeface = typefaces.get(family);
    // A family missing from the map is looked up by name among the system fonts.
    return typeface != null ? Typeface.create(typeface, typefaceStyle) : Typeface.create(family, typefaceStyle);
  }
}
