/*
 * Holds one glyph's bounding box and its left and right side bearings, with value equality and
 * hashing over all three.
 */
package com.evtatec.iink.text;

import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.util.Numbers;

public class GlyphMetrics {
	
	public Rectangle boundingBox;
	
	public float leftSideBearing;
	
	public float rightSideBearing;

	public GlyphMetrics() {
		// Each instance starts with its own all-zero Rectangle rather than a null box, which
		// equals and hashCode would dereference.
		this.boundingBox = new Rectangle(0.0f, 0.0f, 0.0f, 0.0f);
		this.leftSideBearing = 0.0f;
		this.rightSideBearing = 0.0f;
	}

	public GlyphMetrics(float x, float y, float width, float height, float leftSideBearing, float rightSideBearing) {
		// The first four arguments go to the box; the last two are the bearings.
		this.boundingBox = new Rectangle(x, y, width, height);
		this.leftSideBearing = leftSideBearing;
		this.rightSideBearing = rightSideBearing;
	}

	@Override
	public boolean equals(Object obj)
	{
	  if (obj == this)
	    return true;
	
	  if (obj == null || !(obj instanceof GlyphMetrics))
	    return false;
	
	  GlyphMetrics other = (GlyphMetrics) obj;
	
	  // Bounding boxes are compared by value, as hashCode hashes them.
	  return this.boundingBox.equals(other.boundingBox)
	      && this.leftSideBearing == other.leftSideBearing 
          && this.rightSideBearing == other.rightSideBearing;
	}
	
	@Override
	public int hashCode()
	{
	  // Hashes the box by value, as equals compares it.
	  return Numbers.hashCode(leftSideBearing) ^ Numbers.hashCode(rightSideBearing) ^ boundingBox.hashCode();
	}
	
	@Override
	public String toString() {
		// Prints x, y, width, height and then the bearings, the same order as the six-argument
		// constructor.
		return getClass().getSimpleName() + '(' + boundingBox.x + ", " + boundingBox.y + ", " + boundingBox.width + ", " + boundingBox.height + ", " + leftSideBearing + ", " + rightSideBearing + ')';
	}
}
