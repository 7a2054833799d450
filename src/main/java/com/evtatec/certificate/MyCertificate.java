package com.evtatec.certificate;

/**
 * The licence key that the app passes to Engine.create. The app ships no key: the engine refuses
 * it.
 */
public final class MyCertificate
{
  public static byte[] getBytes()
  {
    // A new array on each call.
    return new byte[0];
  }
}
