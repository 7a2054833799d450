/*
 * Registers the MainActivity subcomponent and binds its Builder into the activity-injector map
 * under MainActivity.class, which is how an injector for that activity is found.
 */
package com.evtatec.calculator.di;

import android.app.Activity;

import com.evtatec.calculator.MainActivity;

import dagger.Binds;
import dagger.android.ActivityKey;
import dagger.android.AndroidInjector;
import dagger.multibindings.IntoMap;

@dagger.Module(subcomponents = {MainActivitySubComponent.class})
public abstract class MainActivityModule
{
    // @Binds adds no body: the subcomponent Builder itself serves as the injector factory.
    @Binds
    @IntoMap
    @ActivityKey(MainActivity.class)
    abstract AndroidInjector.Factory<? extends Activity>
    bindEditingActivityInjectorFactory(MainActivitySubComponent.Builder builder);
}
