package com.evtatec.calculator.history;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.evtatec.calculator.util.IClock;
import com.evtatec.calculator.util.ImageStorage;
import com.evtatec.iink.ContentPackage;
import com.evtatec.iink.ContentPart;
import com.evtatec.iink.Engine;
import com.evtatec.iink.PackageOpenOption;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kotlin.io.FilesKt;

/**
 * Keeps history entries as history.json next to one ink content package per entry, with related
 * image and -files items in the same folder.
 */
public class HistoryStorage {

  private static final String TAG = "HistoryStorage";

  private static final String CONTENT_PACKAGE_EXTENSION = ".iink";
  private static final String HISTORY_JSON_FILE = "history.json";
  private final ImageStorage mImageStorage;
  private final File mHistoryFolder;
  private final Gson mGson;
  private final File mHistoryJsonFile;
  private final Engine mEngine;
  private IClock mClock;

  /**
   * constructor of HistoryStorage.
   *
   * @param engine               engine that hold packages for serialization
   * @param imageStorage         To manage image saving on file system
   * @param contentPackagesFolder the directory is the one of the package
   * @param clock                to obtain the time of the system
   */
  public HistoryStorage(Engine engine, ImageStorage imageStorage, File contentPackagesFolder, IClock clock) {
    mImageStorage = imageStorage;
    mEngine = engine;
    mHistoryFolder = contentPackagesFolder;
    mClock = clock;

    mGson = (new GsonBuilder()).create();

    mHistoryJsonFile = new File(contentPackagesFolder, HISTORY_JSON_FILE);
  }

  /**
   * Returns the list of the deserialized history entries
   * @return the deserialized list of history entries
   */
  @NonNull
  List<Entry> deserializeHistory() {
    // A missing file, unreadable file or malformed JSON all give an empty, mutable list rather
    // than an exception.
    if (mHistoryJsonFile.isFile()) {
      // Trying to read JSON file
      try (JsonReader reader = new JsonReader(new FileReader(mHistoryJsonFile))) {
        // Reading JSON file
        Entry[] entries = mGson.fromJson(reader, Entry[].class);
        // Gson returns null for an empty document, so an empty file gives no entries.
        if (null == entries) {
          return new ArrayList<>();
        }

        List<Entry> history = Arrays.asList(entries);

        // Clean-up runs only after a successful parse, so a corrupt history.json never triggers
        // deletion of entry files.
        removeOrphanHistoryFiles(history);

        // Copied because Arrays.asList is fixed-size and callers may add or remove entries.
        return new ArrayList<>(history);
      } catch (IOException ex) {
        // No JSON file
        Log.e(TAG, "History json file not found or reading error", ex);
      } catch (JsonSyntaxException ex) {
        // Error while parsing Json
        FirebaseCrashlytics.getInstance().recordException(ex);
        Log.e(TAG, "Error while parsing history json", ex);
      }
    }
    // Empty list
    return new ArrayList<>();
  }

  /**
   * Removes old files corresponding to entries that were not saved on the past history.json file
   */
  private void removeOrphanHistoryFiles(List<Entry> history) {
      // Only .png files and .iink-files folders are candidates, so the .iink packages themselves
      // and history.json are never removed here.
      File[] files = mHistoryFolder == null || !mHistoryFolder.isDirectory() ? null : mHistoryFolder.listFiles(
          (dir, name) -> name.endsWith(".png") || name.endsWith(CONTENT_PACKAGE_EXTENSION + "-files")
      );

    if (null == files) {
      return;
    }

    for (File file : files) {
      boolean toDelete = true;
      String fileName = file.getName();

      for (Entry myScriptCalculatorHistoryEntry : history) {
        // Matching is by substring, so a file is kept if any entry id appears anywhere in its
        // name; with an empty list every candidate is deleted.
        if (fileName.contains(myScriptCalculatorHistoryEntry.getId())) {
          toDelete = false;
          break;
        }
      }

      if (toDelete) {
        FilesKt.deleteRecursively(file);
      }
    }
  }

  /**
   * Writes the history in the json named history.json.
   *
   * @param history the history to serialize
   * @return true if the serialization succeeded
   */
  boolean serializeHistory(@NonNull History history) {
    // Serializing entries into JSON if file exists
    if (!mHistoryJsonFile.exists()) {
      try {
        // createNewFile returning false means the file appeared in between, which is still treated
        // as a failure.
        if (!mHistoryJsonFile.createNewFile()) {
          Log.e(TAG, "Error while creating history Json file");
          return false;
        }
      } catch (IOException ex) {
        FirebaseCrashlytics.getInstance().recordException(ex);
        Log.e(TAG, "Error while creating history Json file", ex);
        return false;
      }
    }

    // FileWriter truncates the file, so a failure while writing can leave history.json partly
    // written.
    try (Writer writer = new FileWriter(mHistoryJsonFile)) {
      new GsonBuilder().create().toJson(history.getEntries(), writer);
      return true;
    } catch (IOException ex) {
      FirebaseCrashlytics.getInstance().recordException(ex);
      Log.e(TAG, "Failed to serialize history", ex);
      return false;
    }
  }

  @NonNull
  public String getNewContentPackageName(){
    // A random UUID gives a unique name; the extension lets removeOrphanHistoryFiles recognise the
    // package's -files companion.
    return UUID.randomUUID() + CONTENT_PACKAGE_EXTENSION;
  }

  @Nullable
  private ContentPackage createNewContentPackage(@Nullable final String contentPackageName) {
    try {
      File file = new File(mHistoryFolder, contentPackageName);
      // CREATE_NEW makes a fresh package; any IOException is logged and gives null rather than
      // propagating.
      return mEngine.openPackage(file, PackageOpenOption.CREATE_NEW);
    } catch (IOException ex) {
      Log.e(TAG, "Failed to open package '" + contentPackageName + "'", ex);
      return null;
    }
  }

  @Nullable
  public ContentPart createNewContentPart(@Nullable final String contentPackageName) {
    ContentPackage cp = createNewContentPackage(contentPackageName);
    return cp == null || cp.isClosed() ? null : cp.createPart("Math");
  }

  /**
   * Deletes the entry for the history
   *
   * @param id id of the entry to delete
   */
  void deleteEntry(String id) {
    // delete entry from history
    deleteContentPackage(id);
    // delete image from file system
    mImageStorage.deleteImageOnFileSystem(id, ImageStorage.ImageType.HISTORY);
  }

  private void deleteContentPackage(@NonNull final String contentPackageName) {
    // Get content package file
    File contentPackageFile = getContentPackageFile(contentPackageName);

    try {
      mEngine.deletePackage(contentPackageFile);
    } catch (IOException ex) {
      Log.e(TAG, "There was a problem while deleting '" + contentPackageName + "' content package file", ex);
    }
  }

  @Nullable
  public ContentPart openPart(@NonNull final String contentPackageName) {
    File contentPackageFile = getContentPackageFile(contentPackageName);
    try {
      ContentPackage contentPackage = mEngine.openPackage(contentPackageFile, PackageOpenOption.EXISTING);
      // Only the first part is used; a package with no parts gives null.
      return contentPackage.getPartCount() > 0 ? contentPackage.getPart(0) : null;
    } catch (IOException e) {
      Log.e(TAG, "Error while trying to open package " + contentPackageName, e);
      // A package that cannot be opened is reported as an invalid name, not returned as null.
      throw new IllegalArgumentException("Specified " + contentPackageName + " doesn't exist");
    }
  }

  private File getContentPackageFile(@NonNull final String contentPackageName) {
    return new File(mHistoryFolder, contentPackageName);
  }

  public long getTime() {
    return mClock.getTime();
  }

  public void save(ContentPart newPart) {
    try {
      // saveToTemp keeps changes in the package's temporary state rather than writing the package
      // file itself.
      newPart.getPackage().saveToTemp();
    } catch (IOException ex) {
      Log.e(TAG, "There was a problem while saving " + newPart.getId() + "content part", ex);
    }
  }
}
