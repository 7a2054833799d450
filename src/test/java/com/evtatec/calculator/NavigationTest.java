/*
 * Drives the navigation opened from the main screen's home button under Robolectric, on phones, on
 * large screens and across a switch between the two. On phones the button starts a
 * NavigationActivity. On sw600dp-land the button starts nothing and the main screen's panel
 * becomes visible. A navigation screen that is rebuilt in the large layout finishes and hands its
 * result back to the main screen, which then shows the panel. assertTabsSwitch and shown read the
 * current tab through the NavigationFragment's child fragment in the navigation container.
 */
package com.evtatec.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.evtatec.calculator.help.HelpFragment;
import com.evtatec.calculator.history.HistoryFragment;
import com.evtatec.calculator.navigation.NavigationActivity;
import com.evtatec.calculator.navigation.NavigationFragment;
import com.evtatec.calculator.settings.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The hamburger opens the navigation, a screen of its own on phones and a panel beside the
 * editor on large screens, with its History, Help and Settings tabs and its close button.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NavigationTest
{
  @Test
  public void onPhonesTheNavigationIsAScreenWithTabsThatCloses()
  {
    MainActivity main = Apps.mainScreen();
    // The home menu item is the hamburger that opens the navigation.
    shadowOf(main).clickMenuItem(android.R.id.home);
    Intent intent = Apps.started();
    assertEquals(NavigationActivity.class.getName(), intent.getComponent().getClassName());

    // The navigation screen is built from the captured intent, as if the system had started it.
    NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
    assertTabsSwitch(navigation);
    Apps.clickNavigation(navigation.findViewById(R.id.navigation_toolbar));
    // The toolbar's navigation button closes the screen by finishing the activity.
    assertTrue(navigation.isFinishing());
  }

  @Test
  @Config(qualifiers = "sw600dp-land")
  public void onLargeScreensTheNavigationIsAPanelWithTabsThatCloses()
  {
    MainActivity main = Apps.mainScreen();
    View panel = main.findViewById(R.id.navigation_panel);
    // The panel is already part of the large layout, but it stays invisible until it is opened.
    assertEquals(View.INVISIBLE, panel.getVisibility());
    shadowOf(main).clickMenuItem(android.R.id.home);
    Apps.run(1000);
    // On large screens no activity is started, because the panel opens in place.
    assertNull(Apps.started());
    assertEquals(View.VISIBLE, panel.getVisibility());
    // A width above zero shows that the panel was actually laid out, not only marked visible.
    assertTrue(panel.getWidth() > 0);

    assertTabsSwitch(main);
    Apps.clickNavigation(main.findViewById(R.id.navigation_toolbar));
    Apps.run(1000);
    assertEquals(View.INVISIBLE, panel.getVisibility());
  }

  @Test
  public void turningIntoALargeScreenWhileNavigatingOpensThePanel()
  {
    ActivityController<MainActivity> main = Apps.mainScreenController();
    shadowOf(main.get()).clickMenuItem(android.R.id.home);
    Intent intent = Apps.started();
    RuntimeEnvironment.setQualifiers("sw600dp-land");
    // Once the qualifiers change, recreate rebuilds the main screen in the large layout. The test
    // then waits until its editor is available.
    main.recreate();
    Apps.waitFor(main.get()::getEditor);

    // The navigation screen, recreated in the large layout, hands over to the panel.
    NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
    // Created in the large layout, the navigation screen finishes at once.
    assertTrue(navigation.isFinishing());
    // Its result code and intent are handed to the main screen, as though the navigation had
    // returned.
    shadowOf(main.get()).receiveResult(intent, shadowOf(navigation).getResultCode(), shadowOf(navigation).getResultIntent());
    Apps.run(1000);
    assertEquals(View.VISIBLE, main.get().findViewById(R.id.navigation_panel).getVisibility());
  }

  /**
   * History shows first; each tab shows its screen.
   */
  private static void assertTabsSwitch(FragmentActivity activity)
  {
    assertEquals(HistoryFragment.class, shown(activity));
    activity.findViewById(R.id.nav_menu_help_item).performClick();
    assertEquals(HelpFragment.class, shown(activity));
    activity.findViewById(R.id.nav_menu_settings_item).performClick();
    assertEquals(SettingsFragment.class, shown(activity));
    activity.findViewById(R.id.nav_menu_history_item).performClick();
    assertEquals(HistoryFragment.class, shown(activity));
  }

  private static Class<?> shown(FragmentActivity activity)
  {
    // Settling first lets the tab's fragment be in place before the container is read.
    Apps.settle();
    NavigationFragment navigation = (NavigationFragment)activity.getSupportFragmentManager().findFragmentByTag(NavigationFragment.TAG);
    // Each tab's screen is the child fragment in the navigation container, so its class identifies
    // the tab.
    return navigation.getChildFragmentManager().findFragmentById(R.id.navigation_fragment_container).getClass();
  }
}
