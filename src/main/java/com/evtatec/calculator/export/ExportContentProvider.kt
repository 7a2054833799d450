/*
 * Serves exported images of stored items to other apps through content URIs whose path is item id,
 * MimeType enum name and timestamp, as built by getUri. Every read entry point (openFile, the
 * openAssetFile variants, openTypedAssetFile and query) goes through openOrGenerateFile. For image
 * types only, that method returns an existing file in the exports folder or renders a new one from
 * the stored PNG. Rendering puts the picture on a white background and compresses it at quality
 * 100. Inserts, updates and deletes throw.
 */
package com.evtatec.calculator.export

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Log
import com.evtatec.calculator.R
import com.evtatec.iink.MimeType
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * [ExportContentProvider] will allow other apps to read (only read) a file by generating an
 * [Uri] using [getUri]
 */
class ExportContentProvider : ContentProvider() {

    /**
     * Returning true marks the provider as loaded; nothing is prepared here, since each request
     * finds or builds its file when it is asked for.
     */
    override fun onCreate(): Boolean {
        return true
    }

    @Throws(UnsupportedOperationException::class)
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException("No external inserts")
    }

    @Throws(UnsupportedOperationException::class)
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException("No external updates")
    }

    @Throws(UnsupportedOperationException::class)
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException("No external deletes")
    }

    override fun getType(uri: Uri): String? {
        // The segment holds the enum name written by getUri, not typeName. valueOf throws
        // IllegalArgumentException for an unknown name, and a URI with too few segments throws
        // IndexOutOfBoundsException.
        val enumName = checkNotNull(uri.pathSegments[INDEX_MIME_TYPE])
        return MimeType.valueOf(enumName).typeName
    }

    /**
     * Returns null for non-image MIME types and items without an image, so clients get no
     * descriptor for them.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val file = openOrGenerateFile(uri) ?: return null
        // The caller's mode string is parsed into open flags here, but openAssetFile always passes
        // "r".
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
        // The requested mode is ignored and the file is always opened read-only, from offset 0,
        // with unknown length; no file gives no descriptor.
        return openFile(uri, "r")?.let { AssetFileDescriptor(it, 0, AssetFileDescriptor.UNKNOWN_LENGTH) }
    }

    /**
     * The cancellation signal is ignored; the image is generated synchronously before this
     * returns.
     */
    override fun openAssetFile(uri: Uri, mode: String, signal: CancellationSignal?): AssetFileDescriptor? {
        return openAssetFile(uri, mode)
    }

    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? {
        // A non-null stream-type list for the filter opens the file read-only; otherwise the base
        // class decides how to answer the typed request.
        return if (getStreamTypes(uri, mimeTypeFilter) != null) {
            openAssetFile(uri, "r")
        } else super.openTypedAssetFile(uri, mimeTypeFilter, opts)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val file = openOrGenerateFile(uri) ?: return null
        // Without a projection, both openable columns are returned, which is what clients read for
        // a file's name and size.
        val realProjection = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        // The fold fills two parallel arrays in request order and skips unknown columns, so
        // recognised ones are packed to the front. For example, [SIZE, "x", DISPLAY_NAME] gives p
        // = [SIZE, DISPLAY_NAME, null] and v = [length, name, null].
        val (projectionReal, values) = realProjection
                .fold(arrayOfNulls<String>(realProjection.size) to arrayOfNulls<Any>(realProjection.size)) { (p, v), property ->
                    when (property) {
                        OpenableColumns.DISPLAY_NAME -> {
                            // Both indices are looked up in v while the slot is still empty, so
                            // the column name and its value land at the same position.
                            p[v.indexOfFirst { it == null }] = OpenableColumns.DISPLAY_NAME
                            v[v.indexOfFirst { it == null }] = file.name
                        }
                        OpenableColumns.SIZE -> {
                            p[v.indexOfFirst { it == null }] = OpenableColumns.SIZE
                            v[v.indexOfFirst { it == null }] = file.length()
                        }
                    }
                    p to v
                }

        // One row, since each URI names a single file.
        return MatrixCursor(projectionReal, 1).apply { addRow(values) }
    }

    private fun openOrGenerateFile(uri: Uri): File? {
        // Segment order must match getUri. A non-numeric timestamp segment makes toLong throw
        // NumberFormatException.
        val itemId = checkNotNull(uri.pathSegments[INDEX_ITEMID])
        val mimeType = MimeType.valueOf(uri.pathSegments[INDEX_MIME_TYPE])
        val timestamp = checkNotNull(uri.pathSegments[INDEX_TIMESTAMP]).toLong()
        // Non-image types give null, which openFile and query hand back unchanged.
        return if (mimeType.isImage) {
            openOrGenerateImage(itemId, mimeType, timestamp)
        } else {
            null
        }
    }

    private fun openOrGenerateImage(itemId: String,
                                    mimeType: MimeType,
                                    timestamp: Long): File? {
        val context = requireNotNull(context)
        // Only the first entry of a comma-separated extension list is used, so ".x, .y" yields
        // ".x".
        val fileExtension = mimeType.fileExtensions.split(",").first().trim()
        val destinationFile = getOutputFile(context.filesDir, timestamp, fileExtension)
        // The file name depends only on the timestamp, to the second, and the extension. Any
        // request with the same second and extension gets this existing file without re-rendering.
        if (destinationFile.exists()) return destinationFile

        // Clipboard items are read from the memory directory; all other ids are read from the
        // history directory, as the PNG that ImageStorage writes whatever type is asked.
        val sourceFile = if (itemId == context.getString(R.string.uri_type_clipboard_name)) {
            File(File(context.filesDir, context.getString(R.string.memory_directory_name)), String.format("%s%s", itemId, MimeType.PNG.fileExtensions))
        } else {
            File(File(context.filesDir, context.getString(R.string.history_directory_name)), String.format("%s%s", itemId, MimeType.PNG.fileExtensions))
        }

        return if (sourceFile.exists()) {
            // Only PNG and JPEG get an encoder. The return inside else exits openOrGenerateImage
            // itself with null.
            val format = when (mimeType) {
                MimeType.PNG -> Bitmap.CompressFormat.PNG
                MimeType.JPEG -> Bitmap.CompressFormat.JPEG
                else -> {
                    Log.e(TAG, "Unsupported mimeType ${mimeType.name}")
                    return null
                }
            }

            val options = BitmapFactory.Options()
            // ARGB_8888 keeps the alpha channel, so the white fill below can show through
            // transparent pixels.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            val rawBitmap = BitmapFactory.decodeFile(sourceFile.absolutePath, options)
            // A mutable copy is made because Canvas draws only into a mutable bitmap.
            val newBitmap = rawBitmap.copy(Bitmap.Config.ARGB_8888, true)

            val canvas = Canvas(newBitmap)
            // DST_OVER paints white behind the existing pixels, turning transparent areas white
            // rather than black in formats without alpha such as JPEG.
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER)

            try {

                FileOutputStream(destinationFile).use { out ->
                    newBitmap.compress(format, 100, out)
                }
                destinationFile

            } catch (e: Exception) {
                Log.e(TAG, "Error during image export", e)
                null
            } finally {
                // Both bitmaps are recycled whether or not the write succeeded; the returned File
                // does not depend on them.
                rawBitmap.recycle()
                newBitmap.recycle()
            }
        } else {
            Log.e(TAG, "Requesting export for an item that doesn't have an image")
            null
        }
    }

    private fun getOutputFile(rootDir: File, timestamp: Long, extension: String): File {
        val exportFolder = File(rootDir, EXPORTS_FOLDER_NAME)
        // mkdirs does nothing when the folder already exists, so repeated calls are harmless.
        exportFolder.mkdirs()
        // The timestamp is epoch milliseconds formatted in the device time zone. Locale.US keeps
        // the digits ASCII, giving names like "<app name> yyyy-MM-dd @ HH:mm:ss.ext".
        val sdf = SimpleDateFormat("yyyy-MM-dd @ HH:mm:ss", Locale.US)
        val fileName = String.format("%s %s%s", requireNotNull(context).getString(R.string.app_name), sdf.format(timestamp), extension)
        return File(exportFolder, fileName)
    }

    companion object {

        private const val TAG = "ExportContentProvider"

        /**
         * Positions of the path segments; they must follow the append order in getUri.
         */
        private const val INDEX_ITEMID = 0
        private const val INDEX_MIME_TYPE = 1
        private const val INDEX_TIMESTAMP = 2
        private const val EXPORTS_FOLDER_NAME = "exports"

        @JvmStatic
        fun getUri(itemId: String, mimeType: MimeType, timestamp: Long): Uri {
            // appendEncodedPath inserts each value without encoding. A slash inside itemId would
            // add a segment and shift every index above.
            return Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority("com.evtatec.calculator.lenovo.export")
                    .appendEncodedPath(itemId)
                    .appendEncodedPath(mimeType.name)
                    .appendEncodedPath(timestamp.toString())
                    .build()
        }
    }
}
