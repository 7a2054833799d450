/*
 * Root injector for the app: its one inject call fills a CalculatorApplication's fields from the
 * bindings of the three listed modules.
 */
package com.evtatec.calculator.di;

import com.evtatec.calculator.CalculatorApplication;

import dagger.Component;
import dagger.android.AndroidInjectionModule;

import javax.inject.Singleton;

@Singleton
@Component(modules = {AndroidInjectionModule.class, CalculatorAppModule.class, MainActivityModule.class})
public interface CalculatorAppComponent
{
    void inject(CalculatorApplication application);
}
