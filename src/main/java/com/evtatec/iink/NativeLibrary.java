/*
 * Loads the native libraries when the class initializes and converts between Java enum sets and
 * int bitmasks, where each constant is the bit at its ordinal.
 */
package com.evtatec.iink;

import com.evtatec.iink.graphics.IPath;

import java.util.EnumSet;
import java.util.Locale;

/** 
 * Native library.
 */
public class NativeLibrary {

    static {
        // Only the exact value "true" skips loading, leaving it to the host application; any other
        // value, or no value, loads the libraries here.
        if (!"true".equals(System.getProperty("IINK_PREVENT_NATIVE_LIBS_LOADING")))
        {
            clinit();
        }
    }

    private static final void clinit() {
        // The missing-property default of "" avoids a null, and Locale.US keeps the lowercase
        // comparison independent of the default locale; on Dalvik the shared C++ runtime is loaded
        // before the two engine libraries.
        if (System.getProperty("java.vm.name", "").toLowerCase(Locale.US).equals("dalvik"))
        {
            System.loadLibrary("c++_shared");
        }
        System.loadLibrary("MyScriptEngine");
        System.loadLibrary("iink");
    }
    
    /**
     * Deliberately empty: calling it only forces the static initializer above to run, once per
     * class loader.
     */
    static public void init() {}
    
    static final int getPathUnsupportedOperations(IPath path)
    {
        EnumSet<IPath.OperationType> unsupportedOperations = path.unsupportedOperations();
        
        // Only the three operation types tested below can set a bit; any other type the path
        // reports is left out of the mask.
        int ret = 0;
        
        if (unsupportedOperations.contains(IPath.OperationType.CURVE_OPS))
        {
            ret |= 1 << IPath.OperationType.CURVE_OPS.ordinal();
        }
        if (unsupportedOperations.contains(IPath.OperationType.QUAD_OPS))
        {
            ret |= 1 << IPath.OperationType.QUAD_OPS.ordinal();
        }
        if (unsupportedOperations.contains(IPath.OperationType.ARC_OPS))
        {
            ret |= 1 << IPath.OperationType.ARC_OPS.ordinal();
        }
        
        return ret;
    }

    static final EnumSet<IRenderTarget.LayerType> getLayerSet(int layers)
    {
        final EnumSet<IRenderTarget.LayerType> layerSet = EnumSet.noneOf(IRenderTarget.LayerType.class);

        // Example: layers 5 (binary 101) sets bits 0 and 2, giving BACKGROUND and TEMPORARY; bits
        // above 3 are ignored, and 0 yields an empty set.
        if ((layers & (1 << IRenderTarget.LayerType.BACKGROUND.ordinal())) != 0)
        {
            layerSet.add(IRenderTarget.LayerType.BACKGROUND);
        }

        if ((layers & (1 << IRenderTarget.LayerType.MODEL.ordinal())) != 0)
        {
            layerSet.add(IRenderTarget.LayerType.MODEL);
        }

        if ((layers & (1 << IRenderTarget.LayerType.TEMPORARY.ordinal())) != 0)
        {
            layerSet.add(IRenderTarget.LayerType.TEMPORARY);
        }

        if ((layers & (1 << IRenderTarget.LayerType.CAPTURE.ordinal())) != 0)
        {
            layerSet.add(IRenderTarget.LayerType.CAPTURE);
        }

        return layerSet;
    }
}
