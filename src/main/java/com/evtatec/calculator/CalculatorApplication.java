/*
 * Sets up the app process. At creation it forces light mode, wraps the default crash handler so a
 * crash is first saved through the rating manager, builds the dependency component, injects its
 * own fields, and applies settings when an engine is present. It then hands out shared services on
 * demand, each built lazily and kept in a field: the history bundle, the background task thread
 * and the image storage. The history bundle needs the engine, and its editor is closed in
 * onTerminate. Consent choices for analytics and crash reports are applied to Firebase, and when
 * both are off the data is reset on the background thread.
 */
package com.evtatec.calculator;

import android.app.Activity;
import android.app.Application;
import android.graphics.Typeface;
import android.os.Build;
import android.os.StrictMode;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.evtatec.calculator.di.CalculatorAppComponent;
import com.evtatec.calculator.di.CalculatorAppModule;
import com.evtatec.calculator.di.DaggerCalculatorAppComponent;
import com.evtatec.calculator.editor.EditorFactoryKt;
import com.evtatec.calculator.history.History;
import com.evtatec.calculator.history.HistoryBundle;
import com.evtatec.calculator.history.HistoryDataProvider;
import com.evtatec.calculator.history.HistoryStorage;
import com.evtatec.calculator.settings.Settings;
import com.evtatec.calculator.util.IClock;
import com.evtatec.calculator.util.ImageStorage;
import com.evtatec.iink.Configuration;
import com.evtatec.iink.Editor;
import com.evtatec.iink.Engine;
import com.evtatec.rating.RatingManager;
import com.evtatec.util.Optional2;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasActivityInjector;

import java.io.File;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

public class CalculatorApplication extends Application implements HasActivityInjector,
  IMediaPlayerConfigurer.Provider, BackgroundTaskHandlerThread.Provider, HistoryDataProvider, ImageStorage.Provider
{
  /**
   * Multiplier on the display's scaledDensity for the history editor's math conversion scale; with
   * a scaledDensity of 3.0 the scale set is 6.0.
   */
  private static final float FONT_SCALE_RATIO = 2.0f;

  /**
   * Runs once when the class loads, before any activity exists: vector drawables from resources
   * are enabled only below Lollipop, and night mode is set to off on every version.
   */
  static
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
    {
      AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
  }

  private CalculatorAppComponent mAppComponent;

  @Inject
  DispatchingAndroidInjector<Activity> mDispatchingActivityInjector;

  @SuppressWarnings("unused")
  @Inject
  RefWatcher mRefWatcher;

  @Inject
  Optional2<Engine> mOptionalEngine;

  @Inject
  Settings mSettings;

  @Inject
  RatingManager mRatingManager;

  @Inject
  @Named("fonts")
  Map<String, Typeface> mTypefaces;

  private HistoryBundle mHistoryBundle;

  private BackgroundTaskHandlerThread mBackgroundTaskHandlerThread;

  private ImageStorage mImageStorage;

  /**
   * Returned by getProgressAnimationTick, which subclasses can override; the media player
   * configurer reads the value through that method, not from this constant.
   */
  private static final long DEFAULT_PROGRESS_ANIMATION_TICK = 16;


  @Override
  public void onCreate()
  {
    super.onCreate();

    if (LeakCanary.isInAnalyzerProcess(this))
    {
      // This process is dedicated to LeakCanary for heap analysis.
      // You should not init your app in this process.
      return;
    }

    // The previous handler is captured before the new one is installed, so after the crash is
    // saved it is still passed on to that handler.
    final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
      mRatingManager.saveCrash();
      defaultUncaughtExceptionHandler.uncaughtException(thread,throwable);
    });

    // The component is built with a module holding this Application; inject must run before any
    // @Inject field is read, as the engine check below does.
    mAppComponent = DaggerCalculatorAppComponent
      .builder()
      .calculatorAppModule(new CalculatorAppModule(this))
      .build();
    mAppComponent.inject(this);

    // Application settings are applied only when an engine was provided; with no engine,
    // getHistoryBundle also returns null.
    if (mOptionalEngine.isPresent())
    {
      mSettings.setApplicationSettings();
    }
  }


  @Override
  public void onTerminate()
  {
    // The history editor exists only once getHistoryBundle() has returned a bundle.
    if (mHistoryBundle != null)
    {
      // Detaches the part, closes the configuration and clears the font metrics provider, then
      // closes the editor last.
      Editor editor = mHistoryBundle.getHistoryEditor();
      editor.setPart(null);
      editor.getConfiguration().close();
      editor.setFontMetricsProvider(null);
      editor.close();
    }
    super.onTerminate();
  }


  /**
   * Enables StrictMode thread and VM policies, with violations logged.
   */
  protected void enableStrictMode()
  {
    // The thread policy flags every violation it can detect, logging it and flashing the screen.
    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
      .detectAll()
      .penaltyLog()
      .penaltyFlashScreen()
      .build());

    StrictMode.VmPolicy.Builder vmPolicy = new StrictMode.VmPolicy.Builder()
      .detectActivityLeaks()
      .detectLeakedClosableObjects()
      .detectFileUriExposure();

    // These VM checks exist only from API levels O and P, so they are added only on devices at or
    // above those levels.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      vmPolicy.detectContentUriWithoutPermission();
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    {
      vmPolicy.detectNonSdkApiUsage();
    }

    vmPolicy.penaltyLog();

    StrictMode.setVmPolicy(vmPolicy.build());
  }


  public String getEditorPackageName()
  {
    return "Editor.iink";
  }


  @Override
  public AndroidInjector<Activity> activityInjector()
  {
    return mDispatchingActivityInjector;
  }


  @Override
  public IMediaPlayerConfigurer getMediaPlayerConfigurer()
  {
    // The lambda calls getProgressAnimationTick each time it is asked, so a subclass override is
    // what the player sees.
    return () -> getProgressAnimationTick();
  }


  protected long getProgressAnimationTick()
  {
    return DEFAULT_PROGRESS_ANIMATION_TICK;
  }


  public int getUndoSnackbarDuration()
  {
    return getResources().getInteger(R.integer.history_undo_snackbar_duration);
  }


  protected String getHistoryFolderName()
  {
    return "history";
  }


  @Override
  public HistoryBundle getHistoryBundle()
  {
    // Built once and reused; when the engine is absent nothing is cached and null is returned, so
    // the next call tries again.
    if (mHistoryBundle == null)
    {
      Engine engine = mOptionalEngine.get();
      if (engine == null)
      {
        return null;
      }
      String historyFolderName = getHistoryFolderName();
      File historyDirectory = new File(getFilesDir(), historyFolderName);
      // mkdirs creates the folder and any missing parents; when the folder already exists nothing
      // changes.
      historyDirectory.mkdirs();
      mSettings.setHistoryFolder(historyDirectory);
      // The storage gets the engine, the image storage, the folder and the clock; History wraps it
      // with the size limit from resources.
      HistoryStorage historyStorage = new HistoryStorage(engine, getImageStorage(), historyDirectory, getClock());
      History history = new History(historyStorage, getHistorySizeLimit());
      Editor editor = EditorFactoryKt.createEditor(this, engine, mTypefaces);
      Configuration configuration = editor.getConfiguration();
      // Automatic conversion, conversion on part set and input size matching are all turned off,
      // and the scale is scaledDensity times FONT_SCALE_RATIO, for example 2.625 × 2.0 = 5.25.
      configuration.setBoolean("math.convert.match-input-size", false);
      configuration.setNumber("math.convert.scale", getResources().getDisplayMetrics().scaledDensity * FONT_SCALE_RATIO);
      configuration.setBoolean("math.convert.auto", false);
      configuration.setBoolean("math.convert.on-set-part", false);
      mHistoryBundle = new HistoryBundle(history, editor, historyStorage);
    }
    return mHistoryBundle;
  }


  protected int getHistorySizeLimit()
  {
    return getResources().getInteger(R.integer.history_size_limit);
  }


  /**
   * Each call returns a new clock that reads System.currentTimeMillis at the moment it is asked.
   */
  public IClock getClock()
  {
    return System::currentTimeMillis;
  }


  @Override
  public synchronized BackgroundTaskHandlerThread getBackgroundTaskHandlerThread()
  {
    // A new instance is made whenever the current one is missing or not ready; it is not started
    // here, so the caller starts it, as resetAllAnalytics does.
    if (!hasBackgroundTaskHandlerThread())
    {
      mBackgroundTaskHandlerThread = new BackgroundTaskHandlerThread();
    }
    return mBackgroundTaskHandlerThread;
  }


  @Override
  public synchronized boolean hasBackgroundTaskHandlerThread()
  {
    return (mBackgroundTaskHandlerThread != null && mBackgroundTaskHandlerThread.isReady());
  }


  @Override
  public synchronized ImageStorage getImageStorage()
  {
    // A storage that is no longer ready is replaced with a new one built with the same fonts.
    if (mImageStorage == null || !mImageStorage.isReady())
    {
      mImageStorage = new ImageStorage(this, mTypefaces);
    }
    return mImageStorage;
  }


  /**
   * Records the user consent and sets up app level analytics according to it.
   *
   * @param pAppAnalyticsEnabled user consent for app optional analytics
   * @param pCrashReportsEnabled user consent for Crashlytics crash reports
   */
  public void initialAnalyticsSetup(boolean pAppAnalyticsEnabled, boolean pCrashReportsEnabled)
  {
    // Consent is marked done and both choices are stored before Firebase is touched. Analytics
    // collection is only switched on here, never off. Data is reset only when both choices are
    // false, and Crashlytics is set only when crash reports are accepted. For example, (false,
    // true) stores both flags, skips the reset and enables Crashlytics.
    Settings.setUserConsentDone(this, true);
    mSettings.setAppAnalyticsEnabled(pAppAnalyticsEnabled);
    mSettings.setCrashReportsEnabled(pCrashReportsEnabled);
    if (pAppAnalyticsEnabled)
    {
      FirebaseAnalytics.getInstance(getApplicationContext()).setAnalyticsCollectionEnabled(true);
    }
    if (!pAppAnalyticsEnabled && !pCrashReportsEnabled)
    {
      resetAllAnalytics();
    }
    if (pCrashReportsEnabled)
    {
      setupCrashlytics(true);
    }
  }


  /**
   * Applies the stored consent for app optional analytics.
   */
  public void setupAnalytics()
  {
    // Key 0 matches neither preference key, so only the reset branch can act, and it runs only
    // when both stored choices are off.
    setupAnalytics(mSettings.isAppAnalyticsEnabled(), mSettings.isCrashReportsEnabled(), 0);
  }


  /**
   * Applies the given consent for app optional analytics.
   *
   * @param pAppAnalyticsEnabled user updated given consent for app optional analytics
   * @param pCrashReportsEnabled user updated given consent for crash reports collection
   * @param pKey                 id of the updated setting (or 0 if not known)
   */
  public void setupAnalytics(boolean pAppAnalyticsEnabled, boolean pCrashReportsEnabled, @StringRes int pKey)
  {
    // Each collection flag is applied only when its own preference is the one that changed, while
    // the reset runs whenever both choices are off, whatever the key.
    if (pKey == R.string.pref_app_analytics_key)
    {
      FirebaseAnalytics.getInstance(getApplicationContext()).setAnalyticsCollectionEnabled(pAppAnalyticsEnabled);
    }
    if (!pAppAnalyticsEnabled && !pCrashReportsEnabled)
    {
      resetAllAnalytics();
    }
    if (pKey == R.string.pref_crash_reports_key)
    {
      setupCrashlytics(pCrashReportsEnabled);
    }
  }


  private void resetAllAnalytics()
  {
    // Run on the background thread so the id deletion and data reset stay off the calling thread;
    // the thread is started here when no screen has started it.
    BackgroundTaskHandlerThread backgroundTaskHandlerThread = getBackgroundTaskHandlerThread();
    // executeAsync drops the task when the thread is not ready, so an unstarted thread has to be
    // started first.
    if (!backgroundTaskHandlerThread.isReady())
      backgroundTaskHandlerThread.start();
    // Sent as a generic rather than a user-action message, so a pending user task never causes it
    // to be skipped.
    backgroundTaskHandlerThread.executeAsync(() -> {
      // reset Firebase id(s)
      FirebaseInstallations.getInstance().delete();
      // reset Firebase Analytics
      FirebaseAnalytics.getInstance(this).resetAnalyticsData();
    });
  }


  private void setupCrashlytics(boolean pCrashReportsEnabled)
  {
    // Turns Crashlytics collection on or off to match the argument.
    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(pCrashReportsEnabled);
  }
}
