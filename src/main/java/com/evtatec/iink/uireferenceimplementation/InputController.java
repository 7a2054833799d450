package com.evtatec.iink.uireferenceimplementation;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evtatec.iink.Editor;
import com.evtatec.iink.PointerType;
import com.evtatec.iink.Renderer;
import com.evtatec.iink.graphics.Point;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Turns the touch and stylus events of an {@link EditorView} into the editor's pointer events, in
 * view pixels, and tells its listener of single taps and long presses.
 * <p>
 * Input mode 0: every pointer writes. Input mode 2 (pen): only a stylus writes; a finger sends
 * touch events, which don't, or scrolls the view when scrolling is enabled. A stylus eraser
 * erases in both.
 */
public class InputController implements View.OnTouchListener
{
  public static final int INPUT_MODE_PEN = 2;

  private final EditorView editorView;
  private final GestureDetector gestureDetector;
  /** The pointers whose strokes the editor is receiving. */
  private final Set<Integer> pointerIds = new LinkedHashSet<>();
  private Editor editor;
  private IInputControllerListener listener;
  private View.OnTouchListener handleMotionEventListener;
  private int inputMode;
  private boolean scrollEnabled;
  private boolean palmRejection;
  private boolean leftHanded;
  /** The listener took a tap or long press: the gesture's strokes are cancelled. */
  private boolean gestureTaken;

  public InputController(Context context, EditorView editorView)
  {
    this.editorView = editorView;
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
    {
      @Override
      public boolean onSingleTapUp(MotionEvent event)
      {
        // On the following UP, the tap's stroke is then cancelled instead of ended.
        gestureTaken = listener != null && listener.onSingleTap(event.getX(), event.getY());
        return gestureTaken;
      }

      @Override
      public void onLongPress(MotionEvent event)
      {
        if (listener != null && listener.onLongPress(event.getX(), event.getY()))
        {
          gestureTaken = true;
          cancelStrokes();
        }
      }

      @Override
      public boolean onScroll(MotionEvent down, MotionEvent event, float distanceX, float distanceY)
      {
        return scroll(event, distanceX, distanceY);
      }
    });
  }

  public void setEditor(Editor editor)
  {
    this.editor = editor;
    // The old editor's strokes are forgotten without being cancelled.
    pointerIds.clear();
  }

  public void setListener(IInputControllerListener listener)
  {
    this.listener = listener;
  }

  /**
   * Sees each event first; when it returns true the event goes no further.
   */
  public void setHandleMotionEventListener(View.OnTouchListener handleMotionEventListener)
  {
    this.handleMotionEventListener = handleMotionEventListener;
  }

  public void setInputMode(int inputMode)
  {
    this.inputMode = inputMode;
  }

  public void setScrollEnabled(boolean scrollEnabled)
  {
    this.scrollEnabled = scrollEnabled;
  }

  /**
   * With palm rejection one pointer writes at a time: a stylus before a finger, else the one on
   * the pen's side of the other (left of it for the right hand, right for the left hand); the
   * other is the palm.
   */
  public void setPalmRejection(boolean enabled, boolean leftHanded)
  {
    this.palmRejection = enabled;
    this.leftHanded = leftHanded;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    // Sees every event, even when there is no editor.
    if (handleMotionEventListener != null && handleMotionEventListener.onTouch(view, event))
      return true;
    Editor editor = this.editor;
    if (editor == null)
      return false;

    int action = event.getActionMasked();
    // Reset at each new gesture, before the detector can take it again.
    if (action == MotionEvent.ACTION_DOWN)
      gestureTaken = false;
    // Runs before the switch, so a tap taken on ACTION_UP already turns that up into a cancel.
    gestureDetector.onTouchEvent(event);

    int index = event.getActionIndex();
    int id = event.getPointerId(index);
    switch (action)
    {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
      {
        PointerType type = getPointerType(event, index);
        // With scrolling on, a finger never writes and is left to onScroll; after a taken gesture,
        // new pointers don't write.
        if (!gestureTaken && !(scrollEnabled && type == PointerType.TOUCH) && takesPointer(event, index))
        {
          pointerIds.add(id);
          editor.pointerDown(event.getX(index), event.getY(index), event.getEventTime(), event.getPressure(index), type, id);
        }
        break;
      }
      case MotionEvent.ACTION_MOVE:
        for (int i = 0; i < event.getPointerCount(); i++)
        {
          int pointerId = event.getPointerId(i);
          if (!pointerIds.contains(pointerId))
            continue;
          PointerType type = getPointerType(event, i);
          // Batched samples come first, oldest to newest, then the current one, so the stroke
          // keeps every point.
          for (int h = 0; h < event.getHistorySize(); h++)
            editor.pointerMove(event.getHistoricalX(i, h), event.getHistoricalY(i, h), event.getHistoricalEventTime(h),
                event.getHistoricalPressure(i, h), type, pointerId);
          editor.pointerMove(event.getX(i), event.getY(i), event.getEventTime(), event.getPressure(i), type, pointerId);
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
        // False for a pointer that never wrote or was taken over, so it sends no up.
        if (pointerIds.remove(id))
        {
          if (gestureTaken)
            editor.pointerCancel(id);
          else
            editor.pointerUp(event.getX(index), event.getY(index), event.getEventTime(), event.getPressure(index),
                getPointerType(event, index), id);
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        cancelStrokes();
        break;
    }
    // Always consumed: a view that doesn't consume ACTION_DOWN gets none of the gesture's later
    // events.
    return true;
  }

  private PointerType getPointerType(MotionEvent event, int index)
  {
    switch (event.getToolType(index))
    {
      case MotionEvent.TOOL_TYPE_STYLUS:
        return PointerType.PEN;
      case MotionEvent.TOOL_TYPE_ERASER:
        return PointerType.ERASER;
      default:
        // A finger, mouse or unknown tool is touch in pen mode and writes otherwise.
        return inputMode == INPUT_MODE_PEN ? PointerType.TOUCH : PointerType.PEN;
    }
  }

  private static boolean isStylus(MotionEvent event, int index)
  {
    int toolType = event.getToolType(index);
    // The eraser end counts as a stylus when palm rejection compares pointers.
    return toolType == MotionEvent.TOOL_TYPE_STYLUS || toolType == MotionEvent.TOOL_TYPE_ERASER;
  }

  /**
   * Whether a new pointer writes; under palm rejection, one that takes over from the writing
   * pointer cancels that one's stroke.
   */
  private boolean takesPointer(MotionEvent event, int index)
  {
    if (!palmRejection || pointerIds.isEmpty())
      return true;
    // With palm rejection at most one pointer is tracked, since a new one either is refused or
    // replaces the old one.
    int writingId = pointerIds.iterator().next();
    int writingIndex = event.findPointerIndex(writingId);
    boolean stylus = isStylus(event, index);
    boolean penSide = leftHanded ? event.getX(index) > event.getX(writingIndex) : event.getX(index) < event.getX(writingIndex);
    // A stylus beats a finger; between two of a kind, the new one wins only on the pen side. For
    // example, right-handed with the writer at x 300, a new pointer at x 100 takes over.
    if (stylus != isStylus(event, writingIndex) ? !stylus : !penSide)
      return false;
    editor.pointerCancel(writingId);
    pointerIds.remove(writingId);
    return true;
  }

  private void cancelStrokes()
  {
    for (int id : pointerIds)
      editor.pointerCancel(id);
    // Cleared after the loop: removing inside the for-each would throw
    // ConcurrentModificationException.
    pointerIds.clear();
  }

  /**
   * With scrolling enabled, a finger in pen mode moves the view, as far as the editor allows.
   */
  private boolean scroll(MotionEvent event, float distanceX, float distanceY)
  {
    Editor editor = this.editor;
    // Only pointer 0's tool type is checked.
    if (!scrollEnabled || editor == null || getPointerType(event, 0) != PointerType.TOUCH || !editor.isScrollAllowed())
      return false;
    Renderer renderer = editor.getRenderer();
    Point offset = renderer.getViewOffset();
    // distanceX and distanceY are the previous position minus the current one, so dragging up
    // raises offset.y.
    offset.x += distanceX;
    offset.y += distanceY;
    // Clamped in place, before the renderer gets the offset.
    editor.clampViewOffset(offset);
    renderer.setViewOffset(offset.x, offset.y);
    // Runs on the thread that delivers touches, so plain invalidate is enough.
    editorView.invalidate();
    return true;
  }
}
