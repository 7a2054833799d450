/*
 * Draws a colored background, an icon and a label behind a history row while it is swiped, and
 * turns a finished swipe into a delete or share request. The constructor resolves every color,
 * icon, string and size once from the activity's resources and theme, so each onChildDraw frame
 * only lays them out, reusing one scratch rectangle. A leftward swipe shows the delete style at
 * the right edge and a rightward swipe shows the share style at the left edge. getSwipeDirs limits
 * swiping to history entry rows, and onMove refuses every drag.
 */
package com.evtatec.calculator.history;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.R;

/**
 * A specific swipe action behaviour that can differentiate between on swipe to left and on swipe to right.
 */
public class HistoryItemTouchHelperCallback extends ItemTouchHelper.SimpleCallback {

  /**
   * Scratch rectangle reused on every frame: first the strip uncovered by the swipe, used as the
   * clip, then overwritten with the label's text bounds.
   */
  private final Rect mDrawRect;
  private final Drawable mDeleteIcon;
  private final Drawable mShareIcon;
  private final int mDeleteBackgroundColor;
  private final int mShareBackgroundColor;
  private final int mTextMargin;
  private final int mIconSize;
  private final Paint mTextPaint;
  private final String mDeleteText;
  private final String mShareText;
  private final HistoryAdapter mAdapter;

  HistoryItemTouchHelperCallback(Activity activity, HistoryAdapter adapter) {
    // Zero drag directions and both horizontal swipe directions by default; getSwipeDirs narrows
    // this per row.
    super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);

    Resources resources = activity.getResources();
    Resources.Theme theme = activity.getTheme();
    // One foreground color tints both icons and the label, so they read the same on either
    // background.
    @ColorInt int contentColor = ResourcesCompat.getColor(resources, R.color.extra_action_foreground_color, theme);

    mTextMargin = resources.getDimensionPixelSize(R.dimen.history_delete_text_margin);
    mIconSize = resources.getDimensionPixelSize(R.dimen.history_icon_size);
    int textSize = resources.getDimensionPixelSize(R.dimen.history_delete_text_size);

    mDeleteBackgroundColor = ResourcesCompat.getColor(resources, R.color.history_delete_color, theme);
    mDeleteIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_delete, theme);
    mDeleteIcon.setTint(contentColor);
    mDeleteText = resources.getString(R.string.history_item_delete);

    mShareBackgroundColor = ResourcesCompat.getColor(resources, R.color.history_share_color, theme);
    mShareIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_share, theme);
    mShareIcon.setTint(contentColor);
    mShareText = resources.getString(R.string.history_share);

    mAdapter = adapter;

    mDrawRect = new Rect();

    mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    mTextPaint.setColor(contentColor);
    mTextPaint.setTextSize(textSize);
    mTextPaint.setTypeface(Typeface.DEFAULT);
  }

  @Override
  public void onChildDraw(@NonNull Canvas c,
                          @NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder viewHolder,
                          float dX,
                          float dY,
                          int actionState,
                          boolean isCurrentlyActive) {
    // The swipe direction can be determined with the dx.
    // Without this, we won't be able to know for which direction the swipe has been done
    int swipeDirection = dX > 0 ? ItemTouchHelper.RIGHT : ItemTouchHelper.LEFT;

    View itemView = viewHolder.itemView;
    itemView.getDrawingRect(mDrawRect);

    int halfIconSize = mIconSize / 2;
    // Centers the icon vertically, e.g. a 120 px row and a 48 px icon give 60 - 24 = 36, so the
    // icon spans 36 to 84.
    int iconMarginVertical = itemView.getMeasuredHeight() / 2 - halfIconSize;

    int iconTop = iconMarginVertical;
    int iconBottom = iconTop + mIconSize;
    String label;
    int backgroundColor;
    Drawable icon;
    int iconLeft;
    int iconRight;
    int labelX;

    if (swipeDirection == ItemTouchHelper.LEFT) {
      // dX is negative on a left swipe, so the strip lies between the item's right edge and dX
      // pixels to its left, e.g. right 1000 and dX -200 give edges 1000 and 800.
      mDrawRect.set(mDrawRect.right, 0, (int) (mDrawRect.right + dX), mDrawRect.bottom);
      backgroundColor = mDeleteBackgroundColor;
      label = mDeleteText;
      icon = mDeleteIcon;

      // The icon is inset by half its own size from the right edge, and the right-aligned label
      // ends mTextMargin to the left of the icon.
      iconRight = itemView.getRight() - halfIconSize;
      iconLeft = iconRight - mIconSize;

      labelX = iconLeft - mTextMargin;

      mTextPaint.setTextAlign(Paint.Align.RIGHT);
    } else {
      // dX is positive here, so the strip runs from the item's left edge to dX.
      mDrawRect.set(mDrawRect.left, 0, (int) dX, mDrawRect.bottom);
      backgroundColor = mShareBackgroundColor;
      label = mShareText;
      icon = mShareIcon;

      // Mirrors the delete layout: the icon is inset from the left edge, and the left-aligned
      // label starts mTextMargin past the icon.
      iconLeft = itemView.getLeft() + halfIconSize;
      iconRight = iconLeft + mIconSize;

      labelX = iconRight + mTextMargin;

      mTextPaint.setTextAlign(Paint.Align.LEFT);
    }

    // Moves the origin to the item's top-left corner, so the item-local strip and icon bounds land
    // on the row, and the clip keeps the background inside the uncovered strip.
    c.translate(itemView.getLeft(), itemView.getTop());
    c.clipRect(mDrawRect);
    c.drawColor(backgroundColor);

    icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
    icon.draw(c);

    // The clip is already applied, so the rectangle can now be reused to hold the label's bounds.
    mTextPaint.getTextBounds(label, 0, label.length(), mDrawRect);

    // The baseline sits half the text height below the row's center, e.g. a 120 px row and 30 px
    // text give 60 + 15 = 75.
    c.drawText(label, labelX, itemView.getMeasuredHeight() / 2 + mDrawRect.height() / 2, mTextPaint);

    // The default implementation moves the row itself by dX over the background just drawn.
    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
  }

  @Override
  public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    if (direction == ItemTouchHelper.LEFT) {
      ((HistoryItemEntryViewHolder)viewHolder).onItemDeletionRequested();
    } else {
      ((HistoryItemEntryViewHolder)viewHolder).onItemShared();
      // Rebinding the shared row brings it back into place instead of leaving it swiped out.
      mAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
    }
  }

  @Override
  public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
    // Dragging is disabled, so a move is never accepted.
    return false;
  }

  @Override
  public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
    int viewType = viewHolder.getItemViewType();
    // only history entries can be swiped
    if (viewType == HistoryItem.HISTORY_ENTRY_VIEW_TYPE) {
      return ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
    } else {
      return 0;
    }
  }
}
