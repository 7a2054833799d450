/*
 * Opens the symbols screen with a licence accepted and reads its RecyclerView. Category headers
 * and symbol rows alternate, 16 in all, and each is a TextView. The first rows and the last rows
 * are checked; the last ones are reached by scrolling and then idling the looper so the new rows
 * are laid out.
 */
package com.evtatec.calculator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.symbols.SymbolListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The symbols screen lists each category with its symbols.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SymbolsTest
{
  @Test
  public void theSymbolsScreenListsEachCategoryWithItsSymbols()
  {
    Apps.licensedApplication();
    SymbolListActivity symbols = Robolectric.buildActivity(SymbolListActivity.class).setup().get();
    assertEquals("Symbols", symbols.getTitle());
    RecyclerView list = symbols.findViewById(R.id.math_symbol_list);
    // 16 rows means eight categories, each a header followed by one row of its symbols.
    assertEquals(16, list.getAdapter().getItemCount());
    assertEquals("Basic operations", text(list, 0));
    assertEquals("+        −        ×        ÷        /        =", text(list, 1));

    // Scrolling to position 15, the last row, and idling brings the final category into the
    // laid-out children.
    list.scrollToPosition(15);
    shadowOf(Looper.getMainLooper()).idle();
    // After the scroll, the last two laid-out children are the final header and its symbol row.
    assertEquals("Constants", text(list, list.getChildCount() - 2));
    assertEquals("π        e", text(list, list.getChildCount() - 1));
  }

  /**
   * The row is an index into the children laid out at this moment, not an adapter position, so it
   * changes as the list scrolls.
   */
  private static String text(RecyclerView list, int row)
  {
    return ((TextView)list.getChildAt(row)).getText().toString();
  }
}
