package com.evtatec.iink.graphics;

import java.util.EnumSet;

/**
 * A path the engine builds and then hands to {@link ICanvas#drawPath(IPath)}.
 */
public interface IPath
{
  /**
   * Groups of path operations a path may not support.
   */
  enum OperationType
  {
    /**
     * Only moveTo and lineTo are declared here, so an unsupported group is drawn with lines.
     */
    CURVE_OPS, QUAD_OPS, ARC_OPS
  }

  /**
   * The operations that this path does not support; the engine then approximates them.
   */
  EnumSet<OperationType> unsupportedOperations();

  void moveTo(float x, float y);

  void lineTo(float x, float y);
}
