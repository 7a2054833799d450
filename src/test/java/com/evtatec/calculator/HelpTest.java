/*
 * Checks the help tab: its version line, where each of its six buttons leads, and how the tutorial
 * and symbol list behave when opened from it. On a phone the home item of the main screen asks to
 * start the navigation activity, which the test builds from that request; each help button is then
 * read back as the intent it asked to start. Under sw600dp-land the panel lives inside the main
 * activity, where tutorial and symbols replace the panel's content and the toolbar's navigation
 * button brings the panel back.
 */
package com.evtatec.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.evtatec.calculator.legal.CreditsActivity;
import com.evtatec.calculator.legal.EulaActivity;
import com.evtatec.calculator.navigation.NavigationActivity;
import com.evtatec.calculator.symbols.SymbolListActivity;
import com.evtatec.calculator.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The help tab shows the version and six buttons: tutorial and symbols (screens of their own
 * on phones, full-screen in the panel on large screens), support, website, credits and licence.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HelpTest
{
  @Test
  public void theHelpTabShowsTheVersionAndItsButtonsOpenTheirScreens() throws Exception
  {
    MainActivity main = Apps.mainScreen();
    // Support and website open https links; the app asks for an activity that can view them first,
    // so one is registered.
    Apps.installBrowser();
    shadowOf(main).clickMenuItem(android.R.id.home);
    // The navigation screen is built from the intent that the home item recorded.
    NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, Apps.started()).setup().get();
    navigation.findViewById(R.id.nav_menu_help_item).performClick();
    Apps.settle();
    assertEquals("Version 2.1.3.1082", ((TextView)navigation.findViewById(R.id.app_version)).getText().toString());

    // The tutorial intent is kept so the tutorial can be built from it later, with whatever it
    // carries to say it came from help.
    Intent tutorial = clickFor(navigation, R.id.help_tutorial_button);
    assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
    assertEquals(SymbolListActivity.class.getName(), clickFor(navigation, R.id.help_symbols_button).getComponent().getClassName());
    // Links are compared by their data URI, read from the same string resources the app uses.
    assertEquals(Uri.parse(main.getString(R.string.calculator_support_url)), clickFor(navigation, R.id.help_support_button).getData());
    assertEquals(Uri.parse(main.getString(R.string.calculator_website_url)), clickFor(navigation, R.id.help_website_button).getData());
    assertEquals(CreditsActivity.class.getName(), clickFor(navigation, R.id.help_credits_button).getComponent().getClassName());
    assertEquals(EulaActivity.class.getName(), clickFor(navigation, R.id.help_license_button).getComponent().getClassName());

    // The tutorial from help offers up, and its last slide no done.
    TutorialActivity steps = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
    // Masking leaves only the home-as-up bit of the display options, so other options don't change
    // the result.
    assertEquals(ActionBar.DISPLAY_HOME_AS_UP, steps.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    // Four clicks take the pager from the first slide to the fifth, the last.
    for (int slide = 1; slide < 5; slide++)
      steps.findViewById(R.id.tutorial_next_button).performClick();
    Apps.settle();
    // Coming from help, the last slide shows neither next nor done.
    assertEquals(View.GONE, steps.findViewById(R.id.tutorial_next_button).getVisibility());
    assertEquals(View.GONE, steps.findViewById(R.id.tutorial_done_button).getVisibility());
  }

  @Test
  @Config(qualifiers = "sw600dp-land")
  public void inThePanelTheTutorialAndSymbolsShowFullScreenUntilBack()
  {
    MainActivity main = Apps.mainScreen();
    shadowOf(main).clickMenuItem(android.R.id.home);
    // One second on the main looper lets the panel finish opening before its views are clicked.
    Apps.run(1000);
    main.findViewById(R.id.nav_menu_help_item).performClick();
    Apps.settle();
    Toolbar toolbar = main.findViewById(R.id.navigation_toolbar);

    main.findViewById(R.id.help_tutorial_button).performClick();
    Apps.settle();
    // The panel toolbar's title follows the full-screen content it shows.
    assertEquals("Tutorial", toolbar.getTitle());
    assertNotNull(main.findViewById(R.id.tutorial_pager));
    Apps.clickNavigation(toolbar);
    // After back the tutorial pager is gone from the view tree and the title is the app's name
    // again.
    assertNull(main.findViewById(R.id.tutorial_pager));
    assertEquals(main.getString(R.string.app_name), toolbar.getTitle());

    main.findViewById(R.id.help_symbols_button).performClick();
    Apps.settle();
    assertEquals("Symbols", toolbar.getTitle());
    assertNotNull(main.findViewById(R.id.math_symbol_list));
    // The bottom menu hides while the symbol list is full-screen and returns after back.
    assertEquals(View.GONE, main.findViewById(R.id.nav_bottom_menu).getVisibility());
    Apps.clickNavigation(toolbar);
    assertNull(main.findViewById(R.id.math_symbol_list));
    assertEquals(View.VISIBLE, main.findViewById(R.id.nav_bottom_menu).getVisibility());
    // No start request was recorded: both screens stayed inside the main activity.
    assertNull(Apps.started());
  }

  /**
   * Clicks a button and returns the intent it asked to start, or null if none. Robolectric removes
   * each recorded intent as it returns it, so calls in sequence each see only their own button's
   * request.
   */
  private static Intent clickFor(NavigationActivity navigation, int button)
  {
    navigation.findViewById(button).performClick();
    return Apps.started();
  }
}
