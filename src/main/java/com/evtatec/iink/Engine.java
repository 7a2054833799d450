package com.evtatec.iink;

import com.evtatec.util.IAutoCloseable;

import java.io.IOException;

/**
 * Entry point for the SDK.
 * <p>
 * It is responsible to allocate/free ressources needed by the SDK.
 */
public class Engine implements IAutoCloseable
{
    /**
     * Native engine handle. A value of 0 means the engine is closed, and every public method
     * except close and isClosed checks for it.
     */
    long nativeRef;
    private Configuration configuration;

    /**
     * The configuration is wrapped from the native engine right after creation, so it lives
     * exactly as long as this engine.
     */
    private Engine(byte[] certificate)
    {
        nativeRef = NativeFunctions.createEngine(certificate);
        configuration = new Configuration(NativeFunctions.getConfiguration(nativeRef));
    }

    /**
     * Creates an Engine, the main entry point for the SDK.
     *
     * @param certificate an MyScript certificate (.cert file)
     * @return the created Engine
     * @throws IllegalArgumentException if the certificate is rejected
     */
    public static final Engine create(byte[] certificate) throws IllegalArgumentException
    {
        // Rejects null here, so the native side never receives a null certificate. A certificate
        // the native side refuses surfaces as IllegalArgumentException, as documented.
        java.util.Objects.requireNonNull(certificate, "certificate is required");
        return new Engine(certificate);
    }

    /**
     * Destroys the Engine and the associated ressources.
     */
    @Override
    public final void close()
    {
        // The configuration is closed before the native engine is destroyed, so it never outlives
        // the engine it came from. Each field is reset, so calling close twice does nothing the
        // second time.
        if (configuration != null) {
            configuration.close();
            configuration = null;
        }

        // Resetting to 0 makes isClosed true and makes every later checkNotClosed call throw.
        if (nativeRef != 0) {
            NativeFunctions.destroyEngine(nativeRef);
            nativeRef = 0;
        }
    }
    
    /**
     * Checks whether the Engine is closed.
     * 
     * @return true if the Engine was closed, false otherwise
     */
    public final boolean isClosed() {
        return nativeRef == 0;
    }
    
    /**
     * Guards every engine operation. After close it throws IllegalStateException instead of
     * passing a 0 handle to native code.
     */
    private final void checkNotClosed() {
        if (nativeRef == 0) {
            throw new IllegalStateException(getClass().getName() + " closed");
        }
    }

    /**
     * Gets the Engine Configuration object.
     *
     * @return the Engine Configuration object
     *
     * @see Configuration
     */
    public final Configuration getConfiguration()
    {
        checkNotClosed();
        // This is the shared instance created with the engine, not a new object per call.
        return configuration;
    }

    /**
     * Creates a new package then opens it.
     *
     * @param file the new package Java File
     * @return the opened package
     * @throws IOException if the operation could not be completed
     */
    public final ContentPackage createPackage(java.io.File file) throws IOException
    {
        checkNotClosed();
        // The open option travels to native code as its enum ordinal, so reordering
        // PackageOpenOption changes which mode native code sees. A null file fails on
        // getAbsolutePath before anything reaches native code.
        return new ContentPackage(this, NativeFunctions.openPackage(nativeRef, file.getAbsolutePath(), PackageOpenOption.CREATE_NEW.ordinal()));
    }

    /**
     * Creates a new package then opens it.
     *
     * @param path the new package path
     * @return the opened package
     * @throws IOException if the operation could not be completed
     */
    public final ContentPackage createPackage(String path) throws IOException
    {
        checkNotClosed();
        return new ContentPackage(this, NativeFunctions.openPackage(nativeRef, path, PackageOpenOption.CREATE_NEW.ordinal()));
    }

    /**
     * Opens an existing package.
     *
     * @param file the existing package Java File
     * @return the opened package
     * @throws IOException if the operation could not be completed
     */
    public final ContentPackage openPackage(java.io.File file) throws IOException
    {
        checkNotClosed();
        // EXISTING is passed as its ordinal. Only the enum order defines which native mode this
        // selects.
        return new ContentPackage(this, NativeFunctions.openPackage(nativeRef, file.getAbsolutePath(), PackageOpenOption.EXISTING.ordinal()));
    }

    /**
     * Opens a package.
     *
     * @param file       the package Java File
     * @param openOption the package open option
     * @return the opened package
     * @throws IOException if the operation could not be completed
     */
    public final ContentPackage openPackage(java.io.File file, PackageOpenOption openOption) throws IOException
    {
        checkNotClosed();
        // A null openOption throws NullPointerException on ordinal() before the native call.
        return new ContentPackage(this, NativeFunctions.openPackage(nativeRef, file.getAbsolutePath(), openOption.ordinal()));
    }

    /**
     * Opens an existing package.
     *
     * @param path the existing package path
     * @return the opened package
     * @throws IOException if the operation could not be completed
     */
    public final ContentPackage openPackage(String path) throws IOException
    {
        checkNotClosed();
        return new ContentPackage(this, NativeFunctions.openPackage(nativeRef, path, PackageOpenOption.EXISTING.ordinal()));
    }

    /**
     * Opens a package.
     *
     * @param path       the package path
     * @param openOption the package open option
     * @return the opened package
     * @throws IOException if the operation could not be completed
     */
    public final ContentPackage openPackage(String path, PackageOpenOption openOption) throws IOException
    {
        checkNotClosed();
        return new ContentPackage(this, NativeFunctions.openPackage(nativeRef, path, openOption.ordinal()));
    }

    /**
     * Deletes a package without requiring to open it.
     *
     * @param file the package Java File to delete
     * @throws IOException           if the operation could not be completed
     */
    public final void deletePackage(java.io.File file) throws IOException, IllegalArgumentException
    {
        checkNotClosed();
        // The package is deleted by path alone, so no ContentPackage is opened or returned.
        NativeFunctions.deletePackage(nativeRef, file.getAbsolutePath());
    }

    /**
     * Deletes a package without requiring to open it.
     *
     * @param path the package path to delete
     * @throws IOException           if the operation could not be completed
     */
    public final void deletePackage(String path) throws IOException, IllegalArgumentException
    {
        checkNotClosed();
        NativeFunctions.deletePackage(nativeRef, path);
    }

    /**
     * Creates a new Renderer.
     *
     * @param deviceDpiX a float to set the x resolution of the device in Dpi
     * @param deviceDpiY a float to set the y resolution of the device in Dpi
     * @param target     the target where to display your content
     * @return the created Renderer
     */
    public final Renderer createRenderer(float deviceDpiX, float deviceDpiY, IRenderTarget target)
    {
        checkNotClosed();
        // The renderer keeps a reference to this engine. Closing the engine while it is in use
        // leaves it with a 0 handle.
        return new Renderer(this, deviceDpiX, deviceDpiY, target);
    }

    /**
     * Creates an editor for editing parts.
     *
     * @param renderer the renderer
     * @return the editor
     */
    public final Editor createEditor(Renderer renderer)
    {
        checkNotClosed();
        return new Editor(this, renderer);
    }

    /**
     * Gets the list of supported part types.
     *
     * @return the list of supported part types
     */
    public final String[] getSupportedPartTypes()
    {
        checkNotClosed();
        return NativeFunctions.getSupportedPartTypes(nativeRef);
    }

    /**
     * Creates an empty parameter set.
     *
     * @return the empty parameter set
     */
    public final ParameterSet createParameterSet()
    {
        checkNotClosed();
        // The returned handle is owned by the new ParameterSet.
        long nativeParameterSetRef = NativeFunctions.createParameterSet(nativeRef);
        return new ParameterSet(nativeParameterSetRef);
    }

    /**
     * Creates a recognition assets builder.
     *
     * @return the recognition assets builder
     */
    public final RecognitionAssetsBuilder createRecognitionAssetsBuilder()
    {
        checkNotClosed();
        // The returned handle is owned by the new RecognitionAssetsBuilder.
        long nativeRecognitionAssetsBuilderRef = NativeFunctions.createRecognitionAssetsBuilder(nativeRef);
        return new RecognitionAssetsBuilder(nativeRecognitionAssetsBuilderRef);
    }
}
