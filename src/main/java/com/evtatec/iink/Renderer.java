/*
 * Wraps a native renderer tied to a render target. It forwards view scale, offset and transform
 * calls, and the drawing of background, model, temporary items and capture strokes into a canvas
 * the caller supplies. Listeners are kept in a Java list, and viewTransformChanged passes the
 * event on to each one. Model drawing has two steps: drawModelAsync returns a sync id that
 * commitModelDraw takes, and drawModel runs both in order. After close, every method that calls
 * checkNotClosed throws IllegalStateException.
 */
package com.evtatec.iink;

import com.evtatec.iink.graphics.ICanvas;
import com.evtatec.iink.graphics.IStrokerFactory;
import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Transform;
import com.evtatec.util.IAutoCloseable;

@SuppressWarnings("all")
public class Renderer implements IAutoCloseable
{
  long nativeRef;
  /**
   * Kept on the Java side, so getRenderTarget still returns it after close.
   */
  private IRenderTarget renderTarget;
  private ListenerList<IRendererListener> listeners;

  Renderer(Engine engine, float dpiX, float dpiY, IRenderTarget renderTarget)
  {
    // Gives native code this object along with the target and DPI values, so it can call back into
    // this instance.
    this.nativeRef = NativeFunctions.createRenderer(engine.nativeRef, dpiX, dpiY, renderTarget, this);
    this.renderTarget = renderTarget;
    this.listeners = new ListenerList<>();
  }

  /**
   * Adopts an existing handle; this wrapper's close will destroy it.
   */
  Renderer(long nativeRef, IRenderTarget renderTarget)
  {
    this.nativeRef = nativeRef;
    this.renderTarget = renderTarget;
    this.listeners = new ListenerList<>();
  }

  public final void close()
  {
    if (nativeRef != 0)
    {
      NativeFunctions.destroyRenderer(nativeRef);
      nativeRef = 0;
    }
  }

  public final boolean isClosed() {
    return nativeRef == 0;
  }

  private final void checkNotClosed() {
    if (nativeRef == 0) {
      throw new IllegalStateException(getClass().getName() + " closed");
    }
  }

  public final void addListener(IRendererListener listener) {
    // Each listener added here receives this renderer in viewTransformChanged.
    checkNotClosed();
    listeners.add(listener);
  }

  public final void removeListener(IRendererListener listener) {
    checkNotClosed();
    listeners.remove(listener);
  }

  public float getDpiX()
  {
    checkNotClosed();
    return NativeFunctions.getDpiX(nativeRef);
  }

  public float getDpiY()
  {
    checkNotClosed();
    return NativeFunctions.getDpiY(nativeRef);
  }

  public float getPixelSize()
  {
    checkNotClosed();
    return NativeFunctions.getPixelSize(nativeRef);
  }

  public final float getViewScale()
  {
    checkNotClosed();
    return NativeFunctions.getViewScale(nativeRef);
  }

  public final void setViewScale(float scaleFactor) throws IllegalArgumentException
  {
    checkNotClosed();
    NativeFunctions.setViewScale(nativeRef, scaleFactor);
  }

  public final void zoom(float scaleFactor) throws IllegalArgumentException
  {
    checkNotClosed();
    NativeFunctions.zoom(nativeRef, scaleFactor);
  }

  public final void zoomAt(Point point, float scaleFactor) throws IllegalArgumentException
  {
    checkNotClosed();
    // Only the point's coordinates are passed on; the Point object is not kept.
    NativeFunctions.zoomAt(nativeRef, point.x, point.y, scaleFactor);
  }

  public final Point getViewOffset()
  {
    checkNotClosed();
    return NativeFunctions.getViewOffset(nativeRef);
  }

  public final void setViewOffset(float x, float y)
  {
    checkNotClosed();
    NativeFunctions.setViewOffset(nativeRef, x, y);
  }

  public Transform getViewTransform()
  {
    checkNotClosed();
    return NativeFunctions.getViewTransform(nativeRef);
  }

  /**
   * Does not check whether the renderer is closed.
   */
  public IRenderTarget getRenderTarget()
  {
    return renderTarget;
  }

  public final void drawBackground(int x, int y, int width, int height, ICanvas canvas)
  {
    checkNotClosed();
    NativeFunctions.drawBackground(nativeRef, x, y, width, height, canvas);
  }

  public final void registerStroker(String name, IStrokerFactory strokerFactory)
  {
    checkNotClosed();
    NativeFunctions.registerStroker(nativeRef, name, strokerFactory);
  }

  public final void unregisterStroker(String name)
  {
    checkNotClosed();
    NativeFunctions.unregisterStroker(nativeRef, name);
  }

  /**
   * The returned id names this draw, and commitModelDraw needs it to finish the draw.
   */
  public final long drawModelAsync(int x, int y, int width, int height, ICanvas canvas)
  {
    checkNotClosed();
    return NativeFunctions.drawModelAsync(nativeRef, x, y, width, height, canvas);
  }

  public final void commitModelDraw(long syncId)
  {
    checkNotClosed();
    NativeFunctions.commitModelDraw(nativeRef, syncId);
  }

  /**
   * Runs drawModelAsync and then commitModelDraw with the id it returned, so both closed-state
   * checks apply.
   */
  public final void drawModel(int x, int y, int width, int height, ICanvas canvas)
  {
    commitModelDraw(drawModelAsync(x, y, width, height, canvas));
  }

  public final void drawTemporaryItems(int x, int y, int width, int height, ICanvas canvas)
  {
    checkNotClosed();
    NativeFunctions.drawTemporaryItems(nativeRef, x, y, width, height, canvas);
  }

  public final void drawCaptureStrokes(int x, int y, int width, int height, ICanvas canvas)
  {
    checkNotClosed();
    NativeFunctions.drawCaptureStrokes(nativeRef, x, y, width, height, canvas);
  }

  // called by native code
  @SuppressWarnings("unused")
  final void viewTransformChanged()
  {
    // Makes no closed-state check, so listeners are still notified after close if the callback
    // arrives. Renderer.this passes the outer renderer rather than the anonymous Consumer.
    listeners.forEach(new ListenerList.Consumer<IRendererListener>()
    {
      @Override
      public void accept(IRendererListener listener)
      {
        listener.viewTransformChanged(Renderer.this);
      }
    });
  }

}
