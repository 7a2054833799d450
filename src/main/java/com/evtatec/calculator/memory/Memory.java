/*
 * Keeps the calculator's memory as an ordered list of items that are unique by label, and saves or
 * restores it as JSON with Gson. A drag takes two calls. setDraggedData records the carried item.
 * drop then inserts it at a position, but only when no item with that label is present, and clears
 * the record. Selection is stored on the items themselves and is set by setSelectedEntry.
 */
package com.evtatec.calculator.memory;

import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Memory
{
  public interface MemoryListener
  {
    void onMemorySelected(MemoryItem item, View v);
    void onMemoryDragged(MemoryItem item, View v);
  }

  public static final int NO_POSITION = -1;

  private List<MemoryItem> mItems = new ArrayList<>();
  private MemoryItem mCurrentlyDraggedData;

  public String toJson()
  {
    if (mItems.isEmpty())
    {
      // An empty memory saves as an empty string, which fromJson reads back as an empty memory.
      return "";
    }
    return new Gson().toJson(mItems);
  }

  public void fromJson(String data)
  {
    mItems.clear();
    if (data != null && !data.trim().isEmpty())
    {
      TypeToken<Collection<MemoryItem>> token = new TypeToken<Collection<MemoryItem>>()
      {
      };
      mItems.addAll(new Gson().<Collection<MemoryItem>>fromJson(data, token.getType()));
    }
  }

  public int getCount()
  {
    return mItems.size();
  }

  public boolean hasItem(MemoryItem memoryItem)
  {
    return memoryItem != null && mItems.contains(memoryItem);
  }

  public void addItem(MemoryItem memoryItem)
  {
    // Items are equal when their labels are equal, so an item whose label is already stored is
    // rejected even if its latex differs.
    if (memoryItem == null || hasItem(memoryItem))
    {
      throw new IllegalArgumentException(memoryItem == null ? "null" : memoryItem.label);
    }
    mItems.add(memoryItem);
  }

  public boolean removeItem(MemoryItem memoryItem)
  {
    return mItems.remove(memoryItem);
  }

  public MemoryItem getItem(int index)
  {
    if (index < 0 || index >= mItems.size())
    {
      throw new IllegalArgumentException("Invalid index " + index);
    }
    return mItems.get(index);
  }

  public void clear()
  {
    mItems.clear();
  }

  public List<MemoryItem> getAllItems()
  {
    return mItems;
  }

  public boolean isEmpty()
  {
    return mItems.isEmpty();
  }

  public void setDraggedData(MemoryItem memoryItem)
  {
    mCurrentlyDraggedData = memoryItem;
  }

  public MemoryItem getDraggedData()
  {
    return mCurrentlyDraggedData;
  }

  public boolean canDrop()
  {
    return !hasItem(mCurrentlyDraggedData);
  }

  public int drop(int itemPositionToDropAt)
  {
    if (canDrop() && mCurrentlyDraggedData != null)
    {
      // The position must be from 0 to the item count inclusive, or List.add throws; with 3 items,
      // position 3 appends at the end.
      mItems.add(itemPositionToDropAt, mCurrentlyDraggedData);
      mCurrentlyDraggedData = null;
      return itemPositionToDropAt;
    }
    else
    {
      return NO_POSITION;
    }
  }

  public void setSelectedEntry(MemoryItem memoryItem)
  {
    for (MemoryItem item : mItems)
    {
      // This compares references, so only that exact instance is selected; a null argument selects
      // every item.
      item.selected = memoryItem == null || item == memoryItem;
    }
  }
}
