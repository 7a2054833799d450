/*
 * Checks the calculation history: the entries that writing an expression records, the navigation
 * list that groups them under date labels with thumbnails, what a row's click, swipe, long click
 * and selection menu do, and the sorting and size-limit rules below it. Most tests write through
 * record, open the navigation activity from the intent its home item recorded and act on the list,
 * whose row 0 is a date label followed by the newest entry. The first test uses the clocked
 * application, so its two entries land a day apart. The last two tests call the sorter and History
 * directly, with no screen.
 */
package com.evtatec.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.history.DateSlice;
import com.evtatec.calculator.history.Entry;
import com.evtatec.calculator.history.History;
import com.evtatec.calculator.history.HistoryDataProvider;
import com.evtatec.calculator.history.HistoryDateItem;
import com.evtatec.calculator.history.HistoryEntryItem;
import com.evtatec.calculator.history.HistoryItem;
import com.evtatec.calculator.history.HistorySorterKt;
import com.evtatec.calculator.history.HistoryStorage;
import com.evtatec.calculator.navigation.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The history that the editor records, as its list shows it (grouped by date, with
 * thumbnails) and as its rows answer: open, swipe to delete or share, select; and the rules it
 * rests on, date slices and the size limit.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HistoryTest
{
  /**
   * One day in milliseconds, 86 400 000, used to move the clock and to step back from midnight.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;

  @Test
  @Config(application = Apps.ClockedApplication.class)
  public void entriesShowByDayWithThumbnailsAndOneOpensIntoTheEditor()
  {
    MainActivity main = Apps.mainScreen();
    Apps.ClockedApplication application = (Apps.ClockedApplication)RuntimeEnvironment.getApplication();
    // The clock goes back a day for the first entry and forward again for the second, so one is
    // dated yesterday and one today.
    application.now -= DAY;
    record(main, "1+2=", 1);
    application.now += DAY;
    record(main, "3+4=", 2);

    NavigationActivity navigation = openNavigation(main);
    RecyclerView list = navigation.findViewById(R.id.history_list);
    // Newest first: row 0 Today, row 1 today's entry, row 2 Yesterday, row 3 yesterday's entry.
    assertEquals("Today", label(list, 0));
    assertEquals("Yesterday", label(list, 2));
    // Thumbnails arrive from the image thread, so the drawable is polled; after 10 s waitFor gives
    // null and the assertion fails.
    assertNotNull(Apps.waitFor(() -> ((ImageView)list.getChildAt(1).findViewById(R.id.history_thumbnail)).getDrawable()));

    // A minute later, yesterday's entry opens: the editor, cleared, shows it.
    application.now += 60_000;
    // Clearing first makes the opened entry the editor's only content.
    main.findViewById(R.id.editor_clear).performClick();
    Apps.settle();
    list.getChildAt(3).performClick();
    Apps.settle();
    // Opening finishes the navigation activity with a result; Robolectric delivers no result by
    // itself, so the test hands it to the main activity.
    assertTrue(navigation.isFinishing());
    shadowOf(main).receiveResult(navigation.getIntent(), shadowOf(navigation).getResultCode(), shadowOf(navigation).getResultIntent());
    // The editor shows the entry together with its answer, 3.
    assertEquals("1+2=3", opened(main));
  }

  @Test
  @Config(qualifiers = "sw600dp-land")
  public void anEntryOpensFromTheSidePanelIntoTheEditor()
  {
    MainActivity main = Apps.mainScreen();
    record(main, "5-1=", 1);
    shadowOf(main).clickMenuItem(android.R.id.home);
    Apps.run(1000);
    main.findViewById(R.id.editor_clear).performClick();
    Apps.settle();
    RecyclerView list = main.findViewById(R.id.history_list);
    // Here the list is in the main activity and row 1 is the only entry; the click reaches the
    // editor without a result intent.
    Apps.waitFor(() -> list.getChildCount() > 1 ? list : null).getChildAt(1).performClick();
    assertEquals("5-1=4", opened(main));
  }

  @Test
  public void swipesShareOrDeleteWithAnUndo()
  {
    MainActivity main = Apps.mainScreen();
    History history = record(main, "1+2=", 1);
    // The only entry's id, later matched in the shared image's URI and in the entry that undo
    // brings back.
    String id = history.getEntries().get(0).getId();
    File folder = new File(main.getFilesDir(), "history");
    NavigationActivity navigation = openNavigation(main);
    RecyclerView list = navigation.findViewById(R.id.history_list);

    // A right swipe shares: the app starts a chooser wrapping an intent whose stream URI names the
    // entry.
    swipe(list, 300);
    Intent share = Apps.started();
    assertEquals(Intent.ACTION_CHOOSER, share.getAction());
    Uri image = ((Intent)share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    assertTrue(image.toString().contains(id));

    // A left swipe removes the entry from the history at once and shows a snackbar with an undo.
    swipe(list, -300);
    assertTrue(history.getEntries().isEmpty());
    navigation.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    Apps.settle();
    assertEquals(id, history.getEntries().get(0).getId());
    // Three names: history.json, which alone is left at the end, and two more that belong to the
    // restored entry.
    assertEquals(3, folder.list().length);

    // Without an undo, the snackbar times out and the entry's files go.
    swipe(list, -300);
    // Five seconds let the snackbar time out; the files then go on another thread, so the folder
    // is polled until only history.json is left.
    Apps.run(5000);
    assertEquals("history.json", Apps.waitFor(() -> folder.list().length == 1 ? folder.list()[0] : null));
    assertNull(navigation.findViewById(com.google.android.material.R.id.snackbar_action));
  }

  @Test
  public void theSelectionModeSelectsSharesAndDeletes()
  {
    MainActivity main = Apps.mainScreen();
    record(main, "1+2=", 1);
    History history = record(main, "3+4=", 2);
    NavigationActivity navigation = openNavigation(main);
    RecyclerView list = navigation.findViewById(R.id.history_list);

    // A long click on row 1, the newer entry, starts selection mode with that entry selected.
    list.getChildAt(1).performLongClick();
    Toolbar selection = navigation.findViewById(R.id.selection_mode_toolbar);
    assertEquals("1 selected", selection.getTitle());
    assertEquals(View.GONE, navigation.findViewById(R.id.navigation_toolbar).getVisibility());
    // select returns the toolbar title after the click: all gives 2, none gives 0, and with
    // nothing selected delete is disabled.
    assertEquals("2 selected", select(selection, R.id.history_select_all));
    assertEquals("0 selected", select(selection, R.id.history_unselect_all));
    assertFalse(selection.getMenu().findItem(R.id.history_delete_selection).isEnabled());

    // A tap now selects: the older entry, which the share and the deletion take.
    list.getChildAt(2).performClick();
    Apps.settle();
    // Both entries sit under one Today label, so row 2 is the older one and the only one selected.
    Entry older = history.getSelection().get(0);
    assertEquals("1+2=3", older.getLatex());
    select(selection, R.id.history_share_selection);
    Uri image = ((Intent)Apps.started().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    assertTrue(image.toString().contains(older.getId()));
    select(selection, R.id.history_delete_selection);
    // Only the newer entry is left, and the deletion offers an undo too.
    assertEquals("3+4=7", history.getEntries().get(0).getLatex());
    assertEquals(1, history.getEntries().size());
    assertNotNull(navigation.findViewById(com.google.android.material.R.id.snackbar_action));

    // Back leaves selection mode: its toolbar leaves the tree and the navigation toolbar shows
    // again.
    navigation.onBackPressed();
    Apps.settle();
    assertNull(navigation.findViewById(R.id.selection_mode_toolbar));
    assertEquals(View.VISIBLE, navigation.findViewById(R.id.navigation_toolbar).getVisibility());
  }

  @Test
  public void entriesFallIntoDateSlicesNewestFirst()
  {
    Calendar moment = Calendar.getInstance();
    // A Thursday: this week starts on the Sunday or the Monday before, as the locale says.
    moment.set(2025, Calendar.JUNE, 19, 12, 0, 0);
    // set() already zeroed minute and second; zeroing hour and millisecond turns the noon copy
    // into that day's midnight.
    Calendar midnight = (Calendar)moment.clone();
    midnight.set(Calendar.HOUR_OF_DAY, 0);
    midnight.set(Calendar.MILLISECOND, 0);
    long today = midnight.getTimeInMillis();
    List<Entry> entries = new ArrayList<>();
    // Times to sort: tomorrow, midnight, 1 ms before it, 2, 6 and 17 days back, noons in earlier
    // months and the year before, and 1 ms after midnight.
    long[] times = {today + DAY, today, today - 1, today - 2 * DAY, today - 6 * DAY, today - 17 * DAY,
      at(2025, Calendar.MAY, 10), at(2025, Calendar.FEBRUARY, 10), at(2024, Calendar.DECEMBER, 10), today + 1};
    for (long time : times)
      entries.add(new Entry(Long.toString(time), time, false, ""));

    // The sorter is given the fixed moment as the present, not the device clock.
    List<HistoryItem> items = HistorySorterKt.getChronologicallySortedList(entries, moment.getTimeInMillis(), false);
    List<DateSlice> slices = new ArrayList<>();
    // Starting at Long.MAX_VALUE lets the first entry pass the newest-first check.
    long previous = Long.MAX_VALUE;
    for (HistoryItem item : items)
    {
      if (item instanceof HistoryDateItem)
        slices.add(((HistoryDateItem)item).getDateSlice());
      else
      {
        Entry entry = ((HistoryEntryItem)item).getItem();
        assertTrue(entry.getTimestamp() <= previous);
        previous = entry.getTimestamp();
        assertEquals(Entry.SelectionState.NOT_SELECTABLE, entry.getSelectionState());
      }
    }
    // Today holds two entries under one label; midnight is today, a millisecond before it yesterday.
    assertEquals(Arrays.asList(DateSlice.values()), slices);
    // Items 0 and 1 are tomorrow's label and entry, so TODAY's label is item 2, then midnight+1 at
    // 3 and midnight at 4.
    assertEquals(DateSlice.TODAY, ((HistoryDateItem)items.get(2)).getDateSlice());
    assertEquals(today, ((HistoryEntryItem)items.get(4)).getItem().getTimestamp());
  }

  @Test
  public void pastItsSizeLimitTheOldestEntryAndItsFilesGo()
  {
    // Only the licensed application is needed; storage and history come from it, with no activity.
    Application application = Apps.licensedApplication();
    HistoryStorage storage = ((HistoryDataProvider)application).getHistoryBundle().getHistoryStorage();
    File folder = new File(application.getFilesDir(), "history");
    // A second History over the same storage with a limit of two entries.
    History history = new History(storage, 2);
    List<String> ids = new ArrayList<>();
    for (int i = 0; i < 3; i++)
    {
      // Each entry gets a saved content part under a new name, so it has files that trimming must
      // delete.
      ids.add(storage.getNewContentPackageName());
      storage.save(storage.createNewContentPart(ids.get(i)));
      history.addToHistory(ids.get(i), "1+" + i, false);
    }

    // After the third add the first id is gone and the other two remain in order.
    assertEquals(ids.subList(1, 3), Arrays.asList(history.getEntries().get(0).getId(), history.getEntries().get(1).getId()));
    assertFalse(new File(folder, ids.get(0)).exists());
    assertTrue(new File(folder, ids.get(2)).exists());
    // A fresh History over the same storage reads back two entries, so the trim was saved, not
    // only held in memory.
    assertEquals(2, new History(storage, 2).getEntries().size());
  }

  /**
   * Noon of the given day in the default time zone, well inside that day.
   */
  private static long at(int year, int month, int day)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.set(year, month, day, 12, 0, 0);
    return calendar.getTimeInMillis();
  }

  /**
   * Writes an expression on a cleared editor; the history records it as its count-th entry.
   */
  private static History record(MainActivity main, String expression, int count)
  {
    // Clearing first makes the next expression the editor's only content and a new history entry.
    main.findViewById(R.id.editor_clear).performClick();
    Apps.settle();
    Apps.write(main, expression, 100, 300);
    History history = ((HistoryDataProvider)main.getApplication()).getHistoryBundle().getHistory();
    // Waits until the history holds count entries; after the timeout it returns the history
    // anyway.
    Apps.waitFor(() -> history.getEntries().size() == count ? history : null);
    return history;
  }

  private static NavigationActivity openNavigation(MainActivity main)
  {
    shadowOf(main).clickMenuItem(android.R.id.home);
    NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, Apps.started()).setup().get();
    RecyclerView list = navigation.findViewById(R.id.history_list);
    // Waits until a row follows the date label, that is, until at least one entry is shown.
    Apps.waitFor(() -> list.getChildCount() > 1 ? list : null);
    return navigation;
  }

  private static String label(RecyclerView list, int row)
  {
    return ((TextView)list.getChildAt(row).findViewById(R.id.history_date_slice)).getText().toString();
  }

  /**
   * What the editor shows once an opened entry has reached it.
   */
  private static String opened(MainActivity main)
  {
    // The export stays empty until the entry arrives; waitFor polls it and gives null after 10 s.
    return Apps.waitFor(() -> Apps.text(main).isEmpty() ? null : Apps.text(main));
  }

  /**
   * A finger's swipe across the list's first entry, right (dx > 0) or left, to its end.
   */
  private static void swipe(RecyclerView list, float dx)
  {
    // Row 1 is the first entry under the first date label.
    View row = list.getChildAt(1);
    float x = row.getWidth() / 2f;
    float y = row.getTop() + row.getHeight() / 2f;
    long t = SystemClock.uptimeMillis();
    list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    // Ten moves of dx/10, 20 ms apart: for dx = 300, 30 px each, reaching x + 300 before the up at
    // 220 ms.
    for (int i = 1; i <= 10; i++)
      list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y, 0));
    // One second lets the swipe's animation end before settle.
    Apps.run(1000);
    Apps.settle();
  }

  /**
   * Clicks a selection-mode menu item; the title then says how many are selected.
   */
  private static String select(Toolbar selection, int item)
  {
    // Runs the item's action as a click on it would, then lets the app's threads finish.
    selection.getMenu().performIdentifierAction(item, 0);
    Apps.settle();
    return selection.getTitle().toString();
  }
}
