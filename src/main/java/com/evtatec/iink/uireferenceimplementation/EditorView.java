package com.evtatec.iink.uireferenceimplementation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.evtatec.iink.Editor;
import com.evtatec.iink.IRenderTarget;
import com.evtatec.iink.IRenderTarget2;
import com.evtatec.iink.Renderer;
import com.evtatec.iink.graphics.ICanvas2;

import java.util.EnumSet;
import java.util.Map;

/**
 * Shows an editor: draws its renderer's model, temporary items and capture strokes, below the
 * top limit, and hands touches to its {@link InputController}. The editor and its renderer
 * belong to whoever made them: the view never closes them.
 */
public class EditorView extends View implements IRenderTarget2
{
  private Editor editor;
  private Map<String, Typeface> typefaces;
  private int topLimit;

  public EditorView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public void setTypefaces(Map<String, Typeface> typefaces)
  {
    this.typefaces = typefaces;
  }

  /**
   * Tells the editor the view's size and redraws with it; null shows nothing.
   */
  public void setEditor(Editor editor)
  {
    this.editor = editor;
    // Before the first layout the size is zero; onSizeChanged sends the real size later.
    if (editor != null && isLaidOut())
      editor.setViewSize(getWidth(), getHeight());
    // postInvalidate works from any thread.
    postInvalidate();
  }

  /**
   * The controller that receives the view's touches; null ignores them.
   */
  public void setInputController(InputController inputController)
  {
    // Null removes the touch listener, so touches reach no controller.
    setOnTouchListener(inputController);
  }

  /**
   * Nothing is drawn above this y, in view pixels, where other views cover the editor.
   */
  public void setTopLimit(int topLimit)
  {
    this.topLimit = topLimit;
    postInvalidate();
  }

  /**
   * Lets go of the editor and the input controller, leaving both open.
   */
  public void close()
  {
    setInputController(null);
    // With no editor, onDraw draws nothing; closing the editor is left to its owner.
    editor = null;
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
  {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    if (editor != null)
      editor.setViewSize(width, height);
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    // Read once, so the whole draw uses one editor.
    Editor editor = this.editor;
    if (editor == null || editor.isClosed())
      return;
    Renderer renderer = editor.getRenderer();
    int width = getWidth();
    int height = getHeight();
    // Restoring to this count undoes the clip and every transform that AndroidCanvas sets, leaving
    // the view's Canvas as it was.
    int saveCount = canvas.save();
    canvas.clipRect(0, topLimit, width, height);
    AndroidCanvas rendererCanvas = new AndroidCanvas(canvas, typefaces);
    // Model, then temporary items, then capture strokes on top; no background is drawn here.
    renderer.drawModel(0, 0, width, height, rendererCanvas);
    renderer.drawTemporaryItems(0, 0, width, height, rendererCanvas);
    renderer.drawCaptureStrokes(0, 0, width, height, rendererCanvas);
    canvas.restoreToCount(saveCount);
  }

  /**
   * Called from any thread.
   */
  @Override
  public void invalidate(Renderer renderer, int x, int y, int width, int height, EnumSet<IRenderTarget.LayerType> layers)
  {
    // The area is in view pixels: x 10 and width 20 give left 10 and right 30. Which layers
    // changed is not used.
    postInvalidate(x, y, x + width, y + height);
  }

  @Override
  public void invalidate(Renderer renderer, EnumSet<IRenderTarget.LayerType> layers)
  {
    postInvalidate();
  }

  /**
   * The renderer draws straight onto the view: the offscreen methods are never called.
   */
  @Override
  public boolean supportsOffscreenRendering()
  {
    return false;
  }

  @Override
  public int createOffscreenRenderSurface(int width, int height, boolean hasAlpha)
  {
    // Never reached while supportsOffscreenRendering returns false.
    throw new UnsupportedOperationException();
  }

  @Override
  public ICanvas2 createOffscreenRenderCanvas(int surfaceId)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void releaseOffscreenRenderSurface(int surfaceId)
  {
    throw new UnsupportedOperationException();
  }
}
