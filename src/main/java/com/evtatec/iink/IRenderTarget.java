package com.evtatec.iink;

import java.util.EnumSet;

/**
 * Rendering target interface.
 * <p>
 * Implements this interface to build your custom rendering target.
 */
public interface IRenderTarget
{
    /**
     * The different layers on which the engine can draw.
     */
    public enum LayerType
    {
        /**
         * Background layer.
         */
        BACKGROUND,
        
        /**
         * Model layer.
         */
        MODEL,

        /**
         * Temporary layer.
         */
        TEMPORARY,
        
        /**
         * Capture layer.
         */
        CAPTURE
    }
    
    /**
     * Invalidates a region.
     * <p>
     * The caller requests the {@code RenderTarget} to invalidate and redraw the region defined by
     * {@code x}, {@code y}, {@code width} and {@code height} on layers specified by {@code layerBitSet}.
     *
     * @param renderer    the renderer
     * @param x           the region's x coordinate
     * @param y           the region's y coordinate
     * @param width       the region's width
     * @param height      the region's height
     * @param layerBitSet the layers on which the invalidation and redrawing is required
     */
    void invalidate(Renderer renderer, int x, int y, int width, int height, EnumSet<LayerType> layerBitSet);

    /**
     * Invalidates the view.
     * <p>
     * The caller requests the {@code RenderTarget} to invalidate and redraw the whole view.
     *
     * @param renderer    the renderer
     * @param layerBitSet the layers on which the invalidation and redrawing is required
     */
    void invalidate(Renderer renderer, EnumSet<LayerType> layerBitSet);
}
