/*
 * Pairs a begin and end position with the Style for that range; fields are set only by the
 * constructor.
 */
package com.evtatec.iink.text;

import com.evtatec.iink.graphics.Style;

public class TextSpan
{
	private int beginPosition;
	private int endPosition;
	private Style style;

	public TextSpan(int beginPosition, int endPosition, Style style)
	{
		// Stored as given, with no check on the order of the positions or on a null style.
		this.beginPosition = beginPosition;
		this.endPosition = endPosition;
		this.style = style;
	}

	public int getBeginPosition() {
		return beginPosition;
	}

	public int getEndPosition() {
		return endPosition;
	}

	public Style getStyle() {
		return style;
	}
}
