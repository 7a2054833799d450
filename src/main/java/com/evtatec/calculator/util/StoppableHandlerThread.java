package com.evtatec.calculator.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A HandlerThread with a handler and the ability to check its state before working.
 */
public class StoppableHandlerThread extends HandlerThread
{
  protected Handler mHandler;

  /**
   * Constructs a HandlerThread but do not initialize its handler yet.
   *
   * @param name The name of the thread.
   */
  public StoppableHandlerThread(String name)
  {
    super(name);
  }

  /**
   * Requests must only be posted when this is true: the handler is created after start and cleared
   * on quit, so it may be null at either end of the thread's life.
   */
  public synchronized boolean isReady()
  {
    return null != mHandler && isAlive() && null != getLooper();
  }

  @Override
  public synchronized boolean quitSafely()
  {
    // The handler is cleared before quitting, under the same lock as isReady, so no new message is
    // posted to a looper that is shutting down.
    mHandler = null;
    return super.quitSafely();
  }

  @Override
  public synchronized boolean quit()
  {
    mHandler = null;
    return super.quit();
  }
}
