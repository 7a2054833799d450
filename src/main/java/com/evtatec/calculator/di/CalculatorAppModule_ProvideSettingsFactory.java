/*
 * Adapts provideSettings to a Provider and pairs the module with a provider for its engine
 * dependency. get first obtains the Optional2 engine, then asks the module for Settings and
 * rejects a null result.
 */
package com.evtatec.calculator.di;

import com.evtatec.calculator.settings.Settings;
import com.evtatec.iink.Engine;
import com.evtatec.util.Optional2;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CalculatorAppModule_ProvideSettingsFactory implements Factory<Settings> {
  private final CalculatorAppModule module;

  /**
   * Read on every get. Because the component passes its cached engine provider, repeated gets all
   * use one Optional2.
   */
  private final Provider<Optional2<Engine>> engineProvider;

  public CalculatorAppModule_ProvideSettingsFactory(CalculatorAppModule module, Provider<Optional2<Engine>> engineProvider) {
    this.module = module;
    this.engineProvider = engineProvider;
  }

  @Override
  public Settings get() {
    // An empty Optional2 engine still yields a Settings, and only a null Settings throws here.
    return Preconditions.checkNotNull(module.provideSettings(engineProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Settings> create(CalculatorAppModule module, Provider<Optional2<Engine>> engineProvider) {
    return new CalculatorAppModule_ProvideSettingsFactory(module, engineProvider);
  }

  public static Settings proxyProvideSettings(CalculatorAppModule instance, Optional2<Engine> engine) {
    return instance.provideSettings(engine);
  }
}
