/*
 * Builds the object graph at startup. The Builder takes a CalculatorAppModule, initialize wraps
 * each of its provider factories in a caching provider so every app-wide object is created once,
 * and inject hands these providers to the application. Activities reach the graph through a
 * class-keyed map from MainActivity to a fresh subcomponent builder, and each MainActivity
 * subcomponent maps EditorFragment to its own builder. Both nested levels read the outer
 * component's cached providers, so the application, activity and fragment share one engine result,
 * settings, font map, rating manager and leak watcher.
 */
package com.evtatec.calculator.di;

import android.app.Activity;
import android.graphics.Typeface;

import androidx.fragment.app.Fragment;

import com.evtatec.calculator.CalculatorApplication;
import com.evtatec.calculator.CalculatorApplication_MembersInjector;
import com.evtatec.calculator.MainActivity;
import com.evtatec.calculator.MainActivity_MembersInjector;
import com.evtatec.calculator.editor.EditorFragment;
import com.evtatec.calculator.editor.EditorFragment_MembersInjector;
import com.evtatec.calculator.editor.di.EditorFragmentSubComponent;
import com.evtatec.calculator.settings.Settings;
import com.evtatec.iink.Engine;
import com.evtatec.rating.RatingManager;
import com.evtatec.util.Optional2;
import com.squareup.leakcanary.RefWatcher;

import dagger.MembersInjector;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

public final class DaggerCalculatorAppComponent implements CalculatorAppComponent {
  /**
   * Each get returns a new builder, so every MainActivity injection gets its own subcomponent.
   */
  private Provider<MainActivitySubComponent.Builder> mainActivitySubComponentBuilderProvider;

  /**
   * The same provider as the field above, typed as an injector factory so it can sit in the
   * activity map.
   */
  private Provider<AndroidInjector.Factory<? extends Activity>> bindEditingActivityInjectorFactoryProvider;

  private Provider<DispatchingAndroidInjector<Activity>> dispatchingAndroidInjectorProvider;

  /**
   * This field and the next four hold DoubleCheck wrappers: the first get creates the object, and
   * later calls return that cached instance.
   */
  private Provider<RefWatcher> provideRefWatcherProvider;

  private Provider<Optional2<Engine>> provideMyScriptEngineProvider;

  private Provider<Settings> provideSettingsProvider;

  private Provider<RatingManager> provideRatingManagerProvider;

  private Provider<Map<String, Typeface>> provideTypefacesProvider;

  private MembersInjector<CalculatorApplication> calculatorApplicationMembersInjector;

  /**
   * A single-entry map from MainActivity.class to its injector-factory provider, which the
   * dispatching injector searches by an activity's class.
   */
  private Provider<Map<Class<? extends Activity>, Provider<AndroidInjector.Factory<? extends Activity>>>> mapOfClassOfAndProviderOfFactoryOfProvider;

  private DaggerCalculatorAppComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters because each factory keeps the provider reference it is given at creation. If
   * the settings line ran before the engine line, it would capture a null field.
   * builder.calculatorAppModule is non-null here because build checks it first.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.mainActivitySubComponentBuilderProvider = () -> new MainActivitySubComponentBuilder();

    // The raw cast holds because the subcomponent Builder extends AndroidInjector.Builder, which
    // is an AndroidInjector.Factory.
    this.bindEditingActivityInjectorFactoryProvider = (Provider) mainActivitySubComponentBuilderProvider;

    this.mapOfClassOfAndProviderOfFactoryOfProvider = MapProviderFactory.<Class<? extends Activity>, AndroidInjector.Factory<? extends Activity>>builder(1).put(MainActivity.class, bindEditingActivityInjectorFactoryProvider).build();

    // Injects an activity by looking up its class in the map, so an activity class with no entry
    // cannot be injected through it.
    this.dispatchingAndroidInjectorProvider = DispatchingAndroidInjector_Factory.create(mapOfClassOfAndProviderOfFactoryOfProvider);

    this.provideRefWatcherProvider = DoubleCheck.provider(CalculatorAppModule_ProvideRefWatcherFactory.create(builder.calculatorAppModule));

    // The engine attempt, including any failure the module catches, happens once, and later gets
    // return the same Optional2, empty or not.
    this.provideMyScriptEngineProvider = DoubleCheck.provider(CalculatorAppModule_ProvideMyScriptEngineFactory.create(builder.calculatorAppModule));

    // Receives the cached engine provider, so Settings is built with the same engine result that
    // the application and activity see.
    this.provideSettingsProvider = DoubleCheck.provider(CalculatorAppModule_ProvideSettingsFactory.create(builder.calculatorAppModule, provideMyScriptEngineProvider));

    this.provideRatingManagerProvider = DoubleCheck.provider(CalculatorAppModule_ProvideRatingManagerFactory.create(builder.calculatorAppModule));

    this.provideTypefacesProvider = DoubleCheck.provider(CalculatorAppModule_ProvideTypefacesFactory.create(builder.calculatorAppModule));

    // Only the application's fields are wired here, and the argument order must match the
    // parameters of CalculatorApplication_MembersInjector.create.
    this.calculatorApplicationMembersInjector = CalculatorApplication_MembersInjector.create(dispatchingAndroidInjectorProvider, provideRefWatcherProvider, provideMyScriptEngineProvider, provideSettingsProvider, provideRatingManagerProvider, provideTypefacesProvider);
  }

  @Override
  public void inject(CalculatorApplication application) {
    calculatorApplicationMembersInjector.injectMembers(application);
  }

  /**
   * A fluent builder whose build refuses to make the component until calculatorAppModule is set,
   * since that module holds the Application every provider needs.
   */
  public static final class Builder {
    private CalculatorAppModule calculatorAppModule;

    private Builder() {
    }

    /**
     * Null is rejected at once with NullPointerException rather than later at build time.
     */
    public Builder calculatorAppModule(CalculatorAppModule calculatorAppModule) {
      this.calculatorAppModule = Preconditions.checkNotNull(calculatorAppModule);
      return this;
    }

    public CalculatorAppComponent build() {
      if (calculatorAppModule == null) {
        throw new IllegalStateException(CalculatorAppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerCalculatorAppComponent(this);
    }
  }

  /**
   * A new one is made for each request through mainActivitySubComponentBuilderProvider.
   * dagger-android calls seedInstance with the activity and then build.
   */
  private final class MainActivitySubComponentBuilder extends MainActivitySubComponent.Builder {
    private MainActivity seedInstance;

    @Override
    public void seedInstance(MainActivity instance) {
      this.seedInstance = Preconditions.checkNotNull(instance);
    }

    @Override
    public MainActivitySubComponent build() {
      if (seedInstance == null) {
        throw new IllegalStateException(MainActivity.class.getCanonicalName() + " must be set");
      }
      return new MainActivitySubComponentImpl(this);
    }
  }

  /**
   * The per-activity graph builds the fragment map and the activity's members injector, and takes
   * every app-wide provider from the enclosing component through
   * DaggerCalculatorAppComponent.this.
   */
  private final class MainActivitySubComponentImpl implements MainActivitySubComponent {
    private MembersInjector<MainActivity> mainActivityMembersInjector;

    private Provider<EditorFragmentSubComponent.Builder> editorFragmentSubComponentBuilderProvider;

    private Provider<AndroidInjector.Factory<? extends Fragment>> bindYourFragmentInjectorFactoryProvider;

    private Provider<DispatchingAndroidInjector<Fragment>> dispatchingAndroidInjectorProvider;

    private Provider<Map<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>>> mapOfClassOfAndProviderOfFactoryOfProvider;

    private MainActivitySubComponentImpl(MainActivitySubComponentBuilder builder) {
      initialize(builder);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final MainActivitySubComponentBuilder builder) {
      // As with the activity map, each get yields a new builder, so each EditorFragment injection
      // gets a separate subcomponent.
      this.editorFragmentSubComponentBuilderProvider = () -> new EditorFragmentSubComponentBuilder();

      this.bindYourFragmentInjectorFactoryProvider = (Provider) editorFragmentSubComponentBuilderProvider;

      // A single-entry map keyed by EditorFragment.class, so this activity's fragment dispatcher
      // knows only that fragment.
      this.mapOfClassOfAndProviderOfFactoryOfProvider = MapProviderFactory.<Class<? extends Fragment>, AndroidInjector.Factory<? extends Fragment>>builder(1).put(EditorFragment.class, bindYourFragmentInjectorFactoryProvider).build();

      this.dispatchingAndroidInjectorProvider = DispatchingAndroidInjector_Factory.create(mapOfClassOfAndProviderOfFactoryOfProvider);

      // The activity gets its own fragment dispatcher plus the outer component's cached providers,
      // so it shares instances with the application instead of creating new ones.
      this.mainActivityMembersInjector = MainActivity_MembersInjector.create(dispatchingAndroidInjectorProvider, DaggerCalculatorAppComponent.this.provideMyScriptEngineProvider, DaggerCalculatorAppComponent.this.provideTypefacesProvider, DaggerCalculatorAppComponent.this.provideSettingsProvider, DaggerCalculatorAppComponent.this.provideRatingManagerProvider, DaggerCalculatorAppComponent.this.provideRefWatcherProvider);
    }

    @Override
    public void inject(MainActivity activity) {
      mainActivityMembersInjector.injectMembers(activity);
    }

    /**
     * Follows the same seed-then-build contract as the activity builder, here for EditorFragment,
     * and build throws IllegalStateException if no fragment was seeded.
     */
    private final class EditorFragmentSubComponentBuilder extends EditorFragmentSubComponent.Builder {
      private EditorFragment seedInstance;

      @Override
      public void seedInstance(EditorFragment instance) {
        this.seedInstance = Preconditions.checkNotNull(instance);
      }

      @Override
      public EditorFragmentSubComponent build() {
        if (seedInstance == null) {
          throw new IllegalStateException(EditorFragment.class.getCanonicalName() + " must be set");
        }
        return new EditorFragmentSubComponentImpl(this);
      }
    }

    /**
     * The innermost graph has no providers of its own and only injects the fragment.
     */
    private final class EditorFragmentSubComponentImpl implements EditorFragmentSubComponent {
      private MembersInjector<EditorFragment> editorFragmentMembersInjector;

      private EditorFragmentSubComponentImpl(EditorFragmentSubComponentBuilder builder) {
        initialize(builder);
      }

      @SuppressWarnings("unchecked")
      private void initialize(final EditorFragmentSubComponentBuilder builder) {
        // The fragment gets the outer component's cached watcher, settings, engine and fonts, so
        // these match what its activity holds.
        this.editorFragmentMembersInjector = EditorFragment_MembersInjector.create(DaggerCalculatorAppComponent.this.provideRefWatcherProvider, DaggerCalculatorAppComponent.this.provideSettingsProvider, DaggerCalculatorAppComponent.this.provideMyScriptEngineProvider, DaggerCalculatorAppComponent.this.provideTypefacesProvider);
      }

      @Override
      public void inject(EditorFragment fragment) {
        editorFragmentMembersInjector.injectMembers(fragment);
      }
    }
  }
}
