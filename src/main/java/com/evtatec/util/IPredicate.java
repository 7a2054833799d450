package com.evtatec.util;

/**
 * A test on one value.
 */
public interface IPredicate<T>
{
  /**
   * True if the value passes this test, false if it does not.
   */
  boolean test(T value);
}
