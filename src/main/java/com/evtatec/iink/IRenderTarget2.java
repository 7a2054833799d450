package com.evtatec.iink;

import com.evtatec.iink.graphics.ICanvas2;

/**
 * Rendering target interface supporting offscreen surfaces.
 */
public interface IRenderTarget2 extends IRenderTarget
{
    /**
     * Whether this render target supports the drawing of offscreen surfaces.
     *
     * @return true if offscreen surfaces are supported
     */
    boolean supportsOffscreenRendering();

    /**
     * Create an offscreen surface.
     *
     * @param width    width of the surface
     * @param height   height of the surface
     * @param hasAlpha has alpha compositing
     * @return an opaque identifier to the surface
     */
    int createOffscreenRenderSurface(int width, int height, boolean hasAlpha);

    /**
     * Creates a render canvas to draw onto an offscreen surface.
     *
     * @param surfaceId opaque identifier of the surface from {@link IRenderTarget2#createOffscreenRenderSurface}
     * @return an {@link ICanvas2} usable by the rendering engine
     */
    ICanvas2 createOffscreenRenderCanvas(int surfaceId);

    /**
     * Releases an offscreen surface.
     *
     * @param surfaceId opaque identifier of the surface
     */
    void releaseOffscreenRenderSurface(int surfaceId);
}
