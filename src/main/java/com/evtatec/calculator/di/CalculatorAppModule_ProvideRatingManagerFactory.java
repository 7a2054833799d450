/*
 * Adapts provideRatingManager to a Provider. Every get builds a new RatingManager through the
 * module, and reuse comes only from the component's caching wrapper.
 */
package com.evtatec.calculator.di;

import com.evtatec.rating.RatingManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CalculatorAppModule_ProvideRatingManagerFactory implements Factory<RatingManager> {
  private final CalculatorAppModule module;

  public CalculatorAppModule_ProvideRatingManagerFactory(CalculatorAppModule module) {
    this.module = module;
  }

  @Override
  public RatingManager get() {
    // A null from the module becomes a NullPointerException here, and the static proxy below skips
    // this check.
    return Preconditions.checkNotNull(module.provideRatingManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RatingManager> create(CalculatorAppModule module) {
    return new CalculatorAppModule_ProvideRatingManagerFactory(module);
  }

  public static RatingManager proxyProvideRatingManager(CalculatorAppModule instance) {
    return instance.provideRatingManager();
  }
}
