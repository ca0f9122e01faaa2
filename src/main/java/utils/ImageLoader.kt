/*
 * Decodes pictures from content or file URIs at a reduced size. A first pass reads only the
 * bounds, and a second decodes with a power-of-two sample size. The cropped-picture loader reuses
 * this on a fixed file in the cache folder.
 */
package utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

object ImageLoader {
    // The name a crop step gives the cropped picture in the app's cache folder.
    private const val CROPPED_FILE_NAME = "cropped.png"

    /**
     * Decodes the picture at [uri], subsampled by powers of two until its longer side is at most
     * [maxSize]. Null when it can't be read.
     */
    @JvmStatic
    fun loadBitmap(context: Context, uri: Uri?, maxSize: Float): Bitmap? {
        if (uri == null) return null
        return try {
            val resolver = context.contentResolver
            val bounds = BitmapFactory.Options()
            bounds.inJustDecodeBounds = true
            // A bounds-only decode returns no bitmap and only fills outWidth and outHeight. A
            // stream that can't be decoded leaves them non-positive, which the next check turns
            // into null.
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            val longer = maxOf(bounds.outWidth, bounds.outHeight)
            if (longer <= 0) return null
            val options = BitmapFactory.Options()
            options.inSampleSize = 1
            // For example, with a longer side of 3000 and maxSize 1000, the sample size goes 1, 2,
            // 4: 3000 exceeds 2000 but not 4000, which gives a 750-pixel side.
            while (longer > maxSize * options.inSampleSize) options.inSampleSize *= 2
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (_: Exception) {
            null
        }
    }

    @JvmStatic
    fun loadCroppedBitmap(context: Context, maxSize: Float): Bitmap? =
        loadBitmap(context, Uri.fromFile(File(context.cacheDir, CROPPED_FILE_NAME)), maxSize)
}
