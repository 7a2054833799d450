/*
 * Supplies the objects shared across the app, each made once per component from the Application
 * given to the constructor: a LeakCanary watcher, an Optional2 around an Engine, Settings built
 * with that same Optional2, a RatingManager, and a string-keyed Typeface map loaded from assets.
 */
package com.evtatec.calculator.di;

import android.app.Application;
import android.graphics.Typeface;

import com.evtatec.calculator.CalculatorApplication;
import com.evtatec.calculator.R;
import com.evtatec.calculator.settings.Settings;
import com.evtatec.certificate.MyCertificate;
import com.evtatec.iink.Engine;
import com.evtatec.iink.uireferenceimplementation.FontUtils;
import com.evtatec.rating.RatingManager;
import com.evtatec.util.Optional2;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import dagger.Provides;

import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

@dagger.Module
@Singleton
public class CalculatorAppModule
{
    /**
     * Every provider uses this Application. provideRatingManager casts it to
     * CalculatorApplication, so any other Application subclass makes that call throw
     * ClassCastException.
     */
    private final Application mApplication;

    public CalculatorAppModule(Application application)
    {
        mApplication = application;
    }

    @Provides
    @Singleton
    RefWatcher provideRefWatcher()
    {
        return LeakCanary.install(mApplication);
    }

    @Provides
    @Singleton
    Optional2<Engine> provideMyScriptEngine()
    {
        try
        {
            // Any exception from engine creation gives an empty Optional2 instead of failing the
            // graph, so Settings and other users must handle a missing engine.
            return Optional2.of(Engine.create(MyCertificate.getBytes()));
        }
        catch (Exception e)
        {
            return Optional2.empty();
        }
    }

    @Provides
    @Singleton
    Settings provideSettings(Optional2<Engine> engine)
    {
        return new Settings(mApplication, engine);
    }

    @Provides
    @Singleton
    RatingManager provideRatingManager()
    {
        // The enabled flag comes from a boolean resource, and the manager is created whether it is
        // true or false.
        boolean enabled = mApplication.getResources().getBoolean(R.bool.enable_app_rating);
        return new RatingManager(mApplication,
                mApplication.getString(R.string.app_name),
                ((CalculatorApplication) mApplication).getClock(),
                enabled);
    }

    @Provides
    @Named("fonts")
    @Singleton
    Map<String, Typeface> provideTypefaces()
    {
        return FontUtils.loadFontsFromAssets(mApplication.getAssets());
    }
}
