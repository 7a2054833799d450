/*
 * Fills the injected fields of CalculatorApplication. It keeps one Provider per field and asks
 * each for a value only when injection runs. injectMembers sets all six fields at once after
 * rejecting a null target, while the static inject methods each set a single field from a provider
 * passed in. The fields are package-visible, which lets this class in the same package assign them
 * directly, and create builds the same injector as the constructor.
 */
package com.evtatec.calculator;

import android.app.Activity;
import android.graphics.Typeface;

import com.evtatec.calculator.settings.Settings;
import com.evtatec.iink.Engine;
import com.evtatec.rating.RatingManager;
import com.evtatec.util.Optional2;
import com.squareup.leakcanary.RefWatcher;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import java.util.Map;

import javax.inject.Provider;

public final class CalculatorApplication_MembersInjector implements MembersInjector<CalculatorApplication> {
  private final Provider<DispatchingAndroidInjector<Activity>> mDispatchingActivityInjectorProvider;

  private final Provider<RefWatcher> mRefWatcherProvider;

  private final Provider<Optional2<Engine>> mOptionalEngineProvider;

  private final Provider<Settings> mSettingsProvider;

  private final Provider<RatingManager> mRatingManagerProvider;

  private final Provider<Map<String, Typeface>> mTypefacesProvider;

  /**
   * The providers are stored without being called; get is deferred until injection, so each call
   * to injectMembers asks every provider again.
   */
  public CalculatorApplication_MembersInjector(
      Provider<DispatchingAndroidInjector<Activity>> mDispatchingActivityInjectorProvider,
      Provider<RefWatcher> mRefWatcherProvider,
      Provider<Optional2<Engine>> mOptionalEngineProvider,
      Provider<Settings> mSettingsProvider,
      Provider<RatingManager> mRatingManagerProvider,
      Provider<Map<String, Typeface>> mTypefacesProvider) {
    this.mDispatchingActivityInjectorProvider = mDispatchingActivityInjectorProvider;
    this.mRefWatcherProvider = mRefWatcherProvider;
    this.mOptionalEngineProvider = mOptionalEngineProvider;
    this.mSettingsProvider = mSettingsProvider;
    this.mRatingManagerProvider = mRatingManagerProvider;
    this.mTypefacesProvider = mTypefacesProvider;
  }

  /**
   * Static factory that passes its arguments straight to the constructor in the same order.
   */
  public static MembersInjector<CalculatorApplication> create(
      Provider<DispatchingAndroidInjector<Activity>> mDispatchingActivityInjectorProvider,
      Provider<RefWatcher> mRefWatcherProvider,
      Provider<Optional2<Engine>> mOptionalEngineProvider,
      Provider<Settings> mSettingsProvider,
      Provider<RatingManager> mRatingManagerProvider,
      Provider<Map<String, Typeface>> mTypefacesProvider) {
    return new CalculatorApplication_MembersInjector(
        mDispatchingActivityInjectorProvider,
        mRefWatcherProvider,
        mOptionalEngineProvider,
        mSettingsProvider,
        mRatingManagerProvider,
        mTypefacesProvider);
  }

  @Override
  public void injectMembers(CalculatorApplication instance) {
    // A null target fails with NullPointerException before any provider is called or any field is
    // set.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are set in declaration order, each from its own provider; mOptionalEngine receives
    // the Optional2 wrapper, which may hold no engine.
    instance.mDispatchingActivityInjector = mDispatchingActivityInjectorProvider.get();
    instance.mRefWatcher = mRefWatcherProvider.get();
    instance.mOptionalEngine = mOptionalEngineProvider.get();
    instance.mSettings = mSettingsProvider.get();
    instance.mRatingManager = mRatingManagerProvider.get();
    instance.mTypefaces = mTypefacesProvider.get();
  }

  /**
   * Sets only this one field from the given provider; the other injected fields keep whatever
   * values they had.
   */
  public static void injectMDispatchingActivityInjector(CalculatorApplication instance,
      Provider<DispatchingAndroidInjector<Activity>> mDispatchingActivityInjectorProvider) {
    instance.mDispatchingActivityInjector = mDispatchingActivityInjectorProvider.get();
  }

  public static void injectMRefWatcher(CalculatorApplication instance,
      Provider<RefWatcher> mRefWatcherProvider) {
    instance.mRefWatcher = mRefWatcherProvider.get();
  }

  public static void injectMOptionalEngine(CalculatorApplication instance,
      Provider<Optional2<Engine>> mOptionalEngineProvider) {
    instance.mOptionalEngine = mOptionalEngineProvider.get();
  }

  public static void injectMSettings(CalculatorApplication instance,
      Provider<Settings> mSettingsProvider) {
    instance.mSettings = mSettingsProvider.get();
  }

  public static void injectMRatingManager(CalculatorApplication instance,
      Provider<RatingManager> mRatingManagerProvider) {
    instance.mRatingManager = mRatingManagerProvider.get();
  }

  public static void injectMTypefaces(CalculatorApplication instance,
      Provider<Map<String, Typeface>> mTypefacesProvider) {
    instance.mTypefaces = mTypefacesProvider.get();
  }
}
