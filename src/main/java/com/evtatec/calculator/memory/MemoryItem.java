/*
 * Holds one memory entry, serialized by Gson under fixed field names, and turns it into ClipData
 * for drag or copy. An item's identity is its label alone: equals, hashCode and toString use only
 * the label. Two items with the same label but different latex therefore count as the same item.
 */
package com.evtatec.calculator.memory;

import android.content.ClipData;
import android.content.ClipDescription;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.evtatec.calculator.export.ExportContentProvider;
import com.evtatec.iink.MimeType;

public class MemoryItem {
    @SerializedName("label")
    public final String label;

    @SerializedName("latex")
    public final String latex;

    @SerializedName("jiix")
    public final String jiix;

    @SerializedName("timestamp")
    public final long timestamp;

    boolean selected;

    public MemoryItem(String label, String latex, String jiix, long timestamp) {
        this.label = label;
        this.latex = latex;
        this.jiix = jiix;
        this.timestamp = timestamp;
        // New items start selected.
        this.selected = true;
    }

    @Override
    public int hashCode() {
        return label.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof MemoryItem))
            return false;
        MemoryItem item = (MemoryItem) object;
        return label.equals(item.label);
    }

    @Override
    public String toString() {
        return label;
    }

    public ClipData toClipData(String itemId, boolean exportImage) {

        final String[] mimeTypes = exportImage
                ? new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN, "image/png", "application/x-arc-uri-list"}
                : new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN};

        ClipData clipData = new ClipData(label, mimeTypes, new ClipData.Item(label));

        if (exportImage) {
            // The image travels as a content URI from ExportContentProvider, built from itemId,
            // the PNG type and this item's timestamp. The plain-text label stays the first clip
            // item.
            final Uri itemUri = ExportContentProvider.getUri(itemId, MimeType.PNG, timestamp);
            clipData.addItem(new ClipData.Item(itemUri));
        }

        return clipData;
    }
}
