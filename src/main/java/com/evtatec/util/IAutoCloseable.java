package com.evtatec.util;

/**
 * An object holding a native handle that is released by close.
 */
public interface IAutoCloseable
{
  /**
   * Releases the native handle held by this object.
   */
  void close();
}
