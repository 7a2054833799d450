/*
 * Fills the injected fields of MainActivity in the same way as the application injector. Six
 * providers are kept from construction, and a value is pulled from each when injectMembers runs on
 * a non-null activity. There is also a static method per field for setting that field alone. The
 * activity receives the fragment injector, the optional engine, the fonts, the settings, the
 * rating manager and the leak watcher.
 */
package com.evtatec.calculator;

import android.graphics.Typeface;

import androidx.fragment.app.Fragment;

import com.evtatec.calculator.settings.Settings;
import com.evtatec.iink.Engine;
import com.evtatec.rating.RatingManager;
import com.evtatec.util.Optional2;
import com.squareup.leakcanary.RefWatcher;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import java.util.Map;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * One final provider per injected activity field, used in this same order by injectMembers.
   */
  private final Provider<DispatchingAndroidInjector<Fragment>> mFragmentInjectorProvider;

  private final Provider<Optional2<Engine>> mEngineProvider;

  private final Provider<Map<String, Typeface>> mTypefacesProvider;

  private final Provider<Settings> mSettingsProvider;

  private final Provider<RatingManager> mRatingManagerProvider;

  private final Provider<RefWatcher> mRefWatcherProvider;

  /**
   * The providers are only stored here; each get happens later, during injection.
   */
  public MainActivity_MembersInjector(
      Provider<DispatchingAndroidInjector<Fragment>> mFragmentInjectorProvider,
      Provider<Optional2<Engine>> mEngineProvider,
      Provider<Map<String, Typeface>> mTypefacesProvider,
      Provider<Settings> mSettingsProvider,
      Provider<RatingManager> mRatingManagerProvider,
      Provider<RefWatcher> mRefWatcherProvider) {
    this.mFragmentInjectorProvider = mFragmentInjectorProvider;
    this.mEngineProvider = mEngineProvider;
    this.mTypefacesProvider = mTypefacesProvider;
    this.mSettingsProvider = mSettingsProvider;
    this.mRatingManagerProvider = mRatingManagerProvider;
    this.mRefWatcherProvider = mRefWatcherProvider;
  }

  /**
   * Static factory that forwards its arguments to the constructor unchanged.
   */
  public static MembersInjector<MainActivity> create(
      Provider<DispatchingAndroidInjector<Fragment>> mFragmentInjectorProvider,
      Provider<Optional2<Engine>> mEngineProvider,
      Provider<Map<String, Typeface>> mTypefacesProvider,
      Provider<Settings> mSettingsProvider,
      Provider<RatingManager> mRatingManagerProvider,
      Provider<RefWatcher> mRefWatcherProvider) {
    return new MainActivity_MembersInjector(
        mFragmentInjectorProvider,
        mEngineProvider,
        mTypefacesProvider,
        mSettingsProvider,
        mRatingManagerProvider,
        mRefWatcherProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // A null activity is rejected before any provider is called or any field is set.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each field is taken from its own provider; mEngine holds the Optional2 wrapper rather than
    // an Engine, so it may be empty.
    instance.mFragmentInjector = mFragmentInjectorProvider.get();
    instance.mEngine = mEngineProvider.get();
    instance.mTypefaces = mTypefacesProvider.get();
    instance.mSettings = mSettingsProvider.get();
    instance.mRatingManager = mRatingManagerProvider.get();
    instance.mRefWatcher = mRefWatcherProvider.get();
  }

  /**
   * Sets only the fragment injector, leaving the other fields untouched.
   */
  public static void injectMFragmentInjector(MainActivity instance,
      Provider<DispatchingAndroidInjector<Fragment>> mFragmentInjectorProvider) {
    instance.mFragmentInjector = mFragmentInjectorProvider.get();
  }

  public static void injectMEngine(MainActivity instance,
      Provider<Optional2<Engine>> mEngineProvider) {
    instance.mEngine = mEngineProvider.get();
  }

  public static void injectMTypefaces(MainActivity instance,
      Provider<Map<String, Typeface>> mTypefacesProvider) {
    instance.mTypefaces = mTypefacesProvider.get();
  }

  public static void injectMSettings(MainActivity instance,
      Provider<Settings> mSettingsProvider) {
    instance.mSettings = mSettingsProvider.get();
  }

  public static void injectMRatingManager(MainActivity instance,
      Provider<RatingManager> mRatingManagerProvider) {
    instance.mRatingManager = mRatingManagerProvider.get();
  }

  public static void injectMRefWatcher(MainActivity instance,
      Provider<RefWatcher> mRefWatcherProvider) {
    instance.mRefWatcher = mRefWatcherProvider.get();
  }
}
