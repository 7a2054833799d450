package com.google.firebase.installations;

/**
 * Stand-in for Firebase Installations, whose served client needs a Firebase app and its servers,
 * which this app never sets up: there is no installation id to delete.
 */
public final class FirebaseInstallations
{
  private static final FirebaseInstallations instance = new FirebaseInstallations();

  private FirebaseInstallations()
  {
  }

  public static FirebaseInstallations getInstance()
  {
    return instance;
  }

  /**
   * Does nothing and returns void, where Firebase's delete returns a Task.
   */
  public void delete()
  {
  }
}
