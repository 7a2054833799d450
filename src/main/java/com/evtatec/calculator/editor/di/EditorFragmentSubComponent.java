/*
 * Declares the Dagger subcomponent that injects an EditorFragment; EditorFragmentModule binds its
 * Builder into the fragment injector map.
 */
package com.evtatec.calculator.editor.di;

import com.evtatec.calculator.editor.EditorFragment;

import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Subcomponent
public interface EditorFragmentSubComponent extends AndroidInjector<EditorFragment> {

  @Subcomponent.Builder
  public abstract class Builder extends AndroidInjector.Builder<EditorFragment> {
  }
}
