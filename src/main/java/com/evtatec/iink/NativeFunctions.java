/*
 * Declares the JNI bridge as static native methods, each acting on an engine-side object named by
 * a long handle and grouped roughly by the object it serves. Java wrappers such as Engine store
 * the handle returned by a create, get or open call, pass it back on every later call, and give it
 * to the matching destroy call once before setting their field to zero. Enum values cross as int
 * ordinals, as Engine does for PackageOpenOption, while drawing, export and registration calls
 * take Java interfaces. Class initialization first triggers NativeLibrary's initializer, so the
 * libraries are loaded, unless turned off by system property, before any method here is bound.
 */
package com.evtatec.iink;

import com.evtatec.iink.graphics.ICanvas;
import com.evtatec.iink.graphics.IStrokerFactory;
import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.iink.graphics.Style;
import com.evtatec.iink.graphics.Transform;
import com.evtatec.iink.text.IFontMetricsProvider;
import com.evtatec.util.IPredicate;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

class NativeFunctions
{
    /**
     * Java binds native methods when they are first called, so referencing NativeLibrary here
     * makes its static initializer load the libraries before any method of this class can run.
     */
    static
    {
        NativeLibrary.init();
    }
    
    /* Engine */

    static final native long createEngine(byte[] certificate);
    /**
     * Engine.close calls this at most once, then zeroes its handle; it closes its Configuration
     * wrapper first, so the configuration handle is released before the engine handle.
     */
    static final native void destroyEngine(long contextPtr);
    /**
     * Engine wraps the returned handle in a Configuration during construction and keeps it until
     * close.
     */
    static final native long getConfiguration(long contextPtr);
    static final native long createPart(long contentPackagePtr, String partType);
    /**
     * The int is a PackageOpenOption ordinal: Engine passes CREATE_NEW from createPackage and
     * EXISTING from the single-argument openPackage overloads, and resolves File arguments to
     * absolute paths first.
     */
    static final native long openPackage(long contextPtr, String path, int openOption)  throws java.io.IOException;
    /**
     * Acts on a path without opening the package; failures surface as the declared checked or
     * unchecked exceptions thrown from native code.
     */
    static final native void deletePackage(long contextPtr, String path) throws java.io.IOException, java.lang.IllegalArgumentException;
    /**
     * Both creators receive the Java object being built alongside the handles, so native code
     * holds a reference to that wrapper.
     */
    static final native long createEditor(long contextPtr, long rendererPtr, Editor editor);
    static final native long createRenderer(long contextPtr, float dpiX, float dpiY, IRenderTarget renderTarget, Renderer renderer);
    /**
     * Engine.getSupportedPartTypes passes this array straight to its caller.
     */
    static final native String[] getSupportedPartTypes(long contextPtr);
    /**
     * Engine wraps this handle and the builder handle below in ParameterSet and
     * RecognitionAssetsBuilder; their destroy calls appear further down.
     */
    static final native long createParameterSet(long nativeRef);
    static final native long createRecognitionAssetsBuilder(long nativeRef);
    
    /* Engine::Configuration */

    static final native void destroyConfiguration(long configurationPtr);
    /**
     * Getters come in pairs for each value kind: the plain form takes only a key, and the form
     * ending in 2 adds a default value; numbers always cross as double.
     */
    static final native String getString(long configurationPtr, String key);
    static final native String getString2(long configurationPtr, String key, String defaultValue);
    static final native void setString(long configurationPtr, String key, String value);
    static final native String[] getStringArray(long configurationPtr, String key);
    static final native String[] getStringArray2(long configurationPtr, String key, String[] defaultValue);
    static final native void setStringArray(long configurationPtr, String key, String[] value);
    static final native double getNumber(long configurationPtr, String key);
    static final native double getNumber2(long configurationPtr, String key, double defaultValue);
    static final native void setNumber(long configurationPtr, String key, double value);
    static final native boolean getBoolean(long configurationPtr, String key);
    static final native boolean getBoolean2(long configurationPtr, String key, boolean defaultValue);
    static final native void setBoolean(long configurationPtr, String key, boolean value);
    /**
     * This call and setFontMetricsProvider take an editor handle even though they are listed with
     * the configuration calls.
     */
    static final native boolean isEmpty(long editorPtr, String blockId);
    static final native void setConfigurationListener(long configurationPtr, Configuration configuration);
    static final native void setFontMetricsProvider(long editorPtr, IFontMetricsProvider fontMetricsProvider);
    
    /* Engine::ContentPart */

    static final native void destroyPart(long contentPartPtr);
    static final native String getPartId(long contentPartPtr);
    static final native String getPartType(long contentPartPtr);
    static final native Rectangle getPartViewBox(long contentPartPtr);
    static final native float getPixelSize(long rendererPtr);
    /**
     * Export comes in three forms: the first returns the result as a String, the second writes to
     * a file name and the third writes to a WritableByteChannel; the last two also take an
     * IImageDrawer.
     */
    static final native String doExport1(long editorPtr, String blockId, int mimeType, long overrideConfigurationPtr);
    static final native void doExport2(long editorPtr, String blockId, String filename, int mimeType, IImageDrawer imageDrawer, long overrideConfigurationPtr);
    static final native void doExport3(long editorPtr, String blockId, WritableByteChannel channel, int mimeType, IImageDrawer imageDrawer, long overrideConfigurationPtr);
    /**
     * Import takes the format as an int plus the data as a String and the target block identifier.
     */
    static final native void doImport(long editorPtr, int mimeType, String data, String blockId);
    /**
     * Copies a part into the package named by the first handle and returns a new part handle.
     */
    static final native long clonePart(long contentPackagePtr, long contentPartPtr);
    /**
     * Metadata is passed as its own handle in both directions rather than as Java values.
     */
    static final native long getPartMetadata(long contentPartPtr);
    static final native void setPartMetadata(long contentPartPtr, long partMetadataPtr);

    /* Engine::ContentPackage */

    static final native void destroyPackage(long contentPackagePtr);
    /**
     * Takes a recognition assets builder handle, not a package handle, and writes the builder's
     * output to the given file.
     */
    static final native void store(long recognitionAssetsBuilderPtr, String filename) throws IOException;
    static final native void save(long contentPackagePtr) throws IOException;
    static final native void saveAs(long contentPackagePtr, String filename) throws IOException;
    /**
     * The three save calls differ only in destination: the current location, a new file name, or a
     * temporary location.
     */
    static final native void saveToTemp(long contentPackagePtr) throws IOException;
    static final native long getPackageMetadata(long contentPackagePtr);
    static final native void setPackageMetadata(long contentPackagePtr, long packageMetadataPtr);
    static final native void extractObject(long contentPackagePtr, String objectId, String destination) throws IOException;
    static final native long getSection(long parameterSetPtr, String section);
    static final native int getPartCount(long contentPackagePtr);
    static final native long getPartById(long contentPackagePtr, String objectId);
    /**
     * Index access pairs with getPartCount for iteration; indexOfPart maps a part handle back to
     * its position.
     */
    static final native long getPartByIndex(long contentPackagePtr, int index);
    static final native int indexOfPart(long contentPackagePtr, long contentPartPtr);
    
    /* Engine::ContentNode */

    static final native ContentNode createContentNodes(long editorPtr, ContentTree contentTree);
    
    /* Engine::Editor */

    static final native void destroyEditor(long editorPtr);
    static final native long getEditorConfiguration(long editorPtr);
    static final native void setPart(long editorPtr, long part);
    static final native void setPenStyle(long editorPtr, String penStyle);
    static final native void setPenStyleClasses(long editorPtr, String styleClasses);
    static final native void setTheme(long editorPtr, String theme);
    static final native String getPenStyle(long editorPtr);
    static final native String getPenStyleClasses(long editorPtr);
    static final native String getTheme(long editorPtr);
    /**
     * Only pointerDown returns a value; pointerMove, pointerUp and pointerCancel return nothing,
     * and pointerCancel identifies the sequence by pointerId alone.
     */
    static final native String pointerDown(long editorPtr, float x, float y, long t, float f, int pointerType, int pointerId);
    static final native void pointerMove(long editorPtr, float x, float y, long t, float f, int pointerType, int pointerId);
    static final native void pointerUp(long editorPtr, float x, float y, long t, float f, int pointerType, int pointerId);
    static final native void pointerCancel(long editorPtr, int pointerId);
    /**
     * Sends a whole batch of events in one call; the flag chooses whether gesture processing runs
     * on them.
     */
    static final native void pointerEvents(long editorPtr, PointerEvent[] events, boolean processGestures);
    static final native boolean isIdle(long editorPtr);
    /**
     * isIdle polls, while waitForIdle blocks the calling thread until the editor reports idle.
     */
    static final native void waitForIdle(long editorPtr);
    static final native void zoomAt(long rendererPtr, float scale, float offsetX, float offsetY);
    static final native void zoom(long rendererPtr, float scale);
    static final native void commitModelDraw(long rendererPtr, long syncId);
    /**
     * The four draw calls share one argument shape, a renderer handle, a region offset and size,
     * and the canvas to draw on, and each one matches one LayerType.
     */
    static final native void drawBackground(long rendererPtr, int offsetX, int offsetY, int width, int height, ICanvas canvas);
    /**
     * Unlike the other draw calls this returns a long: the sync id that commitModelDraw takes.
     */
    static final native long drawModelAsync(long rendererPtr, int offsetX, int offsetY, int width, int height, ICanvas canvas);
    static final native void drawTemporaryItems(long rendererPtr, int offsetX, int offsetY, int width, int height, ICanvas canvas);
    static final native void drawCaptureStrokes(long rendererPtr, int offsetX, int offsetY, int width, int height, ICanvas canvas);
    /**
     * mimeType is a MimeType ordinal, or -1 with empty data for a block without initial data.
     */
    static final native String addBlock(long editorPtr, float x, float y, String blockType, int mimeType, String data);
    static final native void removeBlock(long editorPtr, String blockId);
    /**
     * The image format crosses as an int, as the other enum arguments do.
     */
    static final native String addImage(long editorPtr, float x, float y, String path, int imageFormat);
    static final native int[] getSupportedExportMimeTypes(long editorPtr, String nodeId);
    static final native int[] getSupportedImportMimeTypes(long editorPtr, String nodeId);
    static final native int[] getSupportedTargetConversionStates(long editorPtr, String nodeId);
    /**
     * The target state is an int taken from the values getSupportedTargetConversionStates returns
     * for the same node.
     */
    static final native void convert(long editorPtr, String nodeId, int targetState);
    static final native String hitBlock(long editorPtr, float x, float y);
    /**
     * Takes a package handle and a part handle; an unacceptable part is reported by
     * IllegalArgumentException.
     */
    static final native void removePart(long contentPackagePtr, long part) throws IllegalArgumentException;
    static final native String[] getSupportedAddBlockTypes(long editorPtr);
    static final native int[] getSupportedAddBlockDataMimeTypes(long editorPtr, String blockType);
    static final native void clear(long editorPtr);
    static final native void paste(long editorPtr, float x, float y);
    static final native void copy(long editorPtr, String blockId);
    static final native void undo(long editorPtr);
    static final native void redo(long editorPtr);
    static final native boolean canUndo(long editorPtr);
    static final native boolean canRedo(long editorPtr);
    /**
     * These counts and the stack index describe the undo history; getUndoRedoIdAt reads the entry
     * at a given position in it.
     */
    static final native int getPossibleUndoCount(long editorPtr);
    static final native int getPossibleRedoCount(long editorPtr);
    static final native int getUndoStackIndex(long editorPtr);
    static final native String getUndoRedoIdAt(long editorPtr, int index);
    static final native void injectJson(long parameterSetPtr, String json);
    static final native void clampViewOffset(long editorPtr, Point viewOffset);
    static final native void setViewOffset(long rendererPtr, float x, float y);
    static final native void setViewScale(long rendererPtr, float viewScale);
    /**
     * setViewSize takes an editor handle, while the offset, scale and DPI accessors around it take
     * a renderer handle.
     */
    static final native void setViewSize(long editorPtr, int viewWidth, int viewHeight);
    static final native Point getViewOffset(long rendererPtr);
    static final native float getViewScale(long rendererPtr);
    static final native float getDpiX(long rendererPtr);
    static final native float getDpiY(long rendererPtr);
    static final native Transform getViewTransform(long rendererPtr);
    static final native boolean isScrollAllowed(long editorPtr);
    static final native String getCompilationErrors(long recognitionAssetsBuilderPtr);
    /**
     * Compilation errors are reported through the declared exceptions, and getCompilationErrors
     * returns their text from the same builder handle.
     */
    static final native void compile(long recognitionAssetsBuilderPtr, String type, String data) throws IllegalArgumentException, RuntimeException;

    /* Engine::Renderer */

    static final native void destroyRenderer(long rendererPtr);
    /**
     * Returns a session handle that every dragAndDrop call takes and destroyDragAndDropSession
     * releases.
     */
    static final native long createDragAndDropSession(long editorPtr);

    /* Engine::DragAndDrop */

    static final native long destroyDragAndDropSession(long dragAndDropPtr);
    static final native void dragAndDropSetDragItemSize(long dragAndDropPtr, Rectangle size);
    static final native Rectangle dragAndDropGetDragItemSize(long dragAndDropPtr);
    /**
     * A session runs start, then any number of updates and canDrop checks, then ends with either
     * drop or cancel.
     */
    static final native void dragAndDropStart(long dragAndDropPtr, float x, float y);
    static final native void dragAndDropUpdate(long dragAndDropPtr, float x, float y);
    static final native boolean dragAndDropCanDrop(long dragAndDropPtr, float x, float y);
    static final native void dragAndDropDrop(long dragAndDropPtr, float x, float y);
    static final native void dragAndDropCancel(long dragAndDropPtr);
    
    /* Engine::ParameterSet */

    static final native void destroyParameterSet(long parameterSetPtr);
    static final native long getDragAndDropSession(long editorPtr);

    /* Engine::RecognitionAssetsBuilder */

    static final native void destroyRecognitionAssetsBuilder(long recognitionAssetsBuilderPtr);
    static final native String[] getSupportedRecognitionAssetsTypes(long recognitionAssetsBuilderPtr);

    /* IStrokerFactory */

    static final native void registerStroker(long rendererPtr, String name, IStrokerFactory strokerFactory);
    /**
     * Unregistration is keyed by the same name given to registerStroker on that renderer.
     */
    static final native void unregisterStroker(long rendererPtr, String name);
    
    /* ICanvas */
    
    static final native Map<String, Style> listStyleClasses(long editorPtr, IPredicate<String> predicate);
}
