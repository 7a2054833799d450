package com.evtatec;

import com.evtatec.iink.ShadowNativeFunctions;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Robolectric runs the resetters of the shadows that a ShadowProvider knows after each test; this
 * one runs the engine stand-in's (which robolectric.properties registers), so that no test's
 * accepted certificate or read ink reaches the next.
 */
public class StandInResetter implements ShadowProvider
{
  @Override
  public void reset(ClassTracker classTracker)
  {
    // Runs after every test, so certificates and queued ink labels start empty each time.
    ShadowNativeFunctions.reset();
  }

  @Override
  public String[] getProvidedPackageNames()
  {
    // Provides no packages or shadows; this provider exists only for its reset.
    return new String[0];
  }

  @Override
  public Collection<Map.Entry<String, String>> getShadows()
  {
    return Collections.emptyList();
  }
}
