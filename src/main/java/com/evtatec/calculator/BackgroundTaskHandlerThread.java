package com.evtatec.calculator;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evtatec.calculator.util.StoppableHandlerThread;

/**
 * Runs posted Runnables one at a time on a single looper thread and counts how many queued ones
 * have not finished yet.
 */
public class BackgroundTaskHandlerThread extends StoppableHandlerThread
{
  private static final String TAG = BackgroundTaskHandlerThread.class.getSimpleName();


  public interface Provider
  {
    boolean hasBackgroundTaskHandlerThread();
    BackgroundTaskHandlerThread getBackgroundTaskHandlerThread();
  }


  private static final int GENERIC_ASYNC_MSG = -1;
  private static final int USER_ASYNC_MSG = -2;
  /** arg1 of a delayed task's message, which is not counted. */
  private static final int DELAYED_TASK = 1;

  /**
   * Queued-but-unfinished tasks from executeAsync; delayed tasks are not counted, so isIdle
   * ignores them.
   */
  private int mPendingCount;


  public BackgroundTaskHandlerThread()
  {
    super(TAG);
  }


  @Override
  public synchronized void start()
  {
    super.start();
    // The handler must be built after super.start(), because getLooper() needs the thread running
    // to return its looper.
    mHandler = new Handler(getLooper())
    {
      @Override
      public void handleMessage(Message msg)
      {
        onMessage(msg);
      }
    };
  }


  public synchronized boolean isIdle()
  {
    // A thread that is not ready is reported idle, so callers waiting for idle never block on a
    // stopped thread.
    return !isReady() || (mPendingCount == 0);
  }


  private void onMessage(Message msg)
  {
    // Only the two task codes carry a Runnable in obj; any other message is ignored.
    if (msg.what == GENERIC_ASYNC_MSG || msg.what == USER_ASYNC_MSG)
    {
      try
      {
        ((Runnable) msg.obj).run();
      }
      catch (Exception e)
      {
        // Exceptions are logged and reported instead of rethrown, so one failing task does not
        // kill the looper thread for later tasks.
        Log.e(TAG, "Unexpected error in background task", e);
        FirebaseCrashlytics.getInstance().recordException(e);
      }
      finally
      {
        synchronized (this)
        {
          // Clamped at zero because close() may reset the count while a task is still running;
          // without the clamp that task's decrement would make it -1. Delayed tasks were never
          // counted.
          if (msg.arg1 != DELAYED_TASK)
            mPendingCount = Math.max(0, --mPendingCount);
        }
      }
    }
  }


  /**
   * Executes the given runnable after any subsequent, and possibly pending, asynchronous runnable.
   *
   * @param runnable runnable to be executed asynchronously
   */
  public void executeAsync(Runnable runnable)
  {
    this.executeAsync(runnable, false);
  }


  /**
   * Executes the given runnable after any subsequent, and possibly pending, asynchronous runnable.<br/>
   * If userAction is true, and a user action message is pending, the runnable won't be executed.
   *
   * @param runnable   runnable to be executed asynchronously
   * @param userAction specifies if this corresponds to a user action
   */
  public void executeAsync(Runnable runnable, boolean userAction)
  {
    if (isReady())
    {
      synchronized (this)
      {
        // Drops a new user action while an earlier one is still queued, so repeated taps collapse
        // into one run; the check and send share the lock to keep that atomic.
        if (userAction && mHandler.hasMessages(USER_ASYNC_MSG))
        {
          return;
        }
        int what = userAction ? USER_ASYNC_MSG : GENERIC_ASYNC_MSG;
        if (mHandler.sendMessage(mHandler.obtainMessage(what, runnable)))
        {
          // Counted only when the send succeeds, so a refused message cannot leave isIdle stuck at
          // false.
          ++mPendingCount;
        }
      }
    }
  }


  public void executeDelayed(Runnable runnable, int delay)
  {
    if (isReady())
    {
      // Delayed tasks are sent as generic messages but never counted, so their arg1 marks them
      // for the finally block to skip the decrement.
      mHandler.sendMessageDelayed(mHandler.obtainMessage(GENERIC_ASYNC_MSG, DELAYED_TASK, 0, runnable), delay);
    }
  }


  public void cancelDelayedRunnable(Runnable runnable)
  {
    if (isReady())
    {
      // Removes only delayed or generic messages whose obj is this exact Runnable instance.
      mHandler.removeMessages(GENERIC_ASYNC_MSG, runnable);
    }
  }


  /**
   * Drops queued tasks but does not stop the thread; a task already running still finishes.
   */
  public synchronized void close()
  {
    mHandler.removeMessages(GENERIC_ASYNC_MSG);
    mHandler.removeMessages(USER_ASYNC_MSG);
    mPendingCount = 0;
  }
}
