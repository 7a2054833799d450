package com.evtatec.iink.uireferenceimplementation;

import android.graphics.Path;

import com.evtatec.iink.graphics.IPath;

import java.util.EnumSet;

/**
 * The renderer's path as an android.graphics.Path, whose moveTo and lineTo it uses as they are.
 */
class AndroidPath extends Path implements IPath
{
  /**
   * Only lines are offered, so the renderer approximates curves, quadratics and arcs with them.
   */
  @Override
  public EnumSet<OperationType> unsupportedOperations()
  {
    // Every group is unsupported, so curves reach this path only as lines.
    return EnumSet.allOf(OperationType.class);
  }
}
