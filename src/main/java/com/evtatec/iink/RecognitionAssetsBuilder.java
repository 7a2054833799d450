/*
 * Wraps a native builder handle. Callers compile text data of a given type, read back the
 * compilation errors and store the result to a file, and each call is forwarded to
 * NativeFunctions. close sets the handle to 0 once, and any later call throws
 * IllegalStateException.
 */
package com.evtatec.iink;

import com.evtatec.util.IAutoCloseable;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("all")
public class RecognitionAssetsBuilder implements IAutoCloseable
{
  long nativeRef;

  RecognitionAssetsBuilder(long nativeRef) {
    this.nativeRef = nativeRef;
  }

  public final void close()
  {
    if (nativeRef != 0)
    {
      NativeFunctions.destroyRecognitionAssetsBuilder(nativeRef);
      nativeRef = 0;
    }
  }

  public final boolean isClosed()
  {
    return nativeRef == 0;
  }

  protected final void checkNotClosed()
  {
    if (nativeRef == 0)
    {
      throw new IllegalStateException(getClass().getName() + " closed");
    }
  }

  public final String[] getSupportedRecognitionAssetsTypes()
  {
    checkNotClosed();
    return NativeFunctions.getSupportedRecognitionAssetsTypes(nativeRef);
  }

  public void compile(String type, String data) throws IllegalArgumentException, RuntimeException
  {
    checkNotClosed();
    NativeFunctions.compile(nativeRef, type, data);
  }

  public final String getCompilationErrors()
  {
    checkNotClosed();
    return NativeFunctions.getCompilationErrors(nativeRef);
  }

  public void store(File output) throws IOException
  {
    checkNotClosed();
    // Only the absolute path reaches native code, so a relative File is resolved against the
    // process working directory first.
    NativeFunctions.store(nativeRef, output.getAbsolutePath());
  }

}
