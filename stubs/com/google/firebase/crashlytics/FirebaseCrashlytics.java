package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics, which no registry here serves and whose service can't be
 * reached: it keeps the collection switch it is given and logs the exceptions it would report.
 */
public final class FirebaseCrashlytics
{
  private static final String TAG = "FirebaseCrashlytics";

  private static FirebaseCrashlytics instance;

  private boolean crashlyticsCollectionEnabled;

  private FirebaseCrashlytics()
  {
  }

  public static synchronized FirebaseCrashlytics getInstance()
  {
    if (instance == null)
    {
      instance = new FirebaseCrashlytics();
    }
    return instance;
  }

  public void setCrashlyticsCollectionEnabled(boolean enabled)
  {
    crashlyticsCollectionEnabled = enabled;
  }

  public void recordException(Throwable throwable)
  {
    if (crashlyticsCollectionEnabled)
    {
      // Only logged here, where Firebase would queue the report for upload.
      Log.w(TAG, "recorded exception", throwable);
    }
  }
}
