package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.util.IAutoCloseable;

public class DragAndDropSession implements IAutoCloseable
{
  //@privatesection

  long nativeRef;

  /**
   * Handle to the native session; 0 means closed.
   */
  DragAndDropSession(long nativeRef)
  {
    this.nativeRef = nativeRef;
  }

  //@publicsection

  /**
   * Close the drag and drop session.
   */
  @Override
  public void close()
  {
    // Closing more than once does nothing after the first call because the handle is reset to 0.
    if(nativeRef != 0)
    {
      NativeFunctions.destroyDragAndDropSession(nativeRef);
      nativeRef = 0;
    }
  }

  public final boolean isClosed()
  {
    return nativeRef == 0;
  }

  /**
   * Throw an exception if the object is closed.
   */
  final void checkNotClosed()
  {
    // Every operation calls this first, so use after close throws IllegalStateException instead of
    // passing a 0 handle to native code.
    if(nativeRef == 0)
      throw new IllegalStateException(getClass().getName() + " closed");
  }

  /**
   * Check if payload can be drop at this coordinate.
   *
   * @param x coordinate
   * @param y coordinate
   *
   * @return true if payload can be drop
   */
  public final boolean canDrop(float x, float y)
  {
    checkNotClosed();
    return NativeFunctions.dragAndDropCanDrop(nativeRef, x, y);
  }

  /**
   * Starts the drag and drop sequence.
   *
   * @param x coordinate
   * @param y coordinate
   */
  public final void start(float x, float y)
  {
    checkNotClosed();
    NativeFunctions.dragAndDropStart(nativeRef, x, y);
  }

  /**
   * Updates the drag and drop sequence.
   *
   * @param x coordinate
   * @param y coordinate
   */
  public final void update(float x, float y)
  {
    checkNotClosed();
    NativeFunctions.dragAndDropUpdate(nativeRef, x, y);
  }

  /**
   * Drops the payload.
   *
   * @param x coordinate
   * @param y coordinate
   */
  public final void drop(float x, float y)
  {
    checkNotClosed();
    NativeFunctions.dragAndDropDrop(nativeRef, x, y);
  }

  /**
   * Cancels the drag and drop sequence.
   */
  public final void cancel()
  {
    checkNotClosed();
    NativeFunctions.dragAndDropCancel(nativeRef);
  }

  /**
   * Defines the dimension of dragged objects and payload items.
   *
   * @param size boundaries that include the dragged selection
   */
  public final void setDragItemSize(Rectangle size)
  {
    checkNotClosed();
    NativeFunctions.dragAndDropSetDragItemSize(nativeRef, size);
  }

  /**
   * Returns the dimension of dragged objects and payload items.
   *
   * @return Dimension of dragged objects and payload items.
   */
  public final Rectangle getDragItemSize()
  {
    checkNotClosed();
    return NativeFunctions.dragAndDropGetDragItemSize(nativeRef);
  }
}
