/*
 * Drawing target: setters fix the current transform, fill, stroke and font state, later path,
 * text, line, rectangle and object calls draw with that state, and start/end item and group calls
 * bracket related drawing.
 */
package com.evtatec.iink.graphics;

public interface ICanvas {

    Transform getTransform();

    void setTransform(Transform transform);

    void setFillColor(Color fillColor);

    void setFillRule(FillRule fillRule);

    void setFontProperties(String family, float lineHeight, float size, String style, String variant, int weight);

    void setStrokeColor(Color strokeColor);

    void setStrokeWidth(float strokeWidth);

    void setStrokeLineCap(LineCap strokeLineCap);

    void setStrokeLineJoin(LineJoin strokeLineJoin);

    void setStrokeMiterLimit(float strokeMiterLimit);

    void setStrokeDashArray(float[] strokeDashArray);

    void setStrokeDashOffset(float strokeDashOffset);

    IPath createPath();

    void drawObject(String name, String type, float x, float y, float width, float height);

    void drawPath(IPath path);

    void drawText(String text, float x, float y, float width, float height, float offset, float lineWidth);

    void drawLine(float x1, float y1, float x2, float y2);

    /**
     * Takes height before width, unlike drawObject and drawText.
     */
    void drawRectangle(float x, float y, float height, float width);

    void startItem(String type);

    void endItem(String type);

    /**
     * Also takes height before width.
     */
    void startGroup(String type, float x, float y, float height, float width, boolean flip);

    void endGroup(String type);
}
