package com.evtatec.iink;

import java.io.IOException;

/**
 * Image drawer interface.
 * <p>
 * This extends the {@link IRenderTarget} interface so it can be used as a render target for
 * {@link Renderer}.
 */
public interface IImageDrawer extends IRenderTarget
{
    /**
     * Allocates pixel buffer to store image.
     *
     * @param width  width of the final image
     * @param height height of the final image
     */
    void prepareImage(int width, int height);

    /**
     * Saves image to a file.
     *
     * @param filename the name of the file to save the image to
     * @throws IOException if the image could not be saved
     */
    void saveImage(String filename) throws IOException;
}
