/*
 * Keeps PNG images of history pages and memory entries in two directories under the app's private
 * files area, decodes them on this background handler thread and caches decoded bitmaps in memory,
 * keyed by page name. Public request methods check the cache on the calling thread and call back
 * at once on a hit. On a miss they post a message that onMessage routes to a handler method, which
 * decodes the file and calls back on the worker thread; for memory images it first exports the
 * file if it is absent. start must run before any request, because mHandler is created there and
 * requests are dropped while isReady is false. Deleting an image also removes its cache entry.
 */
package com.evtatec.calculator.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evtatec.calculator.R;
import com.evtatec.iink.ContentBlock;
import com.evtatec.iink.Editor;
import com.evtatec.iink.MimeType;
import com.evtatec.iink.uireferenceimplementation.ImageDrawer;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class ImageStorage extends StoppableHandlerThread
{

  private static final String TAG = "ImageStorage";

  /**
   * Something that provides an {@link ImageStorage} instance.
   */
  @FunctionalInterface
  public interface Provider
  {
    @NonNull
    ImageStorage getImageStorage();
  }

  public enum ImageType
  {
    HISTORY,
    MEMORY
  }

  /**
   * Message codes for mHandler; onMessage casts msg.obj according to them: Params, MemoryParams,
   * and a Pair of timestamp and callback.
   */
  private static final int REQUEST_THUMBNAIL_MSG = 0;
  private static final int REQUEST_MEMORY_IMAGE_MSG = 1;
  private static final int DECODE_MEMORY_IMAGE_MSG = 2;

  private final File mHistoryImageDir;
  private final File mMemoryImageDir;
  /**
   * Read and written from both the calling thread (request methods, deleteImageOnFileSystem) and
   * the worker thread; LruCache synchronizes its own operations.
   */
  private LruCache<String, Bitmap> mImageCache;
  private Map<String, Typeface> mTypefaceMap;

  public ImageStorage(@NonNull Context context, Map<String, Typeface> typefaceMap)
  {
    super(TAG);
    File parentDir = context.getFilesDir();
    mHistoryImageDir = new File(parentDir, context.getString(R.string.history_directory_name));
    mHistoryImageDir.mkdirs();
    mMemoryImageDir = new File(parentDir, context.getString(R.string.memory_directory_name));
    mMemoryImageDir.mkdirs();
    mTypefaceMap = typefaceMap;

    // LRU cache of decoded bitmaps, sized to an eighth of the maximum memory
    mImageCache = new LruCache<String, Bitmap>((int) Runtime.getRuntime().maxMemory() / 8)
    {
      // Measures entries in bytes, so the limit above is a byte budget; e.g. a 200x100 ARGB_8888
      // bitmap counts as 80,000.
      @Override
      protected int sizeOf(String key, Bitmap bitmap)
      {
        return bitmap.getByteCount();
      }

      @Override
      protected void entryRemoved(boolean evicted, String key, Bitmap bitmap, Bitmap newBitmap)
      {
        // Only size-driven evictions recycle the bitmap; entries dropped by remove, as in
        // deleteImageOnFileSystem, or replaced by put are not recycled here.
        if (evicted)
        {
          // Proactively recycle the evicted bitmap
          if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
        }
        super.entryRemoved(evicted, key, bitmap, newBitmap);
      }
    };
  }

  @Override
  public synchronized void start()
  {
    super.start();
    // The handler can only be built after super.start(), because getLooper waits until the new
    // thread has prepared its looper; until this assignment isReady stays false.
    mHandler = new Handler(getLooper())
    {
      @Override
      public void handleMessage(Message msg)
      {
        ImageStorage.this.onMessage(msg);
      }
    };
  }

  /**
   * Returns only a cached bitmap and never reads disk, so it gives null on a miss.
   */
  public Bitmap getBitmap(String timestamp)
  {
    return mImageCache.get(timestamp);
  }

  @NonNull
  public File getBitmapFile(@NonNull String pageName, @NonNull ImageType imageType)
  {
    // getFileExtensions may list several comma-separated extensions; the first one, trimmed, is
    // used, and the file name is pageName followed directly by it with no separator added here.
    String extension = MimeType.PNG.getFileExtensions().split(",")[0].trim();
    return new File(getBitmapFileDir(imageType), String.format("%s%s", pageName, extension));
  }

  @NonNull
  private File getBitmapFileDir(ImageType imageType)
  {
    return imageType == ImageType.HISTORY ? mHistoryImageDir : mMemoryImageDir;
  }

  /**
   * Renders the block to a PNG with a transparent background using the shared typeface map;
   * returns false without writing when the block is null or empty, or when the export throws
   * IOException.
   */
  public boolean createImageOnFileSystem(@NonNull Editor editor, ContentBlock contentBlock, @NonNull String pageName, @NonNull ImageType imageType)
  {
    if (contentBlock == null || editor.isEmpty(contentBlock))
    {
      return false;
    }

    File outFile = getBitmapFile(pageName, imageType);
    try
    {
      ImageDrawer drawer = new ImageDrawer();
      drawer.setTypefaceMap(mTypefaceMap);
      drawer.setBackgroundColor(Color.TRANSPARENT);
      editor.export_(contentBlock, outFile, MimeType.PNG, drawer);
      return true;
    } catch (IOException e)
    {
      Log.e(TAG, "Error during " + MimeType.PNG.getName() + " export", e);
      return false;
    }
  }


  /**
   * Deletes memory images whose numeric name is below minTimestamp; e.g. with minTimestamp 1000
   * the image for page 999 is removed and the one for page 1000 stays. Names that do not parse as
   * a long are logged and kept.
   */
  public void cleanMemoryImageStorage(long minTimestamp)
  {
    final String extension = MimeType.PNG.getFileExtensions().split(",")[0].trim();

    File[] filesToRemove = mMemoryImageDir.listFiles(file -> {
      if (file.exists() && file.getName().endsWith(extension))
      {
        String[] splitName = file.getName().split("\\.");
        try
        {
          // The text before the first dot is taken as the timestamp.
          long timestamp = Long.parseLong(splitName[0]);
          return timestamp < minTimestamp;

        } catch (NumberFormatException e)
        {
          // Misplaced file
          Log.e(TAG, "A file was misplaced in memory bitmaps dir");
        }
      }
      return false;
    });
    for (File file : filesToRemove)
    {
      // Page names are stored without the extension
      String fileName = file.getName();
      // Going through deleteImageOnFileSystem also drops the cached bitmap for that page.
      deleteImageOnFileSystem(fileName.substring(0, fileName.length() - extension.length()), ImageType.MEMORY);
    }
  }

  /**
   * Removes the cache entry first, so a later request misses the cache and reads disk; a missing
   * file is not an error, and a failed delete is only logged.
   */
  public void deleteImageOnFileSystem(@NonNull String pageName, @NonNull ImageType imageType)
  {
    mImageCache.remove(pageName);
    File bitmap = getBitmapFile(pageName, imageType);
    if (bitmap.exists())
    {
      if (!bitmap.delete())
      {
        Log.e(TAG, "Error during " + bitmap.getPath() + " removal");
      }
    }
  }

  /**
   * Runs on the worker thread; unknown message codes are ignored.
   */
  private void onMessage(Message msg)
  {
    switch (msg.what)
    {
      case REQUEST_THUMBNAIL_MSG:
      {
        Params params = (Params) msg.obj;
        handleThumbnailRequested(params);
        break;
      }
      case REQUEST_MEMORY_IMAGE_MSG:
      {
        MemoryParams params = (MemoryParams) msg.obj;
        handleMemoryImageRequested(params);
        break;
      }
      case DECODE_MEMORY_IMAGE_MSG:
      {
        @SuppressWarnings("unchecked")
        Pair<Long, MemoryCallback> pair = (Pair<Long, MemoryCallback>) msg.obj;
        handleDecodeMemoryImage(pair);
        break;
      }
    }
  }

  /**
   * Decodes the memory image file without exporting it and without caching the result, and reports
   * decodeOnly as true; the bitmap is null if the file is missing or cannot be decoded.
   */
  private void handleDecodeMemoryImage(Pair<Long, MemoryCallback> pair)
  {
    long timestamp = pair.first;
    MemoryCallback callback = pair.second;

    File file = getBitmapFile(Long.toString(timestamp), ImageType.MEMORY);

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

    if (callback != null)
    {
      callback.onMemoryImageAvailable(bitmap, true);
    }
  }

  private void handleThumbnailRequested(Params params)
  {
    Resources resources = params.context.getResources();
    String contentPackageName = params.contentPackageName;
    HistoryCallback callback = params.callback;

    // The cache is checked again because another queued request for the same name may have filled
    // it.
    Bitmap bitmap = mImageCache.get(contentPackageName);
    if (bitmap == null)
    {
      File thumbnailFile = getBitmapFile(contentPackageName, ImageType.HISTORY);
      if (thumbnailFile.exists())
      {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // This first pass reads only the dimensions, so no pixel memory is allocated yet.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath(), options);
        // The thumbnail is a quarter of the stored size, then capped to the target width keeping
        // the aspect ratio. E.g. a 2000x800 file gives 500x200; with a side-by-side panel 300 px
        // wide, targetHeight is 200*300/500 = 120, giving 300x120; otherwise the target is 600 and
        // 500x200 is kept.
        int width = options.outWidth / 4;
        int height = options.outHeight / 4;
        // Images under 4 px in either dimension, or files whose header cannot be read, give zero
        // here.
        if (width <= 0 || height <= 0)
          return;

        boolean isSideBySide = resources.getBoolean(R.bool.side_by_side);
        int panelWidth = resources.getDimensionPixelSize(R.dimen.side_panel_width);
        int targetWidth = isSideBySide ? panelWidth : 2 * panelWidth;
        int targetHeight = height * targetWidth / width;
        if (width > targetWidth)
        {
          width = targetWidth;
          height = targetHeight;
        }
        options.inJustDecodeBounds = false;
        // This second pass decodes at full resolution; scaling happens afterwards.
        Bitmap tempBitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath(), options);
        if (tempBitmap == null)
          return;
        bitmap = Bitmap.createScaledBitmap(tempBitmap, width, height, true);
        // createScaledBitmap may return the source itself when the size is unchanged, so the
        // source is recycled only when a new bitmap was made.
        if (bitmap != tempBitmap)
        {
          tempBitmap.recycle();
        }
        mImageCache.put(contentPackageName, bitmap);
      }
    }
    // When the file is absent the callback still runs, with a null bitmap.
    if (callback != null)
    {
      callback.onThumbnailAvailable(contentPackageName, bitmap);
    }
  }

  /**
   * Exports the block only when no file exists, so an existing image is reused rather than
   * rendered again; then decodes at full size, caches it under the timestamp string and reports
   * decodeOnly as false. If the export fails or no editor or block was given, the decode yields
   * null and the callback receives null.
   */
  private void handleMemoryImageRequested(MemoryParams params)
  {
    Editor editor = params.editor;
    ContentBlock contentBlock = params.contentBlock;
    MemoryCallback callback = params.callback;
    long timestamp = params.timestamp;
    String pageName = Long.toString(timestamp);
    File memoryImageFile = getBitmapFile(pageName, ImageType.MEMORY);

    if (!memoryImageFile.exists() && editor != null && contentBlock != null)
    {
      createImageOnFileSystem(editor, contentBlock, Long.toString(timestamp), ImageType.MEMORY);
    }

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

    Bitmap bitmap = BitmapFactory.decodeFile(memoryImageFile.getAbsolutePath(), options);
    if (bitmap != null)
    {
      mImageCache.put(pageName, bitmap);
    }

    if (callback != null)
    {
      callback.onMemoryImageAvailable(bitmap, false);
    }
  }

  /**
   * Retrieves a thumbnail then passing it to the given callback, retrieving it from the cache if
   * it was decoded before, otherwise decoding it from its file, resizing it to the correct
   * rendering size of the history view before, adding it to the cache.
   *
   * @param context            Context needed for getting correct sizes
   * @param contentPackageName Name of the thumbnail
   * @param callback           Callback that will receive the resized thumbnail
   */
  public void requestThumbnail(@NonNull Context context, @NonNull String contentPackageName, @NonNull HistoryCallback callback)
  {
    // A cache hit calls back synchronously on the caller's thread, while a miss calls back on the
    // worker thread, so callers may be called on either.
    Bitmap bitmap = mImageCache.get(contentPackageName);
    if (bitmap != null)
    {
      callback.onThumbnailAvailable(contentPackageName, bitmap);
    } else
    {
      // If the thread is not started or has quit, the request is dropped and the callback never
      // runs.
      if (isReady())
      {
        Params params = new Params(context, contentPackageName, callback);
        mHandler.sendMessage(mHandler.obtainMessage(REQUEST_THUMBNAIL_MSG, params));
      }
    }
  }

  /**
   * Retrieves a bitmap to set as memory, then passes it to the given callback, retrieving it from
   * the cache, otherwise decoding it from its file, adding it to the cache.
   *
   * @param editor       Editor needed for generating the bitmap if needed
   * @param contentBlock ContentBlock needed for generating the bitmap if needed
   * @param timestamp    Timestamp of the history page
   * @param callback     Callback that will be used to set the decoded bitmap as memory
   */
  public void requestMemoryImage(@Nullable Editor editor, @Nullable ContentBlock contentBlock, @Nullable String stylesheet, long timestamp, @NonNull MemoryCallback callback)
  {
    String pageName = Long.toString(timestamp);
    Bitmap bitmap = mImageCache.get(pageName);
    if (bitmap != null)
    {
      // A cache hit reports decodeOnly as false, matching handleMemoryImageRequested.
      callback.onMemoryImageAvailable(bitmap, false);
    } else
    {
      if (isReady())
      {
        MemoryParams params = new MemoryParams(editor, contentBlock, stylesheet, timestamp, callback);
        mHandler.sendMessage(mHandler.obtainMessage(REQUEST_MEMORY_IMAGE_MSG, params));
      }
    }
  }

  /**
   * Decodes memory bitmap from file and calls callback with given bitmap.
   *
   * @param timestamp The timestamp of the page to be loaded
   */
  public void requestMemoryImage(long timestamp, @NonNull MemoryCallback callback)
  {
    // Uses the same key format as the other overload; both a hit and a DECODE_MEMORY_IMAGE_MSG
    // decode report decodeOnly as true.
    Bitmap bitmap = mImageCache.get(Long.toString(timestamp));
    if (bitmap != null)
    {
      callback.onMemoryImageAvailable(bitmap, true);
    } else
    {
      if (isReady())
      {
        // The timestamp is boxed into the Pair; onMessage unpacks it with an unchecked cast.
        mHandler.sendMessage(mHandler.obtainMessage(DECODE_MEMORY_IMAGE_MSG, new Pair<>(timestamp, callback)));
      }
    }
  }

  /**
   * Carries one memory-image request from the caller to the worker thread; a null editor or
   * contentBlock skips the export step.
   */
  static class MemoryParams
  {
    Editor editor;
    ContentBlock contentBlock;
    long timestamp;
    MemoryCallback callback;
    String stylesheet;

    MemoryParams(Editor editor, ContentBlock contentBlock, String stylesheet, long timestamp, MemoryCallback callback)
    {
      this.editor = editor;
      this.contentBlock = contentBlock;

      this.timestamp = timestamp;
      this.callback = callback;
      this.stylesheet = stylesheet;
    }
  }

  /**
   * Carries one thumbnail request; context is used only to read resources that size the thumbnail.
   */
  static class Params
  {
    Context context;
    String contentPackageName;
    HistoryCallback callback;

    Params(Context context, String contentPackageName, HistoryCallback callback)
    {
      this.context = context;
      this.contentPackageName = contentPackageName;
      this.callback = callback;
    }
  }

  @FunctionalInterface
  public interface HistoryCallback
  {
    void onThumbnailAvailable(String packageName, Bitmap bitmap);
  }

  @FunctionalInterface
  public interface MemoryCallback
  {
    /**
     * decodeOnly is true for requests from requestMemoryImage(long, MemoryCallback) and false for
     * those from the overload that may export the image first.
     */
    void onMemoryImageAvailable(Bitmap bitmap, boolean decodeOnly);
  }
}
