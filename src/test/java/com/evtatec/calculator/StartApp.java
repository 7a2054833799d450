package com.evtatec.calculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, with Robolectric as the Android host: starts the launcher activity that the manifest
 * names, follows each activity it starts, prints the screen that shows and saves its screenshot
 * as target/start.png. Run it with {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
  /**
   * Each screen built may start another, as the bootstrap screen does; the loop ends on the first
   * screen that starts none, and that is the one kept and shown.
   */
  @Test
  public void start() throws Exception
  {
    Application application = RuntimeEnvironment.getApplication();
    Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    Activity activity = null;
    while (intent != null)
    {
      Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      System.out.println("Started " + screen.getSimpleName());
      activity = Robolectric.buildActivity(screen, intent).setup().get();
      intent = shadowOf(application).getNextStartedActivity();
    }
    System.out.println("Showing " + activity.getClass().getSimpleName());

    View window = activity.getWindow().getDecorView();
    // The decor view has its size only once setup has laid it out, and native graphics mode makes
    // draw paint real pixels.
    Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(screenshot));
    try (OutputStream out = new FileOutputStream("target/start.png"))
    {
      // PNG is lossless, so the quality argument of 100 is ignored.
      screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/start.png");
  }
}
