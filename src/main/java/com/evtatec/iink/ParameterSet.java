/*
 * Wraps a handle to a native parameter set and forwards typed reads and writes, JSON injection and
 * section lookup by key to NativeFunctions. A handle of 0 marks the wrapper as closed. close
 * releases the native object once and sets the handle to 0, and every accessor calls
 * checkNotClosed first, so use after close throws IllegalStateException instead of passing 0 to
 * native code.
 */
package com.evtatec.iink;

import com.evtatec.util.IAutoCloseable;

@SuppressWarnings("all")
public class ParameterSet implements IAutoCloseable
{
  long nativeRef;

  ParameterSet(long nativeRef)
  {
    this.nativeRef = nativeRef;
  }

  public final void close()
  {
    // Guarded so that a second close does nothing instead of destroying the same handle twice.
    if (nativeRef != 0)
    {
      NativeFunctions.destroyParameterSet(nativeRef);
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

  public final ParameterSet getSection(String section)
  {
    checkNotClosed();
    // Each call returns a new wrapper around its own handle, with its own close, so every section
    // obtained this way needs to be closed separately.
    return new ParameterSet(NativeFunctions.getSection(nativeRef, section));
  }

  public final String getString(String key)
  {
    checkNotClosed();
    return NativeFunctions.getString(nativeRef, key);
  }

  public final String getString(String key, String defaultValue)
  {
    checkNotClosed();
    return NativeFunctions.getString2(nativeRef, key, defaultValue);
  }

  public final void setString(String key, String value)
  {
    checkNotClosed();
    NativeFunctions.setString(nativeRef, key, value);
  }

  public final Boolean getBoolean(String key)
  {
    checkNotClosed();
    return NativeFunctions.getBoolean(nativeRef, key);
  }

  public final Boolean getBoolean(String key, boolean defaultValue)
  {
    checkNotClosed();
    return NativeFunctions.getBoolean2(nativeRef, key, defaultValue);
  }

  public final void setBoolean(String key, Boolean value)
  {
    checkNotClosed();
    NativeFunctions.setBoolean(nativeRef, key, value);
  }

  public final Number getNumber(String key)
  {
    checkNotClosed();
    return NativeFunctions.getNumber(nativeRef, key);
  }

  public final Number getNumber(String key, Number defaultValue)
  {
    checkNotClosed();
    // Numbers reach native code as double, so any Number subclass is accepted, and a null
    // defaultValue throws NullPointerException here. A long above 2^53 can lose precision; for
    // example, 2^53 + 1 arrives as 2^53.
    return NativeFunctions.getNumber2(nativeRef, key, defaultValue.doubleValue());
  }

  public final void setNumber(String key, Number value)
  {
    checkNotClosed();
    // Converted to double in the same way as getNumber's default, with the same precision limit.
    NativeFunctions.setNumber(nativeRef, key, value.doubleValue());
  }

  public final String[] getStringArray(String key)
  {
    checkNotClosed();
    return NativeFunctions.getStringArray(nativeRef, key);
  }

  public final String[] getStringArray(String key, String[] defaultValue)
  {
    checkNotClosed();
    return NativeFunctions.getStringArray2(nativeRef, key, defaultValue);
  }

  public final void setStringArray(String key, String[] value)
  {
    checkNotClosed();
    NativeFunctions.setStringArray(nativeRef, key, value);
  }

  public final void inject(String jsonContent)
  {
    checkNotClosed();
    // Passes the JSON text unchanged; parsing it and applying it to this set both happen in native
    // code.
    NativeFunctions.injectJson(nativeRef, jsonContent);
  }

}
