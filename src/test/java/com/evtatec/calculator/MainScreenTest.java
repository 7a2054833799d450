/*
 * Drives the calculator's main activity under Robolectric. Each test starts its own main screen,
 * writes expressions through the Apps helper, and checks the results through the screen's own
 * views. The checks cover the editor's plain-text export, the drawn texts, the toolbar buttons,
 * the angle and fraction toggles, the memory list and its action menus, the share intents, the
 * copy menu and the recorded history. The private helpers read the export, click a view and then
 * settle, read the memory list's laid-out rows, and walk the share menu through its format
 * chooser.
 */
package com.evtatec.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.dnd.DragAndDropArea;
import com.evtatec.calculator.editor.EditorFragment;
import com.evtatec.calculator.export.ExportContentProvider;
import com.evtatec.calculator.history.Entry;
import com.evtatec.calculator.history.HistoryDataProvider;
import com.evtatec.iink.ContentBlock;
import com.evtatec.iink.Editor;
import com.evtatec.iink.MimeType;
import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Rectangle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen and the history it records, driven through its own controls
 * behind a licence that the test accepts.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainScreenTest
{
  @Test
  public void writtenMathIsSolvedAndDrawn() throws Exception
  {
    MainActivity activity = Apps.mainScreen();
    // Automatic calculation is on unless turned off, so writing "12+3=" at (100, 200) makes the
    // editor append the result, and the export reads "12+3=15".
    Apps.write(activity, "12+3=", 100, 200);

    assertEquals("12+3=15", text(activity));
    // The drawn texts come in order: the written expression first, then its computed result.
    assertEquals(List.of("12+3=", "15"), Apps.drawnTexts(activity));
  }

  @Test
  public void theEditorViewMadeAgainShowsTheContentAndTakesInk() throws Exception
  {
    MainActivity activity = Apps.mainScreen();
    Apps.write(activity, "12+3=", 100, 200);
    FragmentManager fragments = activity.getSupportFragmentManager();
    EditorFragment editor = (EditorFragment) fragments.findFragmentByTag(EditorFragment.TAG);
    // Detaching and reattaching the editor fragment rebuilds its view while the fragment and its
    // content survive. commitNow runs each transaction at once, so the detach is done before the
    // attach starts.
    fragments.beginTransaction().detach(editor).commitNow();
    fragments.beginTransaction().attach(editor).commitNow();
    Apps.settle();

    // Written lower, at y=300, the new expression becomes a second line, and the export joins the
    // lines with a newline.
    Apps.write(activity, "1+1=", 100, 300);
    assertEquals("12+3=15\n1+1=2", text(activity));
  }

  @Test
  public void undoRedoAndClearStepThroughTheContent() throws Exception
  {
    MainActivity activity = Apps.mainScreen();
    // The flags are undo, redo and clear, in that order. On an empty editor all three are off.
    assertButtons(activity, false, false, false);
    Apps.write(activity, "12+3=", 100, 200);
    assertButtons(activity, true, false, true);

    // A single undo removes the expression together with its result, as the empty export shows.
    click(activity, R.id.editor_undo);
    assertEquals("", text(activity));
    assertButtons(activity, false, true, false);
    click(activity, R.id.editor_redo);
    assertEquals("12+3=15", text(activity));
    assertButtons(activity, true, false, true);
    click(activity, R.id.editor_clear);
    assertEquals("", text(activity));
    // Clear is itself undoable, so undo stays on. Redo is off again, and clear is off because
    // nothing is left.
    assertButtons(activity, true, false, false);
  }

  @Test
  public void withoutAutoCalculationTheTriggerSolves() throws Exception
  {
    Application application = Apps.licensedApplication();
    // The preference is committed before the main screen is built, so the new activity reads
    // calculation as manual.
    PreferenceManager.getDefaultSharedPreferences(application).edit()
        .putBoolean(application.getString(R.string.pref_automatic_calculation_key), false).commit();
    MainActivity activity = Apps.mainScreen();
    View trigger = activity.findViewById(R.id.editor_calculate_trigger);
    assertEquals(View.VISIBLE, trigger.getVisibility());
    // The trigger shows, but it is disabled while there is nothing to solve.
    assertFalse(trigger.isEnabled());

    Apps.write(activity, "12+3=", 100, 200);
    // Without automatic calculation, the export stays as written until the trigger is pressed.
    assertEquals("12+3=", text(activity));
    assertTrue(trigger.isEnabled());
    click(activity, R.id.editor_calculate_trigger);
    assertEquals("12+3=15", text(activity));
    assertTrue(Apps.drawnTexts(activity).contains("15"));
  }

  @Test
  public void theAngleUnitToggleFlipsLabelAndResults() throws Exception
  {
    MainActivity activity = Apps.mainScreen();
    TextView toggle = activity.findViewById(R.id.editor_angleunit_toggle);
    Apps.write(activity, "sin(90)=", 100, 200);
    assertEquals("deg", toggle.getText().toString());
    // The toggle starts on degrees, and sin of 90° is exactly 1.
    assertEquals("sin(90)=1", text(activity));

    click(activity, R.id.editor_angleunit_toggle);
    assertEquals("rad", toggle.getText().toString());
    // In radians, sin(90) is about 0.89400, shown here as 0.894.
    assertEquals("sin(90)=0.894", text(activity));
    assertTrue(Apps.drawnTexts(activity).contains("0.894"));
    click(activity, R.id.editor_angleunit_toggle);
    assertEquals("deg", toggle.getText().toString());
    assertEquals("sin(90)=1", text(activity));
  }

  @Test
  public void theFractionToggleCyclesAndItsPopupPicksANotation() throws Exception
  {
    MainActivity activity = Apps.mainScreen();
    TextView toggle = activity.findViewById(R.id.editing_fraction_mode_toggler);
    Apps.write(activity, "7/2=", 100, 200);
    assertTrue(toggle.isEnabled());
    assertEquals("7/2=3.5", text(activity));

    // Each tap moves the notation one step: Decimal (3.5), then Fraction (7/2), then Mixed (3
    // 1/2).
    click(activity, R.id.editing_fraction_mode_toggler);
    assertEquals("7/2=7/2", text(activity));
    assertEquals("Fraction", toggle.getText().toString());
    click(activity, R.id.editing_fraction_mode_toggler);
    assertEquals("7/2=3 1/2", text(activity));
    assertEquals("Mixed", toggle.getText().toString());

    toggle.performLongClick();
    // The long click opens a popup window, which Robolectric's shadow application returns as the
    // latest one. The popup marks the current notation as selected.
    View popup = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
    assertTrue(popup.findViewById(R.id.fraction_mixed).isSelected());
    popup.findViewById(R.id.fraction_decimal).performClick();
    Apps.settle();
    assertEquals("7/2=3.5", text(activity));
    assertEquals("Decimal", toggle.getText().toString());
  }

  @Test
  public void resultsAreKeptInMemoryCopiedDeletedAndDraggedBack() throws Exception
  {
    MainActivity activity = Apps.mainScreen();
    Apps.write(activity, "12+3=", 100, 200);
    Apps.write(activity, "7/2=", 100, 300);
    View dropZone = activity.findViewById(R.id.drop_zone);
    // Child 0 of each expression block is its result. Each result is dragged into the centre of
    // the drop zone, and the memory keeps the results in drop order.
    for (int expression = 0; expression < 2; expression++)
    {
      Apps.startDrag(activity, Apps.at(activity, expression, 0));
      Apps.drop(activity, DragAndDropArea.EDITOR, dropZone, dropZone.getWidth() / 2f, dropZone.getHeight() / 2f);
    }
    assertEquals(List.of("15", "3.5"), memory(activity));

    // The captured action modes are indexed in the order that the memory taps below open their
    // menus, hence 0, 1 and 2.
    List<ActionMode> menus = Apps.actionModes(activity);
    memoryItem(activity, 0).performClick();
    menus.get(0).getMenu().performIdentifierAction(R.id.memory_item_action_copy, 0);
    assertEquals("15", Apps.clipboardText(activity));

    // A long click starts dragging the second memory item (3.5). Dropped on the editor at (100,
    // 400), it becomes a third line.
    memoryItem(activity, 1).performLongClick();
    Apps.settle();
    Apps.drop(activity, DragAndDropArea.MEMORY, activity.findViewById(R.id.editor_view), 100, 400);
    assertEquals("12+3=15\n7/2=3.5\n3.5", text(activity));
    // The dropped value sits at the drop point, within a tolerance of 1 pixel on each axis.
    assertEquals(100, Apps.at(activity, 2).x, 1);
    assertEquals(400, Apps.at(activity, 2).y, 1);

    memoryItem(activity, 0).performClick();
    menus.get(1).getMenu().performIdentifierAction(R.id.memory_item_action_delete, 0);
    Apps.settle();
    assertEquals(List.of("3.5"), memory(activity));
    memoryItem(activity, 0).performClick();
    menus.get(2).getMenu().performIdentifierAction(R.id.memory_item_action_delete_all, 0);
    Apps.settle();
    assertEquals(List.of(), memory(activity));
  }

  @Test
  public void theContentIsSharedAsImagesAndAsText() throws Exception
  {
    MainActivity activity = Apps.mainScreen();
    Apps.write(activity, "12+3=", 100, 200);

    Intent png = share(activity, MimeType.PNG);
    assertEquals("image/png", png.getType());
    // readInt takes the stream's first four bytes, most significant first. They must equal this
    // constant, so the export's content is checked, not only its declared type.
    assertEquals(0x89504e47, readInt(activity, png.getParcelableExtra(Intent.EXTRA_STREAM)));
    Intent jpeg = share(activity, MimeType.JPEG);
    assertEquals("image/jpeg", jpeg.getType());
    // The unsigned shift keeps only the first two bytes: readInt gives b0<<24|b1<<16|b2<<8|b3, and
    // >>> 16 leaves b0<<8|b1.
    assertEquals(0xffd8, readInt(activity, jpeg.getParcelableExtra(Intent.EXTRA_STREAM)) >>> 16);
    Intent text = share(activity, MimeType.TEXT);
    assertEquals("text/plain", text.getType());
    assertEquals("12+3=15", text.getStringExtra(Intent.EXTRA_TEXT));

    // An item without an image, or a type that is no image, opens as no file.
    assertNull(activity.getContentResolver().openInputStream(ExportContentProvider.getUri("none", MimeType.PNG, 1)));
    assertNull(activity.getContentResolver().openInputStream(ExportContentProvider.getUri("none", MimeType.TEXT, 1)));
  }

  @Test
  public void aTappedResultIsCopiedAsText() throws Exception
  {
    MainActivity activity = Apps.mainScreen();
    Apps.write(activity, "12+3=", 100, 200);
    List<ActionMode> menus = Apps.actionModes(activity);

    // Tapping the result opens its menu, whose copy entry puts the result's plain text on the
    // clipboard.
    Apps.tap(activity, Apps.at(activity, 0, 0));
    menus.get(0).getMenu().performIdentifierAction(R.id.copy_as_text, 0);
    assertEquals("15", Apps.clipboardText(activity));

    // Scrolled, the result's rectangle on screen, where its menu shows, still ends where its box does.
    Editor editor = activity.getEditor();
    editor.getRenderer().setViewOffset(40, 60);
    // The first child of the first expression block is the result, the same block whose copy gave
    // "15".
    ContentBlock result = editor.getRootBlock().getChildren()[0].getChildren()[0];
    Rectangle box = result.getBox();
    // The view transform maps the box's bottom-right corner from model to view coordinates, with
    // the offset set above.
    Point end = editor.getRenderer().getViewTransform().apply(box.x + box.width, box.y + box.height);
    Rect onScreen = ((EditorFragment) activity.getSupportFragmentManager().findFragmentByTag(EditorFragment.TAG)).getViewModel().toScreenRect(result);
    // The mapped corner is truncated to ints, and those ints must match the screen rectangle's
    // right and bottom edges.
    assertEquals(List.of((int) end.x, (int) end.y), List.of(onScreen.right, onScreen.bottom));
  }

  @Test
  public void aSolvedExpressionBecomesAHistoryEntryWithItsThumbnail() throws Exception
  {
    MainActivity activity = Apps.mainScreen();
    Apps.write(activity, "12+3=", 100, 200);

    // The application doubles as the HistoryDataProvider, which holds the recorded history.
    List<Entry> entries = ((HistoryDataProvider) activity.getApplication()).getHistoryBundle().getHistory().getEntries();
    assertEquals(1, entries.size());
    assertEquals("12+3=15", entries.get(0).getLatex());
    // File.length gives 0 for a missing file, so a length above zero shows the thumbnail exists
    // and has content.
    assertTrue(new File(activity.getFilesDir(), "history/" + entries.get(0).getId() + ".png").length() > 0);
  }

  private static String text(MainActivity activity) throws Exception
  {
    // With null as the block, the export covers all the content, one expression per line, as the
    // multi-line checks above show.
    return activity.getEditor().export_(null, MimeType.TEXT);
  }

  private static void click(MainActivity activity, int id)
  {
    activity.findViewById(id).performClick();
    // Settling after each click lets the views reach their new state before the next assertion
    // reads them.
    Apps.settle();
  }

  private static void assertButtons(MainActivity activity, boolean undo, boolean redo, boolean clear)
  {
    // Comparing whole lists reports all three button states at once when one is wrong.
    assertEquals(List.of(undo, redo, clear), List.of(activity.findViewById(R.id.editor_undo).isEnabled(),
        activity.findViewById(R.id.editor_redo).isEnabled(), activity.findViewById(R.id.editor_clear).isEnabled()));
  }

  private static View memoryItem(MainActivity activity, int index)
  {
    // getChildAt indexes the laid-out child views, not adapter positions. The two match only while
    // every item is on screen.
    return ((RecyclerView) activity.findViewById(R.id.memory_list)).getChildAt(index);
  }

  private static List<String> memory(MainActivity activity)
  {
    RecyclerView list = activity.findViewById(R.id.memory_list);
    List<String> labels = new ArrayList<>();
    // Only the attached rows are read, and each row is a TextView showing one stored value.
    for (int i = 0; i < list.getChildCount(); i++)
      labels.add(((TextView) list.getChildAt(i)).getText().toString());
    return labels;
  }

  /** Shares through the menu and the format chooser: the intent that the share chooser offers. */
  private static Intent share(MainActivity activity, MimeType type)
  {
    click(activity, R.id.menu_share);
    DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ExportFormatChooserDialog");
    AlertDialog dialog = (AlertDialog) chooser.getDialog();
    ListView formats = dialog.getListView();
    int position = 0;
    // The chooser's items are MimeType names, so the loop stops at the index of the requested
    // format.
    while (!formats.getAdapter().getItem(position).equals(type.name()))
      position++;
    // The format is selected first, and then the positive button confirms it.
    formats.performItemClick(formats.getChildAt(position), position, position);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Apps.settle();
    // Sharing starts an ACTION_CHOOSER intent that wraps the actual share intent in EXTRA_INTENT,
    // and that inner intent is returned.
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, started.getAction());
    return started.getParcelableExtra(Intent.EXTRA_INTENT);
  }

  private static int readInt(MainActivity activity, Uri uri) throws Exception
  {
    try (InputStream in = activity.getContentResolver().openInputStream(uri))
    {
      // Each read returns one byte, from 0 to 255. The four bytes are packed most significant
      // first into one int.
      return (in.read() << 24) | (in.read() << 16) | (in.read() << 8) | in.read();
    }
  }
}
