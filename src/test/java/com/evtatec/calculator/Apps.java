package com.evtatec.calculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.evtatec.calculator.settings.Settings;
import com.evtatec.calculator.tutorial.TutorialHelperKt;
import com.evtatec.calculator.util.IClock;
import com.evtatec.iink.MimeType;
import com.evtatec.iink.ShadowNativeFunctions;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Waits for the app's background threads, running the main looper meanwhile; starts the app
 * behind its licence and works its controls.
 */
final class Apps
{
  private Apps()
  {
  }

  /**
   * The app with a clock that a test moves: history timestamps and the rating prompt follow it.
   */
  public static class ClockedApplication extends CalculatorApplication
  {
    long now = System.currentTimeMillis();

    @Override
    public IClock getClock()
    {
      return () -> now;
    }
  }

  /**
   * The first non-null value of the supplier, asked until 10 s have passed.
   */
  static <T> T waitFor(Supplier<T> supplier)
  {
    long end = System.currentTimeMillis() + 10_000;
    T value;
    while ((value = supplier.get()) == null && System.currentTimeMillis() < end)
    {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.yield();
    }
    return value;
  }

  /**
   * Waits until the app's background task thread has run what it was given, then runs the main
   * looper.
   */
  static void idle()
  {
    BackgroundTaskHandlerThread tasks = ((CalculatorApplication)RuntimeEnvironment.getApplication()).getBackgroundTaskHandlerThread();
    waitFor(() -> tasks.isIdle() ? tasks : null);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Runs the main looper through the given time of its clock: animations and transitions end.
   */
  static void run(long millis)
  {
    ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
  }

  /**
   * The app, made after the engine stand-in was told to accept the licence.
   */
  static Application licensed()
  {
    ShadowNativeFunctions.acceptCertificates();
    return RuntimeEnvironment.getApplication();
  }

  /**
   * The main screen of a licensed app whose consent and tutorial are done, its editor ready.
   */
  static ActivityController<MainActivity> mainScreen()
  {
    Application application = licensed();
    Settings.setUserConsentDone(application, true);
    TutorialHelperKt.setTutorialCompleted(application);
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    waitFor(main.get()::getEditor);
    return main;
  }

  /**
   * A finger's stroke on the editor, which the engine stand-in reads as the given text.
   */
  static void write(MainActivity activity, String text)
  {
    ShadowNativeFunctions.readNextInkAs(text);
    View editor = activity.findViewById(R.id.editor_view);
    long t = SystemClock.uptimeMillis();
    editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
    editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 380, 0));
    editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 300, 0));
    idle();
  }

  /**
   * The editor's content as text, once the background tasks are done.
   */
  static String text(MainActivity activity)
  {
    idle();
    try
    {
      return activity.getEditor().export_(null, MimeType.TEXT);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * The screen the app asked to start last.
   */
  static Intent started()
  {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /**
   * Clicks a toolbar's navigation button (close, back or up).
   */
  static void clickNavigation(Toolbar toolbar)
  {
    for (int i = 0; i < toolbar.getChildCount(); i++)
      if (toolbar.getChildAt(i) instanceof ImageButton)
        toolbar.getChildAt(i).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Gives the device a browser, which the app asks for before it opens a link.
   */
  static void installBrowser() throws PackageManager.NameNotFoundException
  {
    ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("https");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
  }
}
