/*
 * Draws the theme's list divider below history entry rows and reserves space for it through item
 * offsets. Date heading rows get neither space nor a line. The last adapter item gets space but no
 * drawn line. Each line starts at the thumbnail inset from the row's left edge.
 */
package com.evtatec.calculator.history;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.R;

public class HistoryDividerDecoration extends RecyclerView.ItemDecoration {


  /**
   * Reads the theme's android:listDivider; the drawable's intrinsic height becomes the divider
   * thickness.
   */
  private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

  private final Drawable mDivider;
  private int mHeight;
  private int mMarginLeft;

  public HistoryDividerDecoration(Context context) {
    final Resources resources = context.getResources();
    final TypedArray a = context.getTheme().obtainStyledAttributes(ATTRS);
    mDivider = a.getDrawable(0);
    a.recycle();
    mHeight = mDivider.getIntrinsicHeight();
    mMarginLeft = resources.getDimensionPixelSize(R.dimen.history_thumbnail_begin);
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int itemPosition = parent.getChildAdapterPosition(view);
    // A view that is being removed or is not yet bound has no adapter position, so it gets no
    // offset.
    if (itemPosition == RecyclerView.NO_POSITION) {
      outRect.setEmpty();
      return;
    }

    if (parent.getAdapter().getItemViewType(itemPosition) == HistoryItem.HISTORY_ENTRY_VIEW_TYPE) {
      outRect.set(0, 0, 0, mHeight);
    } else {
      outRect.setEmpty();
    }
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    final int size = parent.getAdapter().getItemCount();
    for (int i = 0; i < parent.getChildCount(); i++) {
      final View origin = parent.getChildAt(i);
      final int adapterPosition = parent.getChildAdapterPosition(origin);
      // Ignore the divider if this is the last item
      if (adapterPosition != RecyclerView.NO_POSITION && parent.getAdapter().getItemViewType(adapterPosition) == HistoryItem.HISTORY_ENTRY_VIEW_TYPE && adapterPosition < size - 1) {
        final View child = parent.getChildAt(i);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
        // The line starts just below the child's bottom margin and is mHeight pixels tall.
        int top = child.getBottom() + params.bottomMargin;
        int bottom = top + mHeight;
        mDivider.setBounds(origin.getLeft() + mMarginLeft, top, origin.getRight(), bottom);
        mDivider.draw(c);
      }
    }
  }
}
