package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for Firebase Analytics, which no registry here serves and whose service can't be
 * reached: it keeps the collection switch it is given and collects nothing.
 */
public final class FirebaseAnalytics
{
  private static FirebaseAnalytics instance;

  private boolean analyticsCollectionEnabled;

  private FirebaseAnalytics()
  {
  }

  public static synchronized FirebaseAnalytics getInstance(Context context)
  {
    if (instance == null)
    {
      instance = new FirebaseAnalytics();
    }
    return instance;
  }

  public void setAnalyticsCollectionEnabled(boolean enabled)
  {
    // Kept but never read here; Firebase also persists this setting across launches.
    analyticsCollectionEnabled = enabled;
  }

  /**
   * Nothing is collected, so there is no data to clear.
   */
  public void resetAnalyticsData()
  {
  }
}
