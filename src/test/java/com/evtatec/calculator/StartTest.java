/*
 * Drives the launch flow under Robolectric and checks where the user lands. Each test builds
 * BootstrapActivity and reads the next activity it started from the application shadow. Without a
 * licence that is the certificate screen and its store link; on a first run it is the consent
 * dialog, then the tutorial or the main screen. Tests that need a licence call licensedApplication
 * before anything else touches the application. consentDialog finds the consent fragment by its
 * tag and hands back its dialog. Clicks are followed by idling the main looper, so posted work
 * runs before the assertions.
 */
package com.evtatec.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The start, as the manifest joins the app. The application is made when a test
 * first asks for it, so that a test can tell the engine stand-in to accept the licence first.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest
{
  @Test
  public void withoutLicenceTheCertificateScreenSendsToTheStore()
  {
    Application application = RuntimeEnvironment.getApplication();
    ActivityController<BootstrapActivity> bootstrap = Robolectric.buildActivity(BootstrapActivity.class).setup();
    assertTrue(bootstrap.get().isFinishing());

    // The application shadow queues every started intent, so the first one read is the one
    // bootstrap started.
    Intent started = shadowOf(application).getNextStartedActivity();
    assertEquals(InvalidCertificateActivity.class.getName(), started.getComponent().getClassName());
    InvalidCertificateActivity certificate = Robolectric.buildActivity(InvalidCertificateActivity.class, started).setup().get();
    certificate.findViewById(R.id.invalid_certificate_goto_store).performClick();

    // The store button's intent is a view of the market details page for this very package.
    Intent store = shadowOf(application).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals(Uri.parse("market://details?id=" + application.getPackageName()), store.getData());

    // With neither a store nor a browser, the button opens nothing and the screen stays.
    shadowOf(application).checkActivities(true);
    // With checkActivities on, starting an intent that nothing resolves throws, so this click
    // passes only if the screen handles that failure itself.
    certificate.findViewById(R.id.invalid_certificate_goto_store).performClick();
    assertNull(shadowOf(application).getNextStartedActivity());
  }

  @Test
  public void firstRunAsksConsentThenShowsTheFullScreenTutorial()
  {
    // The licence has to be accepted before this first call creates the application, or bootstrap
    // would take the certificate path as in the test above.
    Application application = licensedApplication();
    BootstrapActivity bootstrap = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
    AlertDialog dialog = consentDialog(bootstrap);
    // The defaults are no app analytics, crash reports: both are flipped.
    ListView choices = dialog.getListView();
    // Clicking positions 0 and 1 toggles each choice once, so analytics goes from off to on and
    // crash reports from on to off.
    choices.performItemClick(choices.getChildAt(0), 0, 0);
    choices.performItemClick(choices.getChildAt(1), 1, 1);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling runs the work the positive button posted, so the consent is saved and the next screen
    // started before the checks.
    shadowOf(Looper.getMainLooper()).idle();

    // A fresh Settings reads the stored choices back, which shows they were persisted and not only
    // held by the dialog.
    Settings settings = new Settings(application, null);
    assertTrue(Settings.isUserConsentDone(application));
    assertTrue(settings.isAppAnalyticsEnabled());
    assertFalse(settings.isCrashReportsEnabled());
    assertEquals(TutorialActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());

    // A second run asks nothing more.
    BootstrapActivity second = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
    // Once consent is recorded, bootstrap never adds the consent fragment, so looking it up by tag
    // finds nothing.
    assertNull(second.getSupportFragmentManager().findFragmentByTag("UserConsentDialogFragmentTag"));
    assertEquals(TutorialActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void refusingBothAnalyticsAndCrashReportsStartsTheirResetBeforeAnyScreen()
  {
    // The cast is needed to reach hasBackgroundTaskHandlerThread, which Application does not have.
    CalculatorApplication application = (CalculatorApplication) licensedApplication();
    BootstrapActivity bootstrap = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
    AlertDialog dialog = consentDialog(bootstrap);
    ListView choices = dialog.getListView();
    // Only crash reports is toggled, from on to off, while analytics keeps its default of off, so
    // both end up refused.
    choices.performItemClick(choices.getChildAt(1), 1, 1);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    // The reset task has a running thread to run on, which no screen has started yet.
    assertTrue(application.hasBackgroundTaskHandlerThread());
  }

  /**
   * The sw600dp-land qualifier makes a large landscape screen, where the test expects no
   * full-screen tutorial.
   */
  @Test
  @Config(qualifiers = "sw600dp-land")
  public void withoutFullScreenTutorialConsentLeadsToTheMainScreenWithItsTutorial()
  {
    Application application = licensedApplication();
    BootstrapActivity bootstrap = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
    // Accepting with the defaults untouched is enough to move past the dialog.
    consentDialog(bootstrap).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    Intent main = shadowOf(application).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    // Instead of a full-screen tutorial, the main screen is told through this extra to show its
    // tutorial popup.
    assertTrue(main.getBooleanExtra("ShowTutorialPopupKey", false));
    assertTrue(bootstrap.isFinishing());
  }

  @Test
  public void dismissingTheConsentClosesTheApp()
  {
    Application application = licensedApplication();
    BootstrapActivity bootstrap = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
    // Cancelling the dialog counts as dismissing it, which differs from pressing either button.
    consentDialog(bootstrap).cancel();
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(bootstrap.isFinishing());
    assertFalse(Settings.isUserConsentDone(application));
    // No screen follows a dismissal and consent is not stored, so the next launch asks again.
    assertNull(shadowOf(application).getNextStartedActivity());
  }

  @Test
  public void theMainScreenComesUpWithItsEditorReady()
  {
    Application application = licensedApplication();
    // With consent and the tutorial both already recorded, bootstrap has nothing left to show and
    // goes straight to the main screen.
    Settings.setUserConsentDone(application, true);
    TutorialHelperKt.setTutorialCompleted(application);
    Robolectric.buildActivity(BootstrapActivity.class).setup();
    Intent main = shadowOf(application).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

    MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
    // Apps.waitFor is given getEditor and must return non-null, so the editor may appear only some
    // time after setup.
    assertNotNull(Apps.waitFor(activity::getEditor));
    assertTrue(activity.getEditor().getPart() != null);
  }

  /**
   * The certificate is accepted before getApplication, since under lazy loading that call is what
   * creates the application.
   */
  private static Application licensedApplication()
  {
    ShadowNativeFunctions.acceptCertificates();
    return RuntimeEnvironment.getApplication();
  }

  private static AlertDialog consentDialog(BootstrapActivity bootstrap)
  {
    // The fragment is looked up by the tag bootstrap gives it. The looper is then idled so queued
    // work runs before the dialog is read from the fragment.
    DialogFragment consent = (DialogFragment) bootstrap.getSupportFragmentManager().findFragmentByTag("UserConsentDialogFragmentTag");
    shadowOf(Looper.getMainLooper()).idle();
    return (AlertDialog) consent.getDialog();
  }
}
