/*
 * Runs one history step on AEdit's graffiti view when invoked: the undo code calls the view's
 * redo() and the redo code calls its undo(). The int the view returns is written into the shared
 * result, so the caller reads it after the call.
 */
package app.website.addquick.backgroundblur.activity

import kotlin.jvm.internal.Ref

/**
 * Result keeps its prior value if code matches neither constant or the graffiti view call throws.
 */
internal class AEditUndoRedoTask(private val code: Int, private val edit: AEdit, private val result: Ref.IntRef) {
    operator fun invoke() {
        try {
            when (code) {
                AEdit.getUndoCode(edit) -> {
                    result.element = AEdit.getGraffitiView(edit)!!.redo()
                }
                AEdit.getRedoCode(edit) -> {
                    result.element = AEdit.getGraffitiView(edit)!!.undo()
                }
            }
        } catch (_: Exception) { }
    }
}
