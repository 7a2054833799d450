/*
 * Registers the EditorFragment subcomponent's builder in dagger-android's fragment injector map,
 * keyed by EditorFragment, so that fragment is injected through EditorFragmentSubComponent.
 */
package com.evtatec.calculator.editor.di;

import androidx.fragment.app.Fragment;

import com.evtatec.calculator.editor.EditorFragment;

import dagger.Binds;
import dagger.Module;
import dagger.android.AndroidInjector;
import dagger.android.support.FragmentKey;
import dagger.multibindings.IntoMap;

@Module(subcomponents = EditorFragmentSubComponent.class)
public abstract class EditorFragmentModule {

    @Binds
    @IntoMap
    @FragmentKey(EditorFragment.class)
    abstract AndroidInjector.Factory<? extends Fragment> bindYourFragmentInjectorFactory(EditorFragmentSubComponent.Builder builder);
}
