/*
 * Adds calls that bracket a drawing pass with logical and pixel sizes, and blending of an
 * offscreen area identified by id.
 */
package com.evtatec.iink.graphics;

public interface ICanvas2 extends ICanvas {

    void startDraw(int width, int height, int widthInPixels, int heightInPixels);

    void endDraw();

    void blendOffscreen(int offscreenId, float srcX, float srcY, float srcWidth, float srcHeight,
                        float destX, float destY, float destWidth, float destHeight, Color blendColor);
}
