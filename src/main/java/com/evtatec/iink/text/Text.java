/*
 * Splits a string label into glyphs using an array of exclusive end offsets: glyph i ends at
 * ends[i], and glyph i+1 starts there. The glyph count is therefore ends.length. Lookups by glyph
 * index read straight from that array, and getGlyphCount(begin, end) turns an inclusive offset
 * range back into a glyph count.
 */
package com.evtatec.iink.text;

import java.util.ArrayList;
import java.util.List;

public class Text
{
    private final String label;
    private final int[] ends;


    Text(String label, int[] ends)
    {
        this.label = label;
        // Keeps the caller's array reference; lookups assume its offsets ascend.
        this.ends = ends;
    }

    public final String getLabel()
    {
        return label;
    }

    public final int getGlyphCount()
    {
        return ends.length;
    }

    /**
     * endIndex is inclusive: endIndex+1 must be a glyph end, and beginIndex must be 0 or a glyph
     * end. E.g. ends {1,3,6} with range 1..5 gives end=2, start=0+1=1, count 2.
     */
    public final int getGlyphCount(int beginIndex, int endIndex)
    {
        if (beginIndex > endIndex)
        {
            throw new IllegalArgumentException("beginIndex should be <= endIndex");
        }
        // Boxing into a list allows indexOf, which takes the first match if offsets repeat.
        List<Integer> endsList = new ArrayList<Integer>(ends.length);
        for (int i : ends)
            endsList.add(i);

        int end = endsList.indexOf(endIndex + 1);
        if (end == -1)
            throw new IllegalArgumentException("ending byte not in the end of a glyph");
        int start = 0;
        if (beginIndex != 0)
        {
            start = endsList.indexOf(beginIndex);
            if (start == -1)
                throw new IllegalArgumentException("beginning byte not in the beginning of a glyph");
            start += 1;
        }
        return end - start + 1;
    }

    public final int getGlyphBeginAt(int index)
    {
        if(index >= 0 && index < ends.length)
            return index == 0 ? 0 : ends[index - 1];

        throw new IndexOutOfBoundsException();
    }


    public final int getGlyphEndAt(int index)
    {
        if(index >= 0 && index < ends.length)
            return ends[index];

        throw new IndexOutOfBoundsException();
    }

    public final String getGlyphLabelAt(int index)
    {
        if(index >= 0 && index < ends.length)
            return index == 0 ? label.substring(0, ends[0]) : label.substring(ends[index - 1], ends[index]);

        throw new IndexOutOfBoundsException();
    }
}
