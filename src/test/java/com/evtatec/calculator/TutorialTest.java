/*
 * Checks both first-run tutorial forms and their shared five-slide walk. firstRun accepts the
 * licence and records consent, so bootstrap goes straight to the tutorial path. On a phone-sized
 * screen the tutorial is its own activity: done finishes it, and its result code is passed back to
 * bootstrap, which then starts the main screen. On sw600dp-land the main screen opens with the
 * tutorial as a dialog fragment, which done removes while the main screen stays. walkToDone works
 * on any view that holds the tutorial's buttons, so both forms share it.
 */
package com.evtatec.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;

import com.evtatec.calculator.settings.Settings;
import com.evtatec.calculator.tutorial.TutorialActivity;
import com.evtatec.calculator.tutorial.TutorialHelperKt;
import com.evtatec.iink.ShadowNativeFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * On the first run the tutorial shows full screen on phones and as a popup beside the editor
 * on large screens; its five slides end with done, which records its completion.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TutorialTest
{
  @Test
  public void theFirstRunTutorialIsFullScreenAndDoneLeadsToTheMainScreen()
  {
    Application application = firstRun();
    BootstrapActivity bootstrap = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
    // Apps.started gives the intent bootstrap just started, which is then used to build the
    // tutorial activity.
    Intent intent = Apps.started();
    TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
    // No way out but through the slides.
    assertEquals(0, tutorial.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

    // The content view is passed because the tutorial's buttons sit inside the activity layout
    // here, not in a fragment.
    walkToDone(tutorial.findViewById(android.R.id.content));
    assertTrue(TutorialHelperKt.isTutorialCompleted(application));
    assertTrue(tutorial.isFinishing());
    // Robolectric does not deliver results between activities by itself, so the tutorial's result
    // is handed to bootstrap by hand, and bootstrap then starts the main screen.
    shadowOf(bootstrap).receiveResult(intent, shadowOf(tutorial).getResultCode(), null);
    assertEquals(MainActivity.class.getName(), Apps.started().getComponent().getClassName());
  }

  @Test
  @Config(qualifiers = "sw600dp-land")
  public void onLargeScreensTheFirstRunTutorialIsAPopupOverTheMainScreen()
  {
    Application application = firstRun();
    Robolectric.buildActivity(BootstrapActivity.class).setup();
    MainActivity main = Robolectric.buildActivity(MainActivity.class, Apps.started()).setup().get();
    // In the popup form the tutorial is a dialog fragment under this tag, shown over the main
    // screen.
    DialogFragment popup = (DialogFragment)main.getSupportFragmentManager().findFragmentByTag("TutorialFragmentTag");
    assertTrue(popup.getDialog().isShowing());

    walkToDone(popup.getView());
    assertTrue(TutorialHelperKt.isTutorialCompleted(application));
    // Done removes the popup fragment, but the main screen stays open.
    assertNull(main.getSupportFragmentManager().findFragmentByTag("TutorialFragmentTag"));
    assertFalse(main.isFinishing());
  }

  /**
   * The app behind a licence that the engine stand-in accepts, its consent given, on its first run.
   */
  private static Application firstRun()
  {
    ShadowNativeFunctions.acceptCertificates();
    Application application = RuntimeEnvironment.getApplication();
    Settings.setUserConsentDone(application, true);
    return application;
  }

  /**
   * Goes through the five slides, with a step back, and clicks done on the last.
   */
  private static void walkToDone(View tutorial)
  {
    // The buttons are looked up inside the given view, so the same walk serves the activity and
    // the popup.
    View back = tutorial.findViewById(R.id.tutorial_back_button);
    View next = tutorial.findViewById(R.id.tutorial_next_button);
    View done = tutorial.findViewById(R.id.tutorial_done_button);
    // On the first slide there is nothing to go back to, so back is hidden.
    assertEquals(View.GONE, back.getVisibility());
    // The loop runs four times, moving from slide 1 to slide 5, and checks that done stays hidden
    // on slides 1 to 4.
    for (int slide = 1; slide < 5; slide++)
    {
      assertEquals(View.GONE, done.getVisibility());
      next.performClick();
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Stepping back to slide 4 checks that done hides again, so it is not left visible once shown.
    back.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE, done.getVisibility());
    // Moving forward to slide 5 again swaps next for done.
    next.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE, next.getVisibility());
    assertEquals(View.VISIBLE, done.getVisibility());
    done.performClick();
    // Each click is followed by idling, so the slide change and the recording of completion run
    // before the caller's checks.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
