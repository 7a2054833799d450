/*
 * Adapts provideRefWatcher to a Provider. Each get calls LeakCanary.install through the module, so
 * the component wraps this factory in a single-instance cache.
 */
package com.evtatec.calculator.di;

import com.squareup.leakcanary.RefWatcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CalculatorAppModule_ProvideRefWatcherFactory implements Factory<RefWatcher> {
  private final CalculatorAppModule module;

  public CalculatorAppModule_ProvideRefWatcherFactory(CalculatorAppModule module) {
    this.module = module;
  }

  @Override
  public RefWatcher get() {
    // A null result throws NullPointerException, while proxyProvideRefWatcher returns the module's
    // value unchecked.
    return Preconditions.checkNotNull(module.provideRefWatcher(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RefWatcher> create(CalculatorAppModule module) {
    return new CalculatorAppModule_ProvideRefWatcherFactory(module);
  }

  public static RefWatcher proxyProvideRefWatcher(CalculatorAppModule instance) {
    return instance.provideRefWatcher();
  }
}
