/*
 * Gives a caller the Android-side pieces needed to keep a certificate-based license: device and
 * package identity, an HTTP download of license data, and storage for the certificate, license
 * data, instance data and two timestamps in one SharedPreferences file. The nested callback finds
 * the running Application by reflection when it is built, and every other method goes through that
 * Context. init must run with the certificate before the stored date and data mean anything,
 * because a changed certificate clears the license and instance data and restarts the date. reset
 * clears all stored values first and then calls init.
 */
package com.evtatec.iink;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

@SuppressWarnings("all")
class NativeUtils
{
  // Reflection method to get running application
  private static Application getApplication()
  {
    // Calls ActivityThread.currentApplication through reflection, so no Context has to be passed
    // in; any failure, such as the class or method not being found, returns null instead of
    // throwing.
    try
    {
      Class<?> activityThread = Class.forName("android.app.ActivityThread");
      Method thread = activityThread.getMethod("currentApplication");
      return (Application)thread.invoke(null);
    }
    catch(Exception e)
    {
      return null;
    }
  }

  /**
   * Every method below opens the same preferences file with mode 0 (private). Byte arrays are kept
   * as Base64 strings, and dates as whole seconds since the epoch.
   */
  private static class CertificateCallbackAndroid
  {
    /**
     * Found once in the constructor; all preference, package and settings lookups depend on it
     * being non-null.
     */
    private final Context app;

    private static final String PREFS_NAME = "f4ef8bac9f1875bc2e2c2762c31bb1f949c04848";

    /**
     * Written by init as the earlier of the current time and the package's first install time.
     */
    private static final String DATE_KEY = "4d8be95b0232d243bf67e13f764634b4b75cd6cf";
    private static final String CERTIFICATE_KEY = "ebaed9907ac2053a6c934518a2213b42c9508908";
    private static final String LICENSE_DATA_KEY = "f976b2fb18f45aa807fc681736e44a554f4e0b98";
    private static final String INSTANCE_DATA_KEY = "9c1a5a3db7d550a39a98b80c46e6081580b226e3";
    /**
     * Read back as -1 when storeLastSuccessfulConnectionDate has never run or reset has removed
     * it.
     */
    private static final String LAST_CONNECTION_KEY = "s4gezc8h9q6rcqykg4zcs69ugebcxyut99mg47d9";
    private static final String TAG = "CertificateCallback";

    public CertificateCallbackAndroid()
    {
      app = NativeUtils.getApplication();
      // Permits every operation on the constructing thread, so the blocking network I/O in
      // requestLicenseData is not refused by that thread's policy.
      StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }

    public byte[] getInstanceData()
    {
      // Decodes the Base64 text written by storeInstanceData; once init or reset has removed the
      // entry, the default is decoded instead.
      byte data[] = {};
      SharedPreferences settings = app.getSharedPreferences(PREFS_NAME, 0);
      String instanceBase64 = settings.getString(INSTANCE_DATA_KEY, "");
      data = Base64.decode(instanceBase64, Base64.DEFAULT);
      return data;
    }

    public byte[] getLicenseData()
    {
      // Same as getInstanceData, but for the value written by storeLicenseData.
      byte data[] = {};
      SharedPreferences settings = app.getSharedPreferences(PREFS_NAME, 0);
      String instanceBase64 = settings.getString(LICENSE_DATA_KEY, "");
      data = Base64.decode(instanceBase64, Base64.DEFAULT);
      return data;
    }

    /**
     * Checks only that the permission is granted to this app or its caller, not whether a network
     * is reachable.
     */
    static private boolean checkInternetPermission(Context context)
    {
      String permission = "android.permission.INTERNET";
      int res = context.checkCallingOrSelfPermission(permission);
      return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns the whole response body only on HTTP 200. A missing INTERNET permission, any other
     * status or any IOException all give an empty array, so callers cannot tell these cases apart.
     */
    public byte[] requestLicenseData(String url)
    {
      if (!checkInternetPermission(app))
      {
        return new byte[]{};
      }

      InputStream is = null;
      HttpURLConnection urlConnection = null;
      try
      {
        URL certificateUrl = new URL(url);
        urlConnection = (HttpURLConnection)certificateUrl.openConnection();
        // Limits only the connection phase to 10 seconds; reading the body uses the connection's
        // default read timeout.
        urlConnection.setConnectTimeout(10000);
        urlConnection.addRequestProperty("Accept", "application/vnd.myscript.atk.certificate");
        urlConnection.connect();
        if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
          return new byte[]{};
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        is = urlConnection.getInputStream();
        // Appends each chunk of up to 2048 bytes until read returns -1 at end of stream; for
        // example, a 5000-byte body read in full chunks arrives as 2048, 2048 and 904 bytes.
        for (int read = is.read(buffer); read > 0; read = is.read(buffer))
        {
          baos.write(buffer, 0, read);
        }
        return baos.toByteArray();
      }
      catch (IOException ie)
      {
        return new byte[]{};
      }
      finally
      {
        // Runs on every exit path, including the early returns and the caught exception. A failure
        // to close is ignored, so the result already chosen is still returned.
        if (is != null)
        {
          try
          {
            is.close();
          }
          catch (IOException e)
          {
            // ignored
          }
        }
        if (urlConnection != null)
        {
          urlConnection.disconnect();
        }
      }
    }

    public String getDeviceId()
    {
      // Looked up fresh from the secure settings on each call, with no caching.
      String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
      return androidId;
    }

    public String getAppName()
    {
      return app.getPackageName();
    }

    /**
     * Returns 0 until init has stored a date.
     */
    public long getDate()
    {
      SharedPreferences settings = app.getSharedPreferences(PREFS_NAME, 0);
      return settings.getLong(DATE_KEY, 0);
    }

    public long getLastSuccessfulConnectionDate()
    {
      SharedPreferences settings = app.getSharedPreferences(PREFS_NAME, 0);
      return settings.getLong(LAST_CONNECTION_KEY, -1);
    }

    /**
     * Does nothing when the stored certificate is byte-for-byte equal to the new one, so repeated
     * init calls with the same certificate keep the license data, instance data and date.
     */
    public void init(byte[] certificate)
    {
      SharedPreferences settings = app.getSharedPreferences(PREFS_NAME, 0);

      byte oldCertificate[] = {};
      String oldCertificateBase64 = settings.getString(CERTIFICATE_KEY, "");
      oldCertificate = Base64.decode(oldCertificateBase64, Base64.DEFAULT);

      if (!Arrays.equals(oldCertificate, certificate))
      {
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(CERTIFICATE_KEY, Base64.encodeToString(certificate, Base64.DEFAULT));
        // The license and instance data belonged to the previous certificate, so they are removed
        // in the same edit that stores the new one.
        editor.remove(INSTANCE_DATA_KEY);
        editor.remove(LICENSE_DATA_KEY);

        // Keeps the earlier of now and the first install time, or now if the package lookup fails;
        // for example, an install at 5,000 ms with now at 9,000 ms stores 5,000 / 1000 = 5
        // seconds.
        long today = System.currentTimeMillis();
        try
        {
          PackageManager packageManager = app.getPackageManager();
          PackageInfo packageInfo = packageManager.getPackageInfo(this.getAppName(), 0);
          long firstInstallTime = packageInfo.firstInstallTime;
          if (firstInstallTime < today)
          {
            today = firstInstallTime;
          }
        }
        catch (PackageManager.NameNotFoundException e)
        {
          // ignored
        }

        editor.putLong(DATE_KEY, today / 1000);
        // apply writes to disk in the background, but the in-memory values change at once, so
        // reads later in this process see the new date.
        editor.apply();
      }
    }

    /**
     * Unlike init, also removes the last-connection date. Because apply updates the in-memory
     * values at once, the following init compares against an absent certificate entry and stores
     * the certificate with a fresh date.
     */
    public void reset(byte[] certificate)
    {
      SharedPreferences settings = app.getSharedPreferences(PREFS_NAME, 0);

      SharedPreferences.Editor editor = settings.edit();
      editor.remove(DATE_KEY);
      editor.remove(LAST_CONNECTION_KEY);
      editor.remove(CERTIFICATE_KEY);
      editor.remove(LICENSE_DATA_KEY);
      editor.remove(INSTANCE_DATA_KEY);
      editor.apply();

      init(certificate);
    }

    /**
     * Overwrites any earlier license data; it stays until init sees a different certificate or
     * reset runs.
     */
    public void storeLicenseData(byte[] licenceData)
    {
      SharedPreferences settings = app.getSharedPreferences(PREFS_NAME, 0);

      SharedPreferences.Editor editor = settings.edit();
      editor.putString(LICENSE_DATA_KEY, Base64.encodeToString(licenceData, Base64.DEFAULT));
      editor.apply();
    }

    /**
     * Integer division keeps whole seconds; for example, 9,999 ms is stored as 9.
     */
    public void storeLastSuccessfulConnectionDate()
    {
      SharedPreferences settings = app.getSharedPreferences(PREFS_NAME, 0);

      SharedPreferences.Editor editor = settings.edit();
      long now = System.currentTimeMillis();
      editor.putLong(LAST_CONNECTION_KEY, now / 1000);
      editor.apply();
    }

    /**
     * Overwrites any earlier instance data; it is removed by the same events that remove the
     * license data.
     */
    public void storeInstanceData(byte[] instanceData)
    {
      SharedPreferences settings = app.getSharedPreferences(PREFS_NAME, 0);

      SharedPreferences.Editor editor = settings.edit();
      editor.putString(INSTANCE_DATA_KEY, Base64.encodeToString(instanceData, Base64.DEFAULT));
      editor.apply();
    }
  }

}
