package com.evtatec.iink.priv;

public final class R
{
  private R()
  {}
}
