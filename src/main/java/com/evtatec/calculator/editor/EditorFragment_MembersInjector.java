/*
 * Fills the four injected fields of EditorFragment from providers. injectMembers calls get on
 * every provider each time it runs, so whether instances are shared depends on how each provider
 * is scoped. The static methods set one field each, from the provider they are given.
 */
package com.evtatec.calculator.editor;

import android.graphics.Typeface;

import com.evtatec.calculator.settings.Settings;
import com.evtatec.iink.Engine;
import com.evtatec.util.Optional2;
import com.squareup.leakcanary.RefWatcher;

import dagger.MembersInjector;

import java.util.Map;
import java.util.Objects;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class EditorFragment_MembersInjector implements MembersInjector<EditorFragment> {
  private final Provider<RefWatcher> mRefWatcherProvider;

  private final Provider<Settings> mSettingsProvider;

  private final Provider<Optional2<Engine>> mEngineProvider;

  private final Provider<Map<String, Typeface>> mTypefacesProvider;

  // The providers are stored as given. A provider's get is called only when a field is injected,
  // not here.
  public EditorFragment_MembersInjector(Provider<RefWatcher> mRefWatcherProvider,
      Provider<Settings> mSettingsProvider, Provider<Optional2<Engine>> mEngineProvider,
      Provider<Map<String, Typeface>> mTypefacesProvider) {
    this.mRefWatcherProvider = mRefWatcherProvider;
    this.mSettingsProvider = mSettingsProvider;
    this.mEngineProvider = mEngineProvider;
    this.mTypefacesProvider = mTypefacesProvider;
  }

  public static MembersInjector<EditorFragment> create(Provider<RefWatcher> mRefWatcherProvider,
      Provider<Settings> mSettingsProvider, Provider<Optional2<Engine>> mEngineProvider,
      Provider<Map<String, Typeface>> mTypefacesProvider) {
    return new EditorFragment_MembersInjector(mRefWatcherProvider, mSettingsProvider, mEngineProvider, mTypefacesProvider);
  }

  @Override
  public void injectMembers(EditorFragment instance) {
    // A null fragment fails at once with a NullPointerException and this message, before any
    // provider is used.
    Objects.requireNonNull(instance, "Cannot inject members into a null reference");
    instance.mRefWatcher = mRefWatcherProvider.get();
    instance.mSettings = mSettingsProvider.get();
    instance.mEngine = mEngineProvider.get();
    instance.mTypefaces = mTypefacesProvider.get();
  }

  public static void injectMRefWatcher(EditorFragment instance,
      Provider<RefWatcher> mRefWatcherProvider) {
    instance.mRefWatcher = mRefWatcherProvider.get();
  }

  public static void injectMSettings(EditorFragment instance, Provider<Settings> mSettingsProvider) {
    instance.mSettings = mSettingsProvider.get();
  }

  public static void injectMEngine(EditorFragment instance,
      Provider<Optional2<Engine>> mEngineProvider) {
    instance.mEngine = mEngineProvider.get();
  }

  public static void injectMTypefaces(EditorFragment instance,
      Provider<Map<String, Typeface>> mTypefacesProvider) {
    instance.mTypefaces = mTypefacesProvider.get();
  }
}
