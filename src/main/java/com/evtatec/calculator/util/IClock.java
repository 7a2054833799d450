package com.evtatec.calculator.util;

/**
 * A clock is any mechanism returning the elapsed time from some origin.
 */
@FunctionalInterface
public interface IClock
{
  /**
   * A time stamp in ms that represents a time lapsed from some fixed origin.
   * The origin naturally depends on the IClock's implementation.
   * The time lag between two successive events is the difference of time stamps.
   */
  long getTime();
}
