/*
 * Offers helpers that share content through the system chooser and that report a failed share in a
 * dialog; both take their texts from string resources.
 */
package com.evtatec.calculator.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;

import com.evtatec.calculator.R;
import com.evtatec.iink.MimeType;

import java.util.List;

public final class ShareUtils
{
  private ShareUtils()
  {
  }

  /**
   * Builds one share intent whose MIME type comes from the given type and whose text fills the
   * share_text format with the app name, platform, URL and hashtag strings; every URI is attached
   * as a stream.
   */
  public static void shareContent(@NonNull Activity activity, @NonNull List<Uri> uris, @NonNull MimeType type)
  {
    String appName = activity.getString(R.string.app_name);
    String shareText = activity.getString(R.string.share_text,
            appName,
            activity.getString(R.string.share_platform),
            activity.getString(R.string.share_url),
            activity.getString(R.string.share_hashtag));

    ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity)
            .setType(type.getTypeName())
            .setText(shareText)
            .setChooserTitle(R.string.share_chooser_title);

    for (Uri uri : uris)
    {
      builder.addStream(uri);
    }
    builder.startChooser();
  }

  /**
   * The dialog has a single neutral button, which only dismisses it.
   */
  public static void showShareError(Context context)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    AlertDialog dialog = builder.create();
    dialog.setTitle(context.getString(R.string.share_error_title));
    dialog.setMessage(context.getString(R.string.share_error_body));
    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.share_error_action), (dialogInterface, which) -> dialogInterface.dismiss());
    dialog.show();
  }

}
