/*
 * Builds Settings instances for dependency injection from a context provider and an engine
 * provider. Each get() asks both providers for their current values and constructs a new Settings,
 * so this factory keeps no shared instance. create is a static shorthand for the constructor.
 */
package com.evtatec.calculator.settings;

import android.content.Context;

import com.evtatec.iink.Engine;
import com.evtatec.util.Optional2;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Settings_Factory implements Factory<Settings> {
  private final Provider<Context> contextProvider;

  private final Provider<Optional2<Engine>> engineProvider;

  public Settings_Factory(
      Provider<Context> contextProvider, Provider<Optional2<Engine>> engineProvider) {
    this.contextProvider = contextProvider;
    this.engineProvider = engineProvider;
  }

  @Override
  public Settings get() {
    return new Settings(contextProvider.get(), engineProvider.get());
  }

  public static Factory<Settings> create(
      Provider<Context> contextProvider, Provider<Optional2<Engine>> engineProvider) {
    return new Settings_Factory(contextProvider, engineProvider);
  }
}
