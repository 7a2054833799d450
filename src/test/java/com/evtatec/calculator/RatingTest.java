package com.evtatec.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.evtatec.rating.RatingDialogFragment;
import com.evtatec.rating.RatingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The main screen asks for a rating when the conditions hold; the prompt's buttons answer,
 * also after the screen is recreated. Then the conditions themselves.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RatingTest
{
  /**
   * One day in milliseconds, 86,400,000.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;
  /** The first run, in June 2025: a show never made counts as one at time 0. */
  private static final long FIRST_RUN = 1_750_000_000_000L;

  @Test
  @Config(application = Apps.ClockedApplication.class)
  public void theMainScreenAsksForARatingAfterFiveDaysAndItsButtonsAnswer()
  {
    ActivityController<MainActivity> main = Apps.mainScreenController();
    // ClockedApplication's now is moved forward below to stand in for days passing.
    Apps.ClockedApplication application = (Apps.ClockedApplication)RuntimeEnvironment.getApplication();
    // There is no prompt on the first start.
    assertNull(prompt(main));

    application.now += 5 * DAY;
    // A restart after five days shows the prompt.
    assertTrue(restart(main).isShowing());
    // Recreated, the prompt still answers.
    main.recreate();
    Apps.settle();
    // Neutral means later: the prompt closes, and the asking goes on.
    prompt(main).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    Apps.settle();
    assertNull(prompt(main));

    // Later asks again a month on; rate opens the store and ends the asking.
    application.now += 30 * DAY;
    // Positive means rate.
    restart(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Apps.settle();
    Intent store = Apps.started();
    assertEquals(Uri.parse("market://details?id=" + application.getPackageName()), store.getData());
    application.now += 30 * DAY;
    // Once rated, the screen never asks again, even a month later.
    assertNull(restart(main));
  }

  @Test
  @Config(application = Application.class)
  public void thePromptWaitsForUseForNoCrashForItsIntervalAndItsYearlyMaxUntilStopped()
  {
    Application application = RuntimeEnvironment.getApplication();
    long[] now = {FIRST_RUN};
    RatingManager rating = new RatingManager(application, "Calculator", () -> now[0], true);
    FragmentManager fragments = Robolectric.buildActivity(AppCompatActivity.class).setup().get().getSupportFragmentManager();
    // One millisecond short of five days still does not ask.
    assertFalse(at(rating, now, 5 * DAY - 1));
    assertTrue(at(rating, now, 5 * DAY));
    // With false as the last argument, it does not ask, even when due.
    assertFalse(new RatingManager(application, "Calculator", () -> now[0], false).shouldDisplayRatingDialog());
    // The crash is saved at day 5, and the earliest prompt moves to day 19, 14 days later.
    rating.saveCrash();
    assertFalse(at(rating, now, 19 * DAY - 1));
    assertTrue(at(rating, now, 19 * DAY));

    // Shown on days 19, 49 and 79, a month apart: not again until the first is a year old.
    for (long day = 19; day <= 79; day += 30)
    {
      assertTrue(at(rating, now, day * DAY));
      rating.displayRatingDialog(fragments);
      // After each show, it waits 30 days before asking again.
      assertFalse(at(rating, now, (day + 30) * DAY - 1));
    }
    // After three shows, the next waits until the first, at day 19, is a year old: 19 + 365 = 384.
    assertFalse(at(rating, now, 384 * DAY - 1));
    assertTrue(at(rating, now, 384 * DAY));

    // Stopped for this version (2.1.3) and any older: a newer one asks again.
    rating.onStop();
    assertFalse(rating.shouldDisplayRatingDialog());
    rating.internalSetAppVersion("2.0.9");
    assertTrue(rating.shouldDisplayRatingDialog());
    for (String stopped : new String[] {"2.1", "3.0", "2", "x.y"})
    {
      rating.internalSetAppVersion(stopped);
      assertFalse(stopped, rating.shouldDisplayRatingDialog());
    }
  }

  @Test
  @Config(application = Application.class)
  public void anEmptyOrBrokenRecordOfShowsCountsAsNoShow() throws IOException
  {
    Application application = RuntimeEnvironment.getApplication();
    // The file in which the manager keeps the times it has shown the prompt.
    File shows = new File(application.getFilesDir(), "pref_rating_dialogshowntimestamps_filename");
    long[] now = {FIRST_RUN};
    // An empty record, and a list cut off after its first time.
    for (String record : new String[] {"", "[" + FIRST_RUN + ","})
    {
      Files.writeString(shows.toPath(), record);
      assertTrue(at(new RatingManager(application, "Calculator", () -> now[0], true), now, 5 * DAY));
    }
  }

  /**
   * Whether the prompt would show at the given time after the first run.
   */
  private static boolean at(RatingManager rating, long[] now, long time)
  {
    // The array lets the clock lambda see each new time, counted from FIRST_RUN.
    now[0] = FIRST_RUN + time;
    return rating.shouldDisplayRatingDialog();
  }

  private static AlertDialog restart(ActivityController<MainActivity> main)
  {
    // Goes through the full stop-and-start cycle, the path on which the main screen checks for a
    // prompt.
    main.pause().stop().restart().start().resume();
    Apps.settle();
    return prompt(main);
  }

  private static AlertDialog prompt(ActivityController<MainActivity> main)
  {
    DialogFragment prompt = (DialogFragment)main.get().getSupportFragmentManager().findFragmentByTag(RatingDialogFragment.TAG);
    // Null when no prompt fragment is present.
    return prompt == null ? null : (AlertDialog)prompt.getDialog();
  }
}
