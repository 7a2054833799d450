/*
 * Decides when to prompt the user for a rating and records the outcome. On construction it stores
 * the first-launch time once, loads past prompt times from a JSON file in the app files directory,
 * and registers an activity listener that reattaches itself as the callback of a recreated dialog.
 * shouldDisplayRatingDialog combines the enabled flag, a per-version stop marker and time
 * thresholds read from the injected clock. displayRatingDialog appends and persists the current
 * time before showing. Rate and stop both store the current version name as the stop marker, while
 * later stores nothing, so only the interval rules delay the next prompt.
 */
package com.evtatec.rating

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.evtatec.android.util.getVersionName
import com.evtatec.calculator.util.IClock
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.Collections

class RatingManager(
    application: Application,
    private val appName: String,
    private val clock: IClock,
    private val enabled: Boolean
) : RatingDialogFragment.Callback {

    companion object {
        private const val maxDialogAYear: Long = 3
        private const val minDaysOfUse = 5L
        private const val minCrashlessDays = 14L
        private const val minIntervalShowingDays = 30L

        private const val PREF_STOP_SHOWING = "pref_rating_stop_showing"
        private const val PREF_FIRST_LAUNCH_TIMESTAMP_MILLIS = "pref_rating_first_launch_timestamp_millis"
        private const val PREF_LAST_CRASH_TIMESTAMP_MILLIS = "pref_rating_last_crash_timestamp_millis"

        private const val FILE_DIALOGSHOWN_TIMESTAMP = "pref_rating_dialogshowntimestamps_filename"

        private const val minuteInMillis: Long = 60 * 1000
        /**
         * dayInMillis is 86,400,000 ms and yearInMillis is 365 days, or 31,536,000,000 ms, with no
         * leap-year adjustment.
         */
        private const val dayInMillis: Long = 24 * 60 * minuteInMillis
        private const val yearInMillis = 365 * dayInMillis

        private const val TAG = "RatingManager"
    }

    private val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(application)
    private val versionName = getVersionName(application)

    private val dialogShownTimestampsFile = File(application.filesDir, FILE_DIALOGSHOWN_TIMESTAMP)
    /**
     * Mutable list read once at construction and kept in step with the file by saveLastShownDialog
     * and reset.
     */
    private val dialogShownTimestamps = loadLastDialogShownTimestamps()

    private val firstLaunchTimestampMillis: Long
        get() = sharedPrefs.getLong(PREF_FIRST_LAUNCH_TIMESTAMP_MILLIS, 0)

    /**
     * Yields 0 when the dialog was never shown, so the interval check passes once the clock is at
     * least 30 days past the epoch.
     */
    private val lastShownDialog: Long
        get() = if (dialogShownTimestamps.isEmpty()) {
            0
        } else {
            Collections.max(dialogShownTimestamps)
        }
    private val lastCrashTimestampMillis: Long
        get() = sharedPrefs.getLong(PREF_LAST_CRASH_TIMESTAMP_MILLIS, 0)

    private val currentTimestamp: Long
        get() = clock.time

    /**
     * Kotlin runs property initialisers and init blocks in declaration order, so sharedPrefs is
     * already set when saveFirstLaunch runs here.
     */
    init {
        saveFirstLaunch()
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

            // On every start of an AppCompatActivity, hands this manager to a RatingDialogFragment
            // the framework may have recreated, so its buttons reach onRate, onStop and onLater
            // again.
            override fun onActivityStarted(activity: Activity) {
                (activity as? AppCompatActivity)?.supportFragmentManager?.findFragmentByTag(RatingDialogFragment.TAG)?.let {
                    if (it is RatingDialogFragment) {
                        it.setCallback(this@RatingManager)
                    }
                }
            }

            override fun onActivityResumed(activity: Activity) = Unit

            override fun onActivityPaused(activity: Activity) = Unit

            override fun onActivityStopped(activity: Activity) = Unit

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) = Unit

        })
    }

    override fun onStop() = saveStopShowing()

    override fun onRate() = saveStopShowing()

    /**
     * The prompt time was already recorded when the dialog was displayed, so the 30-day interval
     * and the yearly cap govern the next prompt.
     */
    override fun onLater() = Unit

    /**
     * This method is responsible for checking, thanks to all the known data at time t, if the dialog
     * rating should be displayed or not.
     *
     * @return true if the rating dialog should be displayed false otherwise
     */
    fun shouldDisplayRatingDialog(): Boolean {
        // The clock is read once so every comparison below uses the same instant.
        val currentTime = currentTimestamp

        // Example: prompts shown 400, 200 and 10 days ago give a count of 2, which is below 3, so
        // this condition passes.
        val dialogShownLastYear = dialogShownTimestamps
            .filter { currentTime - it < yearInMillis }
            .count()

        // Example: first launch 6 days ago, last crash 20 days ago and last prompt 31 days ago
        // pass all three time checks; a stored crash time of 0 passes once the clock is 14 days
        // past the epoch.
        return enabled
                && !shouldStopShowing()
                && currentTime - lastShownDialog >= minIntervalShowingDays * dayInMillis
                && currentTime - firstLaunchTimestampMillis >= minDaysOfUse * dayInMillis
                && currentTime - lastCrashTimestampMillis >= minCrashlessDays * dayInMillis
                && dialogShownLastYear < maxDialogAYear
    }

    /**
     * This method is responsible for showing the dialog rating
     *
     * @param fragmentManager the FragmentManager needed to show the DialogFragment
     */
    fun displayRatingDialog(fragmentManager: FragmentManager) {
        // Recorded before showing, so a show that is skipped because a dialog already exists or
        // because of an exception still counts toward the interval and the yearly cap.
        saveLastShownDialog()
        RatingDialogFragment.newInstance(appName, this).show(fragmentManager)
    }

    /**
     * This method should be called every time a crash occurs in the application
     */
    fun saveCrash() {
        // commit writes synchronously, so the crash time is stored when this returns, unlike the
        // apply calls used elsewhere.
        sharedPrefs.edit()
            .putLong(PREF_LAST_CRASH_TIMESTAMP_MILLIS, currentTimestamp)
            .commit()
    }


    /**
     * This method is responsible for initializing the PREF_FIRST_LAUNCH_TIMESTAMP_MILLIS parameter
     */
    private fun saveFirstLaunch() {
        // Writes only when the key is absent, so later constructions keep the original
        // first-launch time.
        if(!sharedPrefs.contains(PREF_FIRST_LAUNCH_TIMESTAMP_MILLIS)) {
            sharedPrefs.edit()
                .putLong(PREF_FIRST_LAUNCH_TIMESTAMP_MILLIS, currentTimestamp)
                .apply()
        }
    }

    /**
     * This method should be used to save the time when the rating dialog has been displayed
     */
    private fun saveLastShownDialog() {
        dialogShownTimestamps.add(currentTimestamp)
        saveLastDialogShownTimestamps(dialogShownTimestamps)
    }

    /**
     * Stores the current app version so that the dialog stops showing for it
     */
    private fun saveStopShowing() {
        internalSetAppVersion(versionName)
    }

    /**
     * @return true if the dialog should stop showing for the current version
     * false otherwise
     */
    private fun shouldStopShowing() = try {
        // Without a stored marker the result is false. Example: marker "2.1" and current "2.3"
        // give a higher minor version, so this returns false and prompting resumes for the newer
        // version.
        sharedPrefs.getString(PREF_STOP_SHOWING, null)?.let { stopVersion ->
            val fullCurrentVersion = versionName.split("\\.".toRegex(), 0)
            val fullCurrentStopRatingVersion = stopVersion.split("\\.".toRegex(), 0)
            // A version with fewer than two dot-separated parts, such as "7", is treated as
            // stopped.
            if (fullCurrentVersion.size < 2 || fullCurrentStopRatingVersion.size < 2) {
                true
            }
            else {
                val majorCurrent = Integer.parseInt(fullCurrentVersion[0])
                val minorCurrent = Integer.parseInt(fullCurrentVersion[1])

                val majorStop = Integer.parseInt(fullCurrentStopRatingVersion[0])
                val minorStop = Integer.parseInt(fullCurrentStopRatingVersion[1])
                // Only major and minor are compared, so marker "2.1.5" still stops version
                // "2.1.9".
                !(majorCurrent > majorStop || (majorCurrent == majorStop && minorCurrent > minorStop))
            }
        } ?: false
    } catch (e: Exception) { // Case when PREF_STOP_SHOWING has abnormal content
        true
    }


    /**
     * This method is responsible for storing the dialog shown timestamps in a Json format
     *
     * @param lastDialogShownTimestamps the timestamps to store
     */
    private fun saveLastDialogShownTimestamps(lastDialogShownTimestamps: List<Long>) {
        // Locks on this manager's File instance, so only calls on the same manager are serialised.
        // If the file cannot be created, the write is abandoned and only the in-memory list keeps
        // the new time.
        synchronized(dialogShownTimestampsFile) {
            if (!dialogShownTimestampsFile.exists()) {
                try {
                    if (!dialogShownTimestampsFile.createNewFile()) {
                        Log.e(TAG, "Error while creating dialog timestamps Json file")
                        return
                    }
                } catch (e: IOException) {
                    Log.e(TAG, "Error while creating dialog timestamps Json file", e)
                    return
                }
            }
            try {
                // FileWriter truncates the file, so the whole list is rewritten as one JSON array
                // on each call.
                FileWriter(dialogShownTimestampsFile).use { writer ->
                    GsonBuilder().create().toJson(lastDialogShownTimestamps, writer)
                }
            } catch (e: IOException) {
                Log.e(TAG, "Failed to serialize dialog timestamps", e)
            }
        }
    }

    /**
     * A missing, empty or malformed file or a read error gives an empty list.
     */
    private fun loadLastDialogShownTimestamps(): ArrayList<Long> {
        synchronized(dialogShownTimestampsFile) {
            if (dialogShownTimestampsFile.isFile) {
                try {
                    JsonReader(FileReader(dialogShownTimestampsFile)).use { reader ->
                        return ArrayList(Gson().fromJson<List<Long>>(reader, object : TypeToken<List<Long>>() {}.type) ?: emptyList())
                    }
                } catch (e: IOException) {
                    Log.e(TAG, "Dialog timestamps json file not found or reading error", e)
                } catch (e: JsonParseException) {
                    Log.e(TAG, "Dialog timestamps json file malformed", e)
                }
            }
        }
        return arrayListOf()
    }

    /**
     * Resets preferences and removes cached timestamps
     */
    fun reset() {
        synchronized(dialogShownTimestampsFile) {
            if (dialogShownTimestampsFile.isFile) {
                dialogShownTimestampsFile.delete()
            }
        }

        // Clears the stop marker, sets the crash time to 0 and sets first launch to now, so the
        // five-day minimum use period starts again.
        sharedPrefs.edit()
            .putString(PREF_STOP_SHOWING, null)
            .putLong(PREF_LAST_CRASH_TIMESTAMP_MILLIS, 0)
            .putLong(PREF_FIRST_LAUNCH_TIMESTAMP_MILLIS, currentTimestamp)
            .apply()

        // The list is a val, so it is cleared and refilled rather than replaced; with the file
        // deleted, the reload normally yields an empty list.
        dialogShownTimestamps.clear()
        dialogShownTimestamps.addAll(loadLastDialogShownTimestamps())

        saveFirstLaunch()
    }

    /**
     * Internal use. Use with caution
     *
     * @param version The version
     */
    @VisibleForTesting
    fun internalSetAppVersion(version: String) {
        // Stores any version string as the stop marker, and shouldStopShowing then compares the
        // current versionName against it.
        sharedPrefs.edit()
            .putString(PREF_STOP_SHOWING, version)
            .apply()
    }

}
