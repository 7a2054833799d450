/*
 * Shows a date-section heading row in the history list. The adapter creates it for the date view
 * type and calls bind, which maps the item's DateSlice to one string resource.
 */
package com.evtatec.calculator.history;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.R;

class DateItemViewHolder extends RecyclerView.ViewHolder {

  private final TextView mHistoryDateSlice;

  DateItemViewHolder(ViewGroup viewGroup) {
    // attachToRoot is false because RecyclerView attaches rows itself; the parent only supplies
    // layout params.
    super(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_date_slice, viewGroup, false));
    mHistoryDateSlice = itemView.findViewById(R.id.history_date_slice);
  }

  @StringRes
  private static int getStringRes(DateSlice slice) {
    switch (slice) {
      case FUTURE:
        return R.string.history_date_future;
      case TODAY:
        return R.string.history_date_today;
      case YESTERDAY:
        return R.string.history_date_yesterday;
      case THIS_WEEK:
        return R.string.history_date_thisweek;
      case LAST_WEEK:
        return R.string.history_date_lastweek;
      case THIS_MONTH:
        return R.string.history_date_thismonth;
      case LAST_MONTH:
        return R.string.history_date_lastmonth;
      case THIS_YEAR:
        return R.string.history_date_thisyear;
      // Any slice not listed gets the "older" label, while a null slice throws
      // NullPointerException at the switch.
      default:
      return R.string.history_date_older;
    }
  }

  void bind(@NonNull HistoryDateItem dateItem) {
    mHistoryDateSlice.setText(getStringRes(dateItem.getDateSlice()));
  }
}
