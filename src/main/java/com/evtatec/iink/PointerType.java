/*
 * Names the three kinds of input a pointer event can come from.
 */
package com.evtatec.iink;

public enum PointerType {
  PEN, TOUCH, ERASER
}
