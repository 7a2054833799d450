/*
 * Called with the Renderer whose view transform just changed.
 */
package com.evtatec.iink;

public interface IRendererListener
{
  void viewTransformChanged(Renderer renderer);
}
