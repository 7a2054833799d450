package com.evtatec.calculator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.Supplier;

/**
 * Waits for the app's background threads, running the main looper meanwhile.
 */
final class Apps
{
  private Apps()
  {
  }

  /**
   * The first non-null value of the supplier, asked until 10 s have passed.
   */
  static <T> T waitFor(Supplier<T> supplier)
  {
    long end = System.currentTimeMillis() + 10_000;
    T value;
    while ((value = supplier.get()) == null && System.currentTimeMillis() < end)
    {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.yield();
    }
    return value;
  }
}
