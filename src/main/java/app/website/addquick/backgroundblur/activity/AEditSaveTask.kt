/*
 * Saves the editor's current bitmap once and writes the outcome into the shared BooleanRef, so a
 * caller holding that reference reads success after invoke returns. A flag and the SDK level pick
 * which AEdit save routine runs.
 */
package app.website.addquick.backgroundblur.activity

import android.graphics.Bitmap
import android.os.Build
import java.io.IOException
import kotlin.jvm.internal.Ref

internal class AEditSaveTask(private val result: Ref.BooleanRef, private val edit: AEdit) {
    operator fun invoke() {
        // The gallery route runs only when the flag is on and SDK_INT is at least
        // getScopedStorageSdk. An IOException there is swallowed and leaves result false.
        if((AEdit.isFallbackEnabled(edit)) && (Build.VERSION.SDK_INT >= AEdit.getScopedStorageSdk(edit))) {
            var saved = false
            try {
                val ctx = edit.applicationContext
                val bmp: Bitmap = AEdit.getCurrentBitmap(edit)!!
                val format = AEdit.getSaveFormat(edit)
                val mime = AEdit.getMimeType(edit)
                val nameForMs = AEdit.buildFileNameStatic(edit, AEdit.getFileExtension(edit))
                saved = AEdit.saveImageToGallery(edit, ctx, bmp, format, mime, nameForMs)
            } catch (_: IOException) { }
            result.element = saved
        } else {
            result.element = AEdit.saveToFile(
                edit,
                AEdit.getCurrentBitmap(edit)!!,
                AEdit.getSaveFormat(edit),
                AEdit.buildFileNameStatic(edit, AEdit.getFileExtension(edit))
            )
        }
    }
}
