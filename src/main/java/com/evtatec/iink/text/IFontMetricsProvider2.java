package com.evtatec.iink.text;

public interface IFontMetricsProvider2 extends IFontMetricsProvider {

	/**
	 * Gets the glyph metrics of the given text.
	 * 
	 * @param text The text
	 * @param spans The text span setting the style
	 * @return the glyph metrics
	 */
	GlyphMetrics[] getGlyphMetrics(Text text, TextSpan[] spans);

}
