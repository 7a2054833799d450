package com.evtatec.iink.ext;

import android.content.Context;

import com.evtatec.calculator.R;

/**
 * Helper class to store configuration strings.
 *
 */
@SuppressWarnings("unused")
public final class ConfigurationExt {

    /**
     * Key of the math section in the engine configuration; the dotted keys below address options
     * inside it or other sections.
     */
    public static final String MATH_KEY = "math";

    public static final String CONFIGURATION_NAME = "math.configuration.name";
    /**
     * The values below are engine configuration keys; a typo is not caught at compile time, it
     * only names an option the engine does not know.
     */
    public static final String CONVERT_MATCH_INPUT_SIZE = "math.convert.match-input-size";
    public static final String IMPORT_JIIX_FORCE_CLEAR_KEY = "import.jiix.force-clear";

    public static final String CONVERT_SCALE = "math.convert.scale";

    /**
     * Force re-export to JIIX on stylesheet change.
     */
    public static final String CONVERT_ON_STYLESHEET_CHANGE = "convert.force.on-stylesheet-change";

    /**
     * Force export when part changes.
     */
    public static final String CONVERT_ON_PART_CHANGE = "math.convert.on-set-part";

    /**
     * Allows export JIIX with bounding-boxes on glyphs.
     */
    public static final String EXPORT_JIIX_WITH_BOUNDING_BOXES = "export.jiix.bounding-box";

    /**
     * Allows export JIIX with glyphs.
     */
    public static final String EXPORT_JIIX_WITH_GLYPHS = "export.jiix.glyphs";

    /**
     * Allows export JIIX with strokes.
     */
    public static final String EXPORT_JIIX_WITH_STROKES = "export.jiix.strokes";

    /**
     * Scale of the square root bar.
     */
    public static final String SQRT_BAR_SCALE = "renderer.sqrt.bar-scale";

    /**
     * Defines the approximation mode taken by the solver.
     */
    public final static String APPROXIMATION_TRUNCATE = "truncate";
    /**
     * The value contains a space, so it must be passed exactly as written, not as an
     * identifier-like token.
     */
    public final static String APPROXIMATION_HALFUP = "half up";

    /**
     * Reject strokes that are super long relatively to their height
     */
    public static final String REJECT_LONG_STROKE = "math.reject.long-stroke";

    /**
     * Reject strokes that are super short relatively to their height
     */
    public static final String REJECT_SHORT_STROKE = "math.reject.short-stroke";


    /**
     * Set the path used to look for iConf files
     */
    public static final String SEARCH_PATH = "configuration-manager.search-path";

    /**
     * The folder used to save content packages.
     */
    public static final String CONTENT_PACKAGE_FOLDER = "content-package.temp-folder";

    /**
     * Control the way the engine handles undo/redo operations.
     */
    public static final String UNDO_MODE = "math.undo-redo.mode";
    /**
     * Value for UNDO_MODE; the other constants in this class under a shared heading are likewise
     * values, not keys.
     */
    public static final String UNDO_MODE_SESSION = "session";

    /**
     * Angle units
     */
    public static final String ANGLE_UNIT_DEG = "deg";
    /**
     * Values for the angle unit setting; callers compare against these exact lowercase strings.
     */
    public static final String ANGLE_UNIT_RAD = "rad";


    /**
     * Decimal and fraction values displays mode
     */
    public static final String FRACTION_MODE_RATIONAL = "rational";
    /**
     * Values for the fraction display mode; keep them in sync with whatever reads the fraction
     * mode preference.
     */
    public static final String FRACTION_MODE_MIXED = "mixed";
    public static final String FRACTION_MODE_DECIMAL = "decimal";

    /**
     * Solver option
     */
    public static final String NUMERIC_SOLVER_OPTION = "numeric";

    /**
     * MARGIN_KEY names a section and the four keys below are its members, so they are combined
     * with it rather than used alone.
     */
    public static final String MARGIN_KEY = "margin";
    public static final String MARGIN_RIGHT_KEY = "right";
    public static final String MARGIN_LEFT_KEY = "left";
    public static final String MARGIN_TOP_KEY = "top";
    public static final String MARGIN_BOTTOM_KEY = "bottom";

    /**
     * Configuration keys for math settings
     */
    public static final String ENABLE_ANIMATIONS_KEY = "math.convert.animate";
    public static final String AUTO_CONVERT_MODE_KEY = "math.convert.auto";
    /**
     * Keys for math settings; each is read or written as a configuration option by name.
     */
    public static final String ENABLE_OVERWRITE_KEY = "math.enable-overwrite";
    public static final String ENABLE_FIT_TO_KEY = "math.convert.enable-fit-to";
    public static final String ENABLE_SUB_BLOCKS_KEY = "math.enable-sub-blocks";
    public static final String ENABLE_MERGELINE_KEY = "math.solver.enable-merge-lines";
    /**
     * SOLVER_OPTIONS takes values such as NUMERIC_SOLVER_OPTION.
     */
    public static final String SOLVER_OPTIONS = "math.solver.options";

    /**
     * Returns the list of settings stored in user defined preference
     *
     * @param context context used to read the resource strings
     * @return an array of keys taken from resources strings
     */
    public static String [] getAllUserSettingsKeys(Context context) {
        // The keys come from string resources so they match the preference screen; order here is
        // the order callers iterate. Each call builds a new array.
        return new String [] {
                context.getString(R.string.pref_angular_visibility_key),
                context.getString(R.string.pref_decimals_shown_key),
                context.getString(R.string.pref_automatic_calculation_key),
                context.getString(R.string.pref_approximation_key),
                context.getString(R.string.pref_angle_unit_key),
                context.getString(R.string.pref_fraction_mode_key)
        };
    }

    /**
     * Holds constants only; no instances.
     */
    private ConfigurationExt() {
    }

}
