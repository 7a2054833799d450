/*
 * Checks the credits list, one credit's detail and the licence screen of a licensed app. On the
 * default configuration a click on a credit only records a request to start a detail activity,
 * which the test then builds from that intent. Under the sw600dp-land qualifier the same click
 * fills a detail pane inside the credits activity: nothing is started and the clicked row becomes
 * the selected one.
 */
package com.evtatec.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.legal.CreditDetailActivity;
import com.evtatec.calculator.legal.CreditsActivity;
import com.evtatec.calculator.legal.EulaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The credits list, a credit's detail (a screen of its own on phones, beside the list on
 * large screens) and the licence text.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CreditsTest
{
  @Test
  public void creditsOpenTheirDetailAndTheLicenceShowsItsText()
  {
    // Certificates, consent and tutorial are set before any activity is built.
    Apps.licensedApplication();
    CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
    assertEquals("Credits", credits.getTitle());
    RecyclerView list = credits.findViewById(R.id.credits_list);
    // Fifteen credits; adding or removing one changes this count.
    assertEquals(15, list.getAdapter().getItemCount());
    list.getChildAt(0).performClick();
    // Robolectric records the start request instead of showing the screen, so the detail is built
    // from the recorded intent below.
    Intent intent = Apps.started();
    assertEquals(CreditDetailActivity.class.getName(), intent.getComponent().getClassName());

    // Built from that intent, the detail shows the first credit, whose title and licence are
    // checked.
    CreditDetailActivity detail = Robolectric.buildActivity(CreditDetailActivity.class, intent).setup().get();
    assertEquals("Android Open Source Project", detail.getTitle());
    assertTrue(content(detail, R.id.credit_details_content).contains("Apache License 2.0"));

    EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
    assertEquals("Licence agreement", eula.getTitle());
    assertTrue(content(eula, R.id.eula_content).startsWith("This application is licensed"));
  }

  @Test
  @Config(qualifiers = "sw600dp-land")
  public void onLargeScreensTheDetailShowsBesideTheList()
  {
    Apps.licensedApplication();
    CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
    RecyclerView list = credits.findViewById(R.id.credits_list);
    list.getChildAt(0).performClick();
    // The detail loads in place; idling the main looper runs what the click posted before the
    // title is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Android Open Source Project", credits.getTitle());
    list.getChildAt(1).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // No start request was recorded, which tells the side-by-side layout from the phone's separate
    // screen.
    assertNull(Apps.started());
    assertEquals("Firebase", credits.getTitle());
    assertTrue(content(credits, R.id.credit_details_content).contains("Copyright Google LLC."));
    // Only the row clicked last stays selected.
    assertFalse(list.getChildAt(0).isSelected());
    assertTrue(list.getChildAt(1).isSelected());
  }

  /**
   * Text of the TextView with the given id in the activity.
   */
  private static String content(Activity activity, int id)
  {
    return ((TextView)activity.findViewById(id)).getText().toString();
  }
}
