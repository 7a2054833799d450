/*
 * Drives each preference of the settings tab in the large-screen layout, where the navigation
 * panel sits beside the editor. The tests check the effects in the editor: result digits and
 * rounding, the multiplication sign in LaTeX, the manual calculate trigger and pen-only input.
 * They also check the values read back through Settings, and the privacy link's intent.
 * openSettings opens the panel and its settings tab. click scrolls to a preference's row and taps
 * it. choose also picks the named entry in the list dialog, and latexOf clears the editor, writes,
 * and exports LaTeX.
 */
package com.evtatec.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.navigation.NavigationFragment;
import com.evtatec.calculator.settings.Settings;
import com.evtatec.calculator.settings.SettingsFragment;
import com.evtatec.iink.MimeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

/**
 * Each preference of the settings tab, used beside the editor, changes the editor's results
 * or input, or the stored settings that the app's analytics follow, or opens the privacy link.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "sw600dp-land")
public class SettingsTest
{
  @Test
  public void calculationPreferencesChangeTheResults() throws Exception
  {
    MainActivity main = Apps.mainScreen();
    SettingsFragment settings = openSettings(main);
    Apps.write(main, "2/3=", 100, 300);
    // By default results show 5 decimals, rounded: 2/3 = 0.666666… becomes 0.66667.
    assertEquals("2/3=0.66667", Apps.text(main));
    choose(settings, R.string.pref_decimals_shown_key, "2");
    // With 2 decimals, still rounded, 0.666… becomes 0.67.
    assertEquals("2/3=0.67", Apps.text(main));
    choose(settings, R.string.pref_approximation_key, "Truncate");
    // Truncating instead of rounding drops the digits that follow: 0.666… becomes 0.66.
    assertEquals("2/3=0.66", Apps.text(main));
    // A Settings instance reads the stored values; null is passed as its second argument.
    Settings stored = new Settings(main, null);
    assertEquals(List.of("2", "Truncate"), List.of(stored.getDecimalsNumber(), stored.getApproximation()));

    // By default the product is written in LaTeX with a middle dot, and one tap on its preference
    // switches it to a times sign.
    assertEquals("2\\cdot 3=6", latexOf(main, "2×3="));
    click(settings, R.string.pref_middle_dot_key);
    assertEquals("2\\times 3=6", latexOf(main, "2×3="));

    View calculate = main.findViewById(R.id.editor_calculate_trigger);
    // While automatic calculation is on, the calculate trigger is gone. Turning it off brings the
    // trigger back.
    assertEquals(View.GONE, calculate.getVisibility());
    click(settings, R.string.pref_automatic_calculation_key);
    assertEquals(View.VISIBLE, calculate.getVisibility());
    Apps.write(main, "1+1=", 100, 300);
    // With manual calculation the written expression stays unsolved.
    assertEquals("1+1=", Apps.text(main));

    // Reset, the settings read as their defaults: 5 decimals, rounded, no app analytics, crash reports.
    Settings.resetDefaults(main);
    // The Settings instance made before the changes reads the reset values, so it does not hold
    // values read earlier.
    assertEquals(List.of("5", "Round", false, true),
        List.of(stored.getDecimalsNumber(), stored.getApproximation(), stored.isAppAnalyticsEnabled(), stored.isCrashReportsEnabled()));
  }

  @Test
  public void writingAndPrivacyPreferencesAreKeptAndFollowed() throws Exception
  {
    MainActivity main = Apps.mainScreen();
    // A browser is installed so that the privacy link has something to open it.
    Apps.installBrowser();
    SettingsFragment settings = openSettings(main);
    Settings stored = new Settings(main, null);

    // With the pen on, a finger no longer writes.
    click(settings, R.string.pref_use_pen_key);
    Apps.write(main, "1+1=", 100, 300);
    assertTrue(main.getEditor().isEmpty(null));

    choose(settings, R.string.pref_palm_rejection_key, "Left-handed");
    assertTrue(stored.isPalmRejectionLeftHanded());
    // By default app analytics is off and crash reports are on, and one tap on each flips it.
    assertFalse(stored.isAppAnalyticsEnabled());
    assertTrue(stored.isCrashReportsEnabled());
    click(settings, R.string.pref_app_analytics_key);
    click(settings, R.string.pref_crash_reports_key);
    assertTrue(stored.isAppAnalyticsEnabled());
    assertFalse(stored.isCrashReportsEnabled());

    click(settings, R.string.pref_privacy_policy_key);
    Intent link = Apps.started();
    assertEquals(Intent.ACTION_VIEW, link.getAction());
    // The link is a plain ACTION_VIEW intent on the URL stored in resources.
    assertEquals(Uri.parse(main.getString(R.string.pref_privacy_policy_url)), link.getData());
  }

  private static SettingsFragment openSettings(MainActivity main)
  {
    // Under this class's large-screen qualifier, the home item opens the panel beside the editor
    // rather than a separate screen.
    shadowOf(main).clickMenuItem(android.R.id.home);
    Apps.run(1000);
    main.findViewById(R.id.nav_menu_settings_item).performClick();
    Apps.settle();
    NavigationFragment navigation = (NavigationFragment)main.getSupportFragmentManager().findFragmentByTag(NavigationFragment.TAG);
    // The settings screen is a child of the NavigationFragment, so it is looked up by tag in that
    // fragment's child manager.
    return (SettingsFragment)navigation.getChildFragmentManager().findFragmentByTag(SettingsFragment.TAG);
  }

  /**
   * Taps the preference's row in the settings list.
   */
  private static void click(SettingsFragment settings, int key)
  {
    RecyclerView list = settings.getListView();
    // The preference adapter implements PreferencePositionCallback, which maps a preference key to
    // its row index.
    int position = ((PreferenceGroup.PreferencePositionCallback)list.getAdapter()).getPreferenceAdapterPosition(settings.getString(key));
    // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the list
    // scrolls to the row and settles first.
    list.scrollToPosition(position);
    Apps.settle();
    list.findViewHolderForAdapterPosition(position).itemView.performClick();
    Apps.settle();
  }

  /**
   * Taps a list preference's row, then the named choice in its dialog.
   */
  private static void choose(SettingsFragment settings, int key, String name)
  {
    click(settings, key);
    // The androidx preference library shows list preference dialogs under this tag.
    DialogFragment dialog = (DialogFragment)settings.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
    ListView choices = ((AlertDialog)dialog.getDialog()).getListView();
    // Every choice whose label equals the name is clicked. An unknown name clicks nothing, and the
    // dialog stays open.
    for (int i = 0; i < choices.getCount(); i++)
      if (name.equals(choices.getItemAtPosition(i).toString()))
        choices.performItemClick(choices.getChildAt(i), i, i);
    Apps.settle();
  }

  /**
   * What the cleared editor shows as LaTeX once written on.
   */
  private static String latexOf(MainActivity main, String written) throws Exception
  {
    // Clearing first makes the LaTeX export hold only the newly written expression and its result.
    main.findViewById(R.id.editor_clear).performClick();
    Apps.settle();
    Apps.write(main, written, 100, 300);
    return main.getEditor().export_(null, MimeType.LATEX);
  }
}
