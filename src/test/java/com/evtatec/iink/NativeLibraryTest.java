/*
 * Checks NativeLibrary.getLayerSet, which turns a bit mask into a set of layer types where bit n
 * stands for the type of ordinal n.
 */
package com.evtatec.iink;

import static org.junit.Assert.assertEquals;

import com.evtatec.iink.IRenderTarget.LayerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest
{
  @Test
  public void layerMaskBitsAreLayerOrdinals()
  {
    // 6 is binary 110, so bits 1 and 2 are set, giving ordinals 1 (MODEL) and 2 (TEMPORARY).
    assertEquals(EnumSet.of(LayerType.MODEL, LayerType.TEMPORARY), NativeLibrary.getLayerSet(6));
    // 0xFF sets more bits than there are layer types; the extra bits add nothing and the result is
    // every type.
    assertEquals(EnumSet.allOf(LayerType.class), NativeLibrary.getLayerSet(0xFF));
    assertEquals(EnumSet.noneOf(LayerType.class), NativeLibrary.getLayerSet(0));
  }
}
