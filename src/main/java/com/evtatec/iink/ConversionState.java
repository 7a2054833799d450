package com.evtatec.iink;

/**
 * Conversion state of a block. The native side encodes each state as the bit 1 << ordinal.
 */
public enum ConversionState
{
  /**
   * The order fixes the bits: HANDWRITING 1, DIGITAL_PUBLISH 2, DIGITAL_EDIT 4.
   */
  HANDWRITING, DIGITAL_PUBLISH, DIGITAL_EDIT
}
