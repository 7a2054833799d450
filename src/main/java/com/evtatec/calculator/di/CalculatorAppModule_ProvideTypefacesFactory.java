/*
 * Adapts provideTypefaces to a Provider. Each get reloads the fonts from assets through FontUtils,
 * so the component caches this factory to read the assets only once.
 */
package com.evtatec.calculator.di;

import android.graphics.Typeface;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Map;

public final class CalculatorAppModule_ProvideTypefacesFactory implements Factory<Map<String, Typeface>> {
  private final CalculatorAppModule module;

  public CalculatorAppModule_ProvideTypefacesFactory(CalculatorAppModule module) {
    this.module = module;
  }

  @Override
  public Map<String, Typeface> get() {
    // A null map throws NullPointerException with the shown message, and the static proxy skips
    // this check.
    return Preconditions.checkNotNull(module.provideTypefaces(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Map<String, Typeface>> create(CalculatorAppModule module) {
    return new CalculatorAppModule_ProvideTypefacesFactory(module);
  }

  public static Map<String, Typeface> proxyProvideTypefaces(CalculatorAppModule instance) {
    return instance.provideTypefaces();
  }
}
