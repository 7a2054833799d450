/*
 * Reads and writes the calculator's user settings in the default SharedPreferences and, when an
 * engine is present, copies some of them into the engine's Configuration. Fraction mode and angle
 * unit are written to both places. Approximation and decimal count are written only to the engine,
 * and the remaining setters write only preferences. Every engine write is skipped when the
 * Optional2 yields null. List-type settings are saved as index strings and mapped back to names
 * through resource arrays. The available fraction notations are kept in a lock-guarded list that
 * getCurrentFractionMode checks before it picks a notation.
 */
package com.evtatec.calculator.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.evtatec.calculator.R;
import com.evtatec.iink.Configuration;
import com.evtatec.iink.Engine;
import com.evtatec.util.Optional2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Wraps all SharedPreferences related operations
 */
public class Settings
{
  public static final String CALCULATOR_CONF_NAME = "Calculator";
  // variation of Calculator with middle dot disabled
  public static final String CALCULATOR_NO_MIDDLE_DOT_CONF_NAME = "Calculator-no-middle-dot";

  /**
   * These are fixed engine options that setApplicationSettings pushes; no preference overrides
   * them.
   */
  private static final boolean CALCULATOR_ENABLE_MERGELINE = true;
  private static final boolean CALCULATOR_ENABLE_OVERWRITE = true;
  private static final boolean CALCULATOR_ENABLE_ANIMATIONS = true;
  private static final boolean CALCULATOR_IMPORT_JIIX_FORCE_CLEAR = false;
  private static final boolean CALCULATOR_CONVERT_ON_STYLESHEET_CHANGE = false;
  private static final float CALCULATOR_SQRT_BAR_SCALE_VALUE = 2.5f;
  private static final boolean CALCULATOR_REJECT_LONG_STROKE = false;
  private static final boolean CALCULATOR_REJECT_SHORT_STROKE = false;
  /**
   * Preference key for the consent flag, used by the two static consent methods.
   */
  private static final String USER_CONSENT_WAS_SHOWN_KEY = "USER_CONSENT_WAS_SHOWN";

  private Context mContext;
  private SharedPreferences mPreferences;
  private Optional2<Engine> mEngine;
  /**
   * The list starts empty, so until updateAvailableNotations runs, every contains check on it
   * fails.
   */
  private List<String> mAvailableNotations;

  @Inject
  public Settings(Context context, Optional2<Engine> engine)
  {
    mContext = context;
    mPreferences = getSharedPreferences(context);
    mEngine = engine;
    mAvailableNotations = new ArrayList<>();
  }

  private static SharedPreferences getSharedPreferences(Context context)
  {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * Get the label fraction mode the user chose
   *
   * @return label for the fraction mode
   */
  public String getFractionModeLabel()
  {
    // An IllegalArgumentException from getCurrentFractionMode for an unknown engine notation
    // passes through here uncaught.
    final String value = getCurrentFractionMode();
    // Empty and unrecognised values both fall back to the decimal label.
    if (TextUtils.isEmpty(value))
    {
      return getDefaultFractionModeLabel();
    }
    switch (value)
    {
      case "decimal":
        return mContext.getString(R.string.pref_mode_decimal_label);
      case "rational":
        return mContext.getString(R.string.pref_mode_rational_label);
      case "mixed":
        return mContext.getString(R.string.pref_mode_mixed_label);
      default:
        return getDefaultFractionModeLabel();
    }
  }

  private String getDefaultFractionModeLabel()
  {
    return mContext.getString(R.string.pref_mode_decimal_label);
  }

  private static String getDefaultFractionMode()
  {
    return "decimal";
  }

  public static boolean isUnitDegreeByDefault()
  {
    return true;
  }

  private static boolean getDefaultAutomaticCalculation(Context context)
  {
    return context.getResources().getBoolean(R.bool.pref_defaultAutomaticCalculation);
  }

  private static boolean getDefaultUsePenValue(Context context)
  {
    return context.getResources().getBoolean(R.bool.pref_defaultUsePen);
  }

  private static boolean getDefaultMiddleDotValue(Context context)
  {
    return context.getResources().getBoolean(R.bool.pref_defaultMiddleDot);
  }

  public boolean isPalmRejectionEnabled()
  {
    return true;
  }

  private static boolean getDefaultAppAnalytics(Context context)
  {
    return context.getResources().getBoolean(R.bool.pref_defaultAppAnalytics);
  }

  private static boolean getDefaultCrashAnalytics(Context context)
  {
    return context.getResources().getBoolean(R.bool.pref_defaultCrashReports);
  }

  @Deprecated
  public SharedPreferences getPreferences()
  {
    return mPreferences;
  }

  public boolean getAutoCalculate()
  {
    return mPreferences.getBoolean(mContext.getString(R.string.pref_automatic_calculation_key), getDefaultAutomaticCalculation(mContext));
  }

  /**
   * The stored value is an index into approximationNames, as the settings screen writes it.
   */
  public String getApproximation()
  {
    // The stored string must parse as an int that indexes inside approximationNames, or parseInt
    // or the array access throws; a stored "1" returns approximationNames[1].
    int index = Integer.parseInt(mPreferences.getString(mContext.getString(R.string.pref_approximation_key), getDefaultApproximationIndex(mContext)));
    return mContext.getResources().getStringArray(R.array.approximationNames)[index];
  }

  /**
   * The stored value is an index into decimalsNames, as the settings screen writes it.
   */
  public String getDecimalsNumber()
  {
    // This follows the same rule as getApproximation, but indexes into decimalsNames.
    int index = Integer.parseInt(mPreferences.getString(mContext.getString(R.string.pref_decimals_shown_key), getDefaultDecimalsIndex(mContext)));
    return mContext.getResources().getStringArray(R.array.decimalsNames)[index];
  }

  public boolean getUsePen()
  {
    return mPreferences.getBoolean(mContext.getString(R.string.pref_use_pen_key), getDefaultUsePenValue(mContext));
  }

  public boolean isPalmRejectionLeftHanded()
  {
    // The index string is mapped to a palmRejectionNames entry and compared with the left-hand
    // name; any other entry means right-handed.
    int positionIndex = Integer.parseInt(mPreferences.getString(mContext.getString(R.string.pref_palm_rejection_key), getDefaultPalmRejectionIndex(mContext)));
    String arrayValue = mContext.getResources().getStringArray(R.array.palmRejectionNames)[positionIndex];

    return arrayValue.equals(mContext.getString(R.string.pref_palm_rejection_left));
  }

  public boolean getMiddleDot()
  {
    return mPreferences.getBoolean(mContext.getString(R.string.pref_middle_dot_key), getDefaultMiddleDotValue(mContext));
  }

  public void setMiddleDot(boolean displayMiddleDot)
  {
    mPreferences.edit().putBoolean(mContext.getString(R.string.pref_middle_dot_key), displayMiddleDot).apply();
  }

  public boolean isTruncatedApproximationIndex(int index)
  {
    Resources resources = mContext.getResources();
    // index is on the same scale as the stored approximation value, a position in
    // approximationNames; an out-of-range index throws.
    return resources.getStringArray(R.array.approximationNames)[index].equals(resources.getString((R.string.pref_approximation_truncated)));
  }

  public static String getDefaultApproximationIndex(Context context)
  {
    return context.getResources().getString(R.string.pref_defaultApproximationIndex);
  }

  public static String getDefaultApproximationValue(Context context)
  {
    // Resolves the default index resource to its name, so that resource must hold a number within
    // the array.
    return context.getResources().getStringArray(R.array.approximationNames)[Integer.parseInt(getDefaultApproximationIndex(context))];
  }

  public static String getDefaultDecimalsIndex(Context context)
  {
    return context.getResources().getString(R.string.pref_defaultDecimalsIndex);
  }

  public static String getDefaultDecimalsValue(Context context)
  {
    return context.getResources().getStringArray(R.array.decimalsNames)[Integer.parseInt(getDefaultDecimalsIndex(context))];
  }

  public static String getDefaultPalmRejectionIndex(Context context)
  {
    return context.getResources().getString(R.string.pref_defaultPalmRejectionIndex);
  }

  /**
   * Returns the saved notation when it is available. When only the engine's notation is available,
   * returns that one. When neither is available, picks a substitute based on the engine notation:
   * for "decimal" it prefers "mixed", otherwise "rational". An engine notation outside the three
   * known ones throws.
   */
  public String getCurrentFractionMode()
  {
    String engineNotation;
    final Engine engine = mEngine.get();
    if (engine != null)
    {
      // Takes the engine's own fraction-mode value, with decimal as the default when the key is
      // unset; without an engine, decimal is assumed.
      engineNotation = engine.getConfiguration().getString(mContext.getString(R.string.pref_fraction_mode_key), getDefaultFractionMode());
    }
    else
    {
      engineNotation = getDefaultFractionMode();
    }

    // These are the same default preferences that mPreferences holds.
    String savedNotation = getSharedPreferences(mContext).getString(mContext.getString(R.string.pref_fraction_mode_key), "decimal");

    boolean prefsNotationAvailable;
    boolean engineNotationAvailable;
    // Both checks run under one lock, so they see the same list.
    synchronized (this)
    {
      prefsNotationAvailable = mAvailableNotations.contains(savedNotation);
      engineNotationAvailable = mAvailableNotations.contains(engineNotation);
    }

    boolean rationalNotationAvailable = isRationalNotationAvailable();
    boolean mixedNotationAvailable = isMixedNotationAvailable();
    String requiredNotation = savedNotation;
    // Example: with available notations [decimal, rational], saved mixed and engine mixed, neither
    // is available. The engine case mixed finds rational available and returns rational; with
    // [decimal] alone, the same input returns decimal.
    if (!prefsNotationAvailable)
    {
      if (!engineNotationAvailable)
      {
        // Neither the saved nor the engine notation is available: fall back to another notation
        switch (engineNotation)
        {
          case "decimal":
            // With an empty available list and engine notation decimal, mixed is unavailable, so
            // the result is rational.
            requiredNotation = mixedNotationAvailable ? "mixed" : "rational";
            break;
          case "rational":
            requiredNotation = mixedNotationAvailable ? "mixed" : "decimal";
            break;
          case "mixed":
            requiredNotation = rationalNotationAvailable ? "rational" : "decimal";
            break;
          default:
            throw new IllegalArgumentException("Invalid notation " + engineNotation);
        }
      }
      else
      {
        requiredNotation = engineNotation;
      }
    }
    return requiredNotation;
  }

  public void setFractionMode(String fractionModeStr)
  {
    // Preferences are always written first, and the engine is updated only when present, under the
    // same key.
    mPreferences.edit().putString(mContext.getString(R.string.pref_fraction_mode_key), fractionModeStr).apply();
    Engine engine = mEngine.get();
    if (engine == null)
    {
      return;
    }
    Configuration configuration = engine.getConfiguration();
    configuration.setString(mContext.getString(R.string.pref_fraction_mode_key), fractionModeStr);
  }

  public void setAngleUnit(boolean isInDeg)
  {
    mPreferences.edit().putBoolean(mContext.getString(R.string.pref_angle_unit_key), isInDeg).apply();
    Engine engine = mEngine.get();
    if (engine == null)
    {
      return;
    }
    Configuration configuration = engine.getConfiguration();
    // The preference stores a boolean, while the engine gets the string deg or rad.
    configuration.setString(mContext.getString(R.string.pref_angle_unit_key), isInDeg ? "deg" : "rad");
  }

  public void setApproximation(boolean isApproximationTruncated)
  {
    Engine engine = mEngine.get();
    if (engine == null)
    {
      return;
    }
    Configuration configuration = engine.getConfiguration();
    // Only the engine is written, as truncate or half up; the stored preference is not touched.
    configuration.setString(mContext.getString(R.string.pref_approximation_key), isApproximationTruncated ? "truncate" : "half up");
  }

  public void setDecimalCount(int chosenValue)
  {
    Engine engine = mEngine.get();
    if (engine == null)
    {
      return;
    }
    Configuration configuration = engine.getConfiguration();
    // Only the engine is written, as a number under the decimals key.
    configuration.setNumber(mContext.getString(R.string.pref_decimals_shown_key), chosenValue);
  }

  private String getConfDir()
  {
    // Builds a zip path into the app's own package file that points at its assets/conf folder.
    return "zip://" + mContext.getPackageCodePath() + "!/assets/conf";
  }

  public void setApplicationSettings()
  {
    Engine engine = mEngine.get();
    if (engine == null)
    {
      return;
    }

    // The values come from the constants above, not from preferences, so every call sets the same
    // options.
    Configuration configuration = engine.getConfiguration();
    configuration.setBoolean("math.solver.enable-merge-lines", Settings.CALCULATOR_ENABLE_MERGELINE);
    configuration.setString("math.undo-redo.mode", "session");
    configuration.setString("math.solver.options", "numeric");
    configuration.setBoolean("math.enable-overwrite", Settings.CALCULATOR_ENABLE_OVERWRITE);
    configuration.setBoolean("math.convert.animate", Settings.CALCULATOR_ENABLE_ANIMATIONS);
    configuration.setBoolean("import.jiix.force-clear", Settings.CALCULATOR_IMPORT_JIIX_FORCE_CLEAR);
    configuration.setNumber("renderer.sqrt.bar-scale", Settings.CALCULATOR_SQRT_BAR_SCALE_VALUE);
    configuration.setBoolean("convert.force.on-stylesheet-change", Settings.CALCULATOR_CONVERT_ON_STYLESHEET_CHANGE);
    // Setting default value for "long-stroke" rejection to false
    configuration.setBoolean("math.reject.long-stroke", Settings.CALCULATOR_REJECT_LONG_STROKE);
    // Setting default value for "short-stroke" rejection to false
    configuration.setBoolean("math.reject.short-stroke", Settings.CALCULATOR_REJECT_SHORT_STROKE);

    // That assets folder becomes the only entry in the engine's configuration search path.
    configuration.setStringArray("configuration-manager.search-path", new String[] {getConfDir()});
  }

  public static void resetDefaults(Context context)
  {
    // Runs the same reset with the consent flag set to false.
    resetDefaults(context, false);
  }

  /**
   * Approximation, decimals and palm rejection are stored as index strings, which the getters map
   * back to their names.
   */
  public static void resetDefaults(Context context, boolean isUserConsentAccepted)
  {
    SharedPreferences.Editor editor = getSharedPreferences(context).edit();
    editor.putString(context.getString(R.string.pref_fraction_mode_key), "decimal")
        .putBoolean(context.getString(R.string.pref_angle_unit_key), isUnitDegreeByDefault())
        .putBoolean(context.getString(R.string.pref_automatic_calculation_key), getDefaultAutomaticCalculation(context))
        .putString(context.getString(R.string.pref_approximation_key), getDefaultApproximationIndex(context))
        .putString(context.getString(R.string.pref_decimals_shown_key), getDefaultDecimalsIndex(context))
        .putBoolean(context.getString(R.string.pref_middle_dot_key), getDefaultMiddleDotValue(context))
        .putBoolean(context.getString(R.string.pref_use_pen_key), getDefaultUsePenValue(context))
        .putString(context.getString(R.string.pref_palm_rejection_key), getDefaultPalmRejectionIndex(context))
        .putBoolean(context.getString(R.string.pref_app_analytics_key), getDefaultAppAnalytics(context))
        .putBoolean(context.getString(R.string.pref_crash_reports_key), getDefaultCrashAnalytics(context));

    // The consent flag is written through its own editor with apply(), so it is not part of the
    // batch committed below.
    setUserConsentDone(context, isUserConsentAccepted);

    editor.commit(); // synchronous commit
  }

  public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
  {
    mPreferences.registerOnSharedPreferenceChangeListener(listener);
  }

  public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
  {
    mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
  }

  /**
   * @return a copy of the notations currently available
   */
  public synchronized List<String> getAvailableNotations()
  {
    return new ArrayList<>(mAvailableNotations);
  }

  public synchronized boolean isDecimalNotationAvailable()
  {
    return mAvailableNotations.contains("decimal");
  }

  /**
   * @return true, if the rational notation is available
   */
  public synchronized boolean isRationalNotationAvailable()
  {
    return mAvailableNotations.contains("rational");
  }

  /**
   * @return true, if the mixed notation is available
   */
  public synchronized boolean isMixedNotationAvailable()
  {
    return mAvailableNotations.contains("mixed");
  }

  public void updateAvailableNotations(List<String> availableNotations)
  {
    synchronized (this)
    {
      // A null argument restores all three notations, in the order decimal, rational, mixed. A
      // non-null list is kept by reference, not copied.
      if (availableNotations == null)
      {
        mAvailableNotations.clear();
        mAvailableNotations.add("decimal");
        mAvailableNotations.add("rational");
        mAvailableNotations.add("mixed");
      }
      else
      {
        mAvailableNotations = availableNotations;
      }
    }
  }

  public void setHistoryFolder(File historyFolder)
  {
    final Engine engine = mEngine.get();
    if (engine == null)
    {
      return;
    }
    Configuration configuration = engine.getConfiguration();
    // The engine's temp folder becomes the absolute path of historyFolder, which must be non-null.
    configuration.setString("content-package.temp-folder", historyFolder.getAbsolutePath());
  }

  /***
   * Set the Crash Reports setting,
   *
   * @param isChecked is the click for enabling crash reports has been done
   */
  public void setCrashReportsEnabled(boolean isChecked)
  {
    mPreferences.edit().putBoolean(mContext.getString(R.string.pref_crash_reports_key), isChecked).apply();
  }

  /***
   * Return the Crash Reports setting,
   *
   * @return true if the user has enabled the crash reports
   */
  public boolean isCrashReportsEnabled()
  {
    // The default comes from the same resource that resetDefaults writes for this key.
    return mPreferences.getBoolean(mContext.getString(R.string.pref_crash_reports_key),
        mContext.getResources().getBoolean(R.bool.pref_defaultCrashReports));
  }

  /***
   * Set the App Analytics setting,
   *
   * @param isChecked is the click for enabling the analytics has been done
   */
  public void setAppAnalyticsEnabled(boolean isChecked)
  {
    mPreferences.edit().putBoolean(mContext.getString(R.string.pref_app_analytics_key), isChecked).apply();
  }

  /***
   * Return the App Analytics setting,
   *
   * @return true if the user has enabled the analytics
   */
  public boolean isAppAnalyticsEnabled()
  {
    return mPreferences.getBoolean(mContext.getString(R.string.pref_app_analytics_key),
        mContext.getResources().getBoolean(R.bool.pref_defaultAppAnalytics));
  }

  /***
   * Store the user consent status
   *
   * @param isFlagged if the user has seen the consent pop-up
   */
  public static void setUserConsentDone(Context context, boolean isFlagged)
  {
    // Being static, this works without a Settings instance, on the same default preferences.
    getSharedPreferences(context).edit().putBoolean(USER_CONSENT_WAS_SHOWN_KEY, isFlagged).apply();
  }

  /***
   * true if the user consent has been stored as done
   */
  public static boolean isUserConsentDone(Context context)
  {
    return getSharedPreferences(context).getBoolean(USER_CONSENT_WAS_SHOWN_KEY, false);
  }

}
