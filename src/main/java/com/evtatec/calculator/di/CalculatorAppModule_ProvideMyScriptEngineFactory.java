/*
 * Turns the module's engine method into a Provider. Each get calls provideMyScriptEngine again, so
 * any caching comes from the wrapper that holds this factory. A null result throws
 * NullPointerException with the shown message, while proxyProvideMyScriptEngine calls the module
 * without that check.
 */
package com.evtatec.calculator.di;

import com.evtatec.iink.Engine;
import com.evtatec.util.Optional2;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CalculatorAppModule_ProvideMyScriptEngineFactory implements Factory<Optional2<Engine>> {
  private final CalculatorAppModule module;

  public CalculatorAppModule_ProvideMyScriptEngineFactory(CalculatorAppModule module) {
    this.module = module;
  }

  @Override
  public Optional2<Engine> get() {
    return Preconditions.checkNotNull(module.provideMyScriptEngine(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Optional2<Engine>> create(CalculatorAppModule module) {
    return new CalculatorAppModule_ProvideMyScriptEngineFactory(module);
  }

  public static Optional2<Engine> proxyProvideMyScriptEngine(CalculatorAppModule instance) {
    return instance.provideMyScriptEngine();
  }
}
