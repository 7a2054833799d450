package com.evtatec.iink;

import com.evtatec.util.IAutoCloseable;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * @class ContentPackage
 *
 * Represent a content package.
 */
public class ContentPackage implements IAutoCloseable
{
  //@privatesection

  Engine engine;

  /**
   * Handle to the native package; 0 means closed, and every public operation checks it first.
   */
  long nativeRef;

  /**
   * The engine is kept so createPart can check part types against it.
   */
  ContentPackage(Engine engine, long nativeRef)
  {
    this.engine = engine;
    this.nativeRef = nativeRef;
  }

  //@publicsection

  /**
   * Close the package.
   */
  @Override
  public final void close()
  {
    // Closing twice is allowed; the handle is zeroed so the native package is destroyed only once.
    if(nativeRef != 0)
    {
      NativeFunctions.destroyPackage(nativeRef);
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
  private final void checkNotClosed()
  {
    if(nativeRef == 0)
      throw new IllegalStateException(getClass().getName() + " closed");
  }

  /**
   * Save changes to the package.
   */
  public final void save() throws IOException
  {
    checkNotClosed();
    NativeFunctions.save(nativeRef);
  }

  /**
   * Save changes to a temporary location in the package.
   */
  public final void saveToTemp() throws IOException
  {
    checkNotClosed();
    NativeFunctions.saveToTemp(nativeRef);
  }

  /**
   * Save changes to another file.
   *
   * @param dstFile the path of the new package
   */
  public final void saveAs(File dstFile) throws IOException
  {
    checkNotClosed();
    NativeFunctions.saveAs(nativeRef, dstFile.getAbsolutePath());
  }

  /**
   * Get the number of parts in the package.
   *
   * @return the number of parts
   */
  public final int getPartCount()
  {
    checkNotClosed();
    return NativeFunctions.getPartCount(nativeRef);
  }

  /**
   * Get a part in the package by index.
   *
   * @param index the index of the part
   *
   * @throws IndexOutOfBoundsException if the part index is out of range
   */
  public final ContentPart getPart(int index) throws IndexOutOfBoundsException
  {
    checkNotClosed();
    // Each call wraps a new native handle in a new ContentPart that the caller must close on its
    // own.
    return new ContentPart(this, NativeFunctions.getPartByIndex(nativeRef, index));
  }

  /**
   * Get a part in the package by ID.
   *
   * @param id id of the part
   *
   * @throws IllegalArgumentException if the part id is invalid
   */
  public final ContentPart getPart(String id) throws IllegalArgumentException
  {
    checkNotClosed();
    return new ContentPart(this, NativeFunctions.getPartById(nativeRef, id));
  }

  /**
   * Get the index of a part in the package.
   *
   * @param part part to search in the package.
   *
   * @return the part index.
   */
  public final int indexOfPart(ContentPart part)
  {
    checkNotClosed();
    // Both objects must be open because both native handles are passed on.
    part.checkNotClosed();
    return NativeFunctions.indexOfPart(nativeRef, part.nativeRef);
  }

  /**
   * Create a new part in the package.
   *
   * @param type type of the part
   *
   * @throws IllegalArgumentException if type is not supported as see
   * {@link Engine#getSupportedPartTypes()}.
   */
  public final ContentPart createPart(String type) throws IllegalArgumentException
  {
    checkNotClosed();

    // The type is checked on the Java side against the engine's list before any native call, so an
    // unsupported type throws here.
    if(!Arrays.asList(this.engine.getSupportedPartTypes()).contains(type))
      throw new IllegalArgumentException("Invalid part type: " + type);

    return new ContentPart(this, NativeFunctions.createPart(nativeRef, type));
  }

  /**
   * Remove a part from the package.
   *
   * @param part part to remove from the package
   *
   * @throws IllegalArgumentException if part is not in the package.
   */
  public final void removePart(ContentPart part) throws IllegalArgumentException
  {
    checkNotClosed();
    part.checkNotClosed();
    NativeFunctions.removePart(nativeRef, part.nativeRef);
  }

  /**
   * Clone a part to the current package.
   *
   * @param otherPart part to clone
   *
   * @return the clone of the part
   */
  public final ContentPart clonePart(ContentPart otherPart)
  {
    checkNotClosed();
    otherPart.checkNotClosed();
    return new ContentPart(this, NativeFunctions.clonePart(nativeRef, otherPart.nativeRef));
  }

  /**
   * Extract an object from the package.
   *
   * @param location the location of the object in the package
   * @param dstFile the path to extract the object to.
   *
   * @throws IllegalArgumentException if the location is not found
   * @throws IOException when the extraction fails on an IO issue
   */
  public final void extractObject(String location, File dstFile) throws IOException, IllegalArgumentException
  {
    checkNotClosed();
    NativeFunctions.extractObject(nativeRef, location, dstFile.getAbsolutePath());
  }

  /**
   * Return a copy of the package metadata.
   *
   * @return a <code>ParameterSet</code> containing the metadata
   */
  public final ParameterSet getMetadata()
  {
    checkNotClosed();
    // The returned ParameterSet wraps a new native handle holding a copy, so edits reach the
    // package only through setMetadata.
    return new ParameterSet(NativeFunctions.getPackageMetadata(nativeRef));
  }

  /**
   * Set metadata to the package.
   *
   * @param metadata package metadata to set
   */
  public final void setMetadata(ParameterSet metadata)
  {
    checkNotClosed();
    // The metadata object must still be open; its native handle is read here.
    metadata.checkNotClosed();
    NativeFunctions.setPackageMetadata(nativeRef, metadata.nativeRef);
  }
}
