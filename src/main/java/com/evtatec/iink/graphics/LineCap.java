/*
 * Each name must match a Paint.Cap constant, because AndroidCanvas maps by name.
 */
package com.evtatec.iink.graphics;

public enum LineCap
{
  BUTT
}
