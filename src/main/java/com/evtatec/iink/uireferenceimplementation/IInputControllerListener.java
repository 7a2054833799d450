package com.evtatec.iink.uireferenceimplementation;

/**
 * Told of the gestures that an {@link InputController} sees, in view pixels; returning true takes
 * the gesture, and the stroke it began is then cancelled in the editor.
 */
public interface IInputControllerListener
{
  boolean onSingleTap(float x, float y);

  /**
   * Called while the pointer is still down; true cancels the strokes under way at once.
   */
  boolean onLongPress(float x, float y);
}
