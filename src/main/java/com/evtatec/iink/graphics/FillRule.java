/*
 * Fill rules for paths; NONZERO is the only value.
 */
package com.evtatec.iink.graphics;

public enum FillRule
{
  NONZERO
}
