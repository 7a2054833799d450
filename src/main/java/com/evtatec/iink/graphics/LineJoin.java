/*
 * Each name must match a Paint.Join constant, because AndroidCanvas maps by name.
 */
package com.evtatec.iink.graphics;

public enum LineJoin
{
  MITER
}
