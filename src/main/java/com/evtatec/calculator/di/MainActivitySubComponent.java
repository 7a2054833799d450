/*
 * The injector for one MainActivity, built through the nested Builder, which also carries the
 * EditorFragment bindings from EditorFragmentModule.
 */
package com.evtatec.calculator.di;

import com.evtatec.calculator.MainActivity;
import com.evtatec.calculator.editor.di.EditorFragmentModule;

import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Subcomponent(modules = EditorFragmentModule.class)
public interface MainActivitySubComponent extends AndroidInjector<MainActivity>
{
    @Subcomponent.Builder
    abstract class Builder extends AndroidInjector.Builder<MainActivity> {}
}
