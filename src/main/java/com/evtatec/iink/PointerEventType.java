package com.evtatec.iink;

/**
 * Kind of a pointer event.
 */
public enum PointerEventType
{
  /**
   * A pointer's events run DOWN, then MOVEs, then UP or CANCEL.
   */
  DOWN, MOVE, UP, CANCEL
}
