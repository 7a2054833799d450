/*
 * Drives EditorView with synthetic MotionEvents and checks what reaches the editor. setUp builds
 * the engine and puts the view in an activity with the asset fonts. It creates an editor whose
 * renderer targets the view, and gives it a new Math part. It then joins an InputController to
 * both the view and the editor, so touches go from view to controller to editor. touch builds a
 * one-pointer event with a given tool type, and stroke sends down, move and up. The tests check
 * pen mode, where a finger is ignored and a stylus writes. They also check that a long press
 * reaches the listener and leaves no ink. Last, a PNG export has the size handed to the drawer and
 * holds pixels other than the white background.
 */
package com.evtatec.iink.uireferenceimplementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.evtatec.certificate.MyCertificate;
import com.evtatec.iink.Editor;
import com.evtatec.iink.Engine;
import com.evtatec.iink.MimeType;
import com.evtatec.iink.PackageOpenOption;
import com.evtatec.iink.ShadowNativeFunctions;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * NATIVE graphics mode makes drawing and PNG encoding produce real pixels that the export test can
 * read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorViewTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The activity hosts the view and provides the assets the fonts are loaded from.
   */
  private Activity activity;
  private EditorView view;
  /**
   * The controller turns the view's touch events into editor pointer calls.
   */
  private InputController inputController;
  private Editor editor;

  @Before
  public void setUp() throws IOException
  {
    // The certificate has to be accepted before Engine.create, or creation throws.
    ShadowNativeFunctions.acceptCertificates();
    Engine engine = Engine.create(MyCertificate.getBytes());
    activity = Robolectric.setupActivity(Activity.class);
    view = new EditorView(activity, null);
    activity.setContentView(view);
    view.setTypefaces(FontUtils.loadFontsFromAssets(activity.getAssets()));
    // The renderer is given the view, so rendering goes to it, unlike the null target of
    // editor-only tests.
    editor = engine.createEditor(engine.createRenderer(254, 254, view));
    editor.setPart(engine.openPackage(folder.newFile().getPath() + ".iink", PackageOpenOption.CREATE).createPart("Math"));
    view.setEditor(editor);
    // The controller is wired to the editor and the view both ways, so touches sent to the view
    // reach the editor.
    inputController = new InputController(activity, view);
    inputController.setEditor(editor);
    view.setInputController(inputController);
  }

  /**
   * Both times are the current uptime; the pressure is 1 and the precision values are 1, and the
   * device, edge flags, source and flags are left at 0.
   */
  private void touch(int action, float x, float y, int toolType)
  {
    MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
    properties.toolType = toolType;
    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
    coords.x = x;
    coords.y = y;
    coords.pressure = 1;
    long now = SystemClock.uptimeMillis();
    // Dispatching to the view rather than the controller sends the event along the path a real
    // touch takes.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[]{properties},
        new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  /**
   * The stroke goes (100, 200) to (200, 260) to (300, 200).
   */
  private void stroke(int toolType)
  {
    touch(MotionEvent.ACTION_DOWN, 100, 200, toolType);
    touch(MotionEvent.ACTION_MOVE, 200, 260, toolType);
    touch(MotionEvent.ACTION_UP, 300, 200, toolType);
  }

  @Test
  public void inPenModeAStylusWritesAndAFingerDoesNot() throws IOException
  {
    inputController.setInputMode(InputController.INPUT_MODE_PEN);
    // In pen mode the finger stroke adds no ink, so the editor stays empty.
    stroke(MotionEvent.TOOL_TYPE_FINGER);
    assertTrue(editor.isEmpty(null));

    ShadowNativeFunctions.readNextInkAs("7");
    stroke(MotionEvent.TOOL_TYPE_STYLUS);
    assertEquals("7", editor.export_(null, MimeType.TEXT));
  }

  @Test
  public void longPressReachesTheListenerAndCancelsTheStroke()
  {
    List<String> presses = new ArrayList<>();
    inputController.setListener(new IInputControllerListener()
    {
      public boolean onSingleTap(float x, float y) { return false; }
      // List.add returns true, so the press is reported as handled.
      public boolean onLongPress(float x, float y) { return presses.add(x + "," + y); }
    });
    touch(MotionEvent.ACTION_DOWN, 120, 80, MotionEvent.TOOL_TYPE_FINGER);
    // Idling one second with the finger held down lets the long-press timeout fire before the up
    // event.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    touch(MotionEvent.ACTION_UP, 120, 80, MotionEvent.TOOL_TYPE_FINGER);

    assertEquals(List.of("120.0,80.0"), presses);
    // The handled long press cancels the stroke under way, so no ink is left.
    assertTrue(editor.isEmpty(null));
  }

  @Test
  public void imageExportWritesAPngOfTheAskedSizeWithTheInk() throws IOException
  {
    // No readNextInkAs is set; the test checks only that the ink is drawn into the image.
    stroke(MotionEvent.TOOL_TYPE_STYLUS);
    int[] asked = new int[2];
    // The subclass records the size the export asks for, so the decoded image can be compared with
    // it.
    ImageDrawer drawer = new ImageDrawer()
    {
      @Override
      public void prepareImage(int width, int height)
      {
        asked[0] = width;
        asked[1] = height;
        super.prepareImage(width, height);
      }
    };
    drawer.setTypefaceMap(FontUtils.loadFontsFromAssets(activity.getAssets()));
    drawer.setBackgroundColor(Color.WHITE);
    File file = new File(folder.getRoot(), "export.png");
    // The root block is exported to a file through the drawer with the white background.
    editor.export_(editor.getRootBlock(), file, MimeType.PNG, drawer);

    // Decoding fills options.outMimeType, which shows the file really is a PNG.
    BitmapFactory.Options options = new BitmapFactory.Options();
    byte[] png = Files.readAllBytes(file.toPath());
    Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length, options);
    assertEquals("image/png", options.outMimeType);
    assertEquals(asked[0], image.getWidth());
    assertEquals(asked[1], image.getHeight());
    // the ink is drawn on the white background
    int[] pixels = new int[image.getWidth() * image.getHeight()];
    image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    // At least one pixel differs from white.
    assertNotEquals(0, Arrays.stream(pixels).filter(p -> p != Color.WHITE).count());
  }
}
