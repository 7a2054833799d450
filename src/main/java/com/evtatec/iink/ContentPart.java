package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.util.IAutoCloseable;

/**
 * Represent a part of a content package
 *
 * <p>Look {@link ContentPackage#getPart(int)}, {@link ContentPackage#getPart(String)} or
 * {@link ContentPackage#createPart(String)} to create an instance.</p>
 */
public class ContentPart implements IAutoCloseable
{
  //@privatesection

  ContentPackage parent;
  /**
   * Handle to the native part; 0 means closed. The parent package is kept even after close.
   */
  long nativeRef;

  ContentPart(ContentPackage parent, long nativeRef)
  {
    this.parent = parent;
    this.nativeRef = nativeRef;
  }

  //@publicsection

  /**
   * Close the part.
   */
  @Override
  public final void close()
  {
    // Safe to call again: the handle is zeroed after the first destroy, so the native part is
    // never destroyed twice.
    if(nativeRef != 0)
    {
      NativeFunctions.destroyPart(nativeRef);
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
    if(nativeRef == 0)
      throw new IllegalStateException(getClass().getName() + " closed");
  }

  /**
   * Get the parent package owning this part.
   *
   * @return the package
   */
  public final ContentPackage getPackage()
  {
    // Needs no native handle, so it works after close.
    return parent;
  }

  /**
   * Get the part id.
   *
   * @return the id
   */
  public final String getId()
  {
    checkNotClosed();
    return NativeFunctions.getPartId(nativeRef);
  }

  /**
   * Get the part type.
   *
   * @return the type
   */
  public final String getType()
  {
    checkNotClosed();
    return NativeFunctions.getPartType(nativeRef);
  }

  /**
   * Get the part view box.
   *
   * @return the view boundaries of the part.
   */
  public Rectangle getViewBox()
  {
    checkNotClosed();
    return NativeFunctions.getPartViewBox(nativeRef);
  }

  /**
   * Get a copy of the part metadata.
   *
   * @return a copy of the metadata
   */
  public final ParameterSet getMetadata()
  {
    checkNotClosed();
    // Each call returns a new ParameterSet that wraps a copy.
    return new ParameterSet(NativeFunctions.getPartMetadata(nativeRef));
  }

  /**
   * Set metadata to the part.
   *
   * @param metadata part metadata to set
   */
  public final void setMetadata(ParameterSet metadata)
  {
    checkNotClosed();
    metadata.checkNotClosed();
    NativeFunctions.setPartMetadata(nativeRef, metadata.nativeRef);
  }
}
