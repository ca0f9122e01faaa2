/*
 * Checks AEdit's adjust panel, one- and two-finger gestures on the graffiti view, the invert
 * button and the stroke history. Pixel checks compare shots of the graffiti view with earlier
 * shots or with the original picture. A difference of 0 means the images are identical, and alike
 * is used where near-equal pixels are enough. In this screen, button_redo hides the latest stroke
 * and button_undo brings a hidden one back, the same crossing that AEditUndoRedoTask performs.
 */
package app.website.addquick.backgroundblur

import android.app.Activity
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import app.website.addquick.backgroundblur.TestSupport.alike
import app.website.addquick.backgroundblur.TestSupport.answer
import app.website.addquick.backgroundblur.TestSupport.click
import app.website.addquick.backgroundblur.TestSupport.difference
import app.website.addquick.backgroundblur.TestSupport.drag
import app.website.addquick.backgroundblur.TestSupport.graffiti
import app.website.addquick.backgroundblur.TestSupport.openEdit
import app.website.addquick.backgroundblur.TestSupport.original
import app.website.addquick.backgroundblur.TestSupport.shot
import app.website.addquick.backgroundblur.TestSupport.touch
import app.website.addquick.backgroundblur.TestSupport.touch2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Adjusting, moving and comparing the picture, and the history of strokes. */
@RunWith(RobolectricTestRunner::class)
class EditHistoryTest {
    /**
     * Lists the selected state of button_redo and then button_undo. A selected button is one that
     * has something to act on.
     */
    private fun selected(edit: Activity) =
        listOf(edit.findViewById<View>(R.id.button_redo).isSelected, edit.findViewById<View>(R.id.button_undo).isSelected)

    /**
     * A horizontal drag from x 40 to 280 at height y; what it does depends on the current tool.
     */
    private fun stroke(edit: Activity, y: Float) = drag(graffiti(edit), 40f, y, 280f, y)

    @Test
    fun adjustSlidersResetsAndCompare() {
        val edit = openEdit().get()
        val view = graffiti(edit)
        val compare = edit.findViewById<View>(R.id.compare_adjust)
        click(edit, R.id.tool_adjust)
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.panel_adjust).visibility)
        val before = shot(view)
        val sliders = mapOf(
            R.id.bright_seek to R.id.reset_bright,
            R.id.contrast_seek to R.id.reset_contrast,
            R.id.saturation_seek to R.id.reset_saturation,
            R.id.effect_alpha_seek to R.id.reset_alpha
        )
        for ((seek, reset) in sliders) {
            // Setting progress from code still reaches the seek bar's listener, so the picture
            // changes.
            edit.findViewById<SeekBar>(seek).progress = 10
            assertTrue(difference(shot(view), before) > 0)
            // Any reset recomputes the compare button from every slider.
            click(edit, if (seek == R.id.bright_seek) R.id.reset_contrast else R.id.reset_bright)
            // The reset clicked above belongs to a slider already at its default, so the changed
            // slider keeps compare visible.
            assertEquals(View.VISIBLE, compare.visibility)
            // Holding compare shows the picture without adjustments and hides the controls until
            // the finger lifts.
            touch(compare, MotionEvent.ACTION_DOWN, 1f, 1f)
            assertEquals(0, difference(shot(view), before))
            assertEquals(View.INVISIBLE, edit.findViewById<View>(R.id.adjust_controls).visibility)
            touch(compare, MotionEvent.ACTION_UP, 1f, 1f)
            // The slider's own reset restores the starting picture and, with every slider back at
            // its default, hides compare.
            click(edit, reset)
            assertEquals(0, difference(shot(view), before))
            assertEquals(View.INVISIBLE, compare.visibility)
        }
        // Saturation 0 turns the red half grey.
        edit.findViewById<SeekBar>(R.id.saturation_seek).progress = 0
        val grey = shot(view).getPixel(20, 20)
        // Shifting by 16 gives red and by 8 gives green. A grey pixel has these two channels
        // equal.
        assertEquals(grey shr 16 and 255, grey shr 8 and 255)
    }

    @Test
    fun oneFingerPansWithAdjustAndPinchZooms() {
        val edit = openEdit().get()
        val view = graffiti(edit)
        val before = shot(view)
        // With the adjust tool chosen, a one-finger drag moves the picture instead of painting.
        click(edit, R.id.tool_adjust)
        drag(view, 100f, 100f, 150f, 100f)
        val moved = shot(view)
        // Every seventh column from 60 must reappear 50 pixels to the right, the length of the
        // drag.
        for (x in 60 until 160 step 7) assertTrue(alike(before.getPixel(x, 100), moved.getPixel(x + 50, 100)))
        drag(view, 150f, 100f, 100f, 100f)
        // Dragging back by the same 50 pixels restores the exact image.
        assertEquals(0, difference(shot(view), before))

        // A pointer-down that carries index 1 in its index bits means a second finger has joined
        // the first.
        val second = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        val lift = MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        // The fingers start 40 pixels apart and spread to 120, which zooms in.
        touch2(view, second, 140f, 120f, 180f, 120f)
        touch2(view, MotionEvent.ACTION_MOVE, 100f, 120f, 220f, 120f)
        touch2(view, lift, 100f, 120f, 220f, 120f)
        assertTrue(difference(shot(view), before) > 0)
        // A pinch that ends below the fitted size snaps back to it.
        touch2(view, second, 100f, 120f, 220f, 120f)
        // The fingers close from 120 pixels apart to 20.
        touch2(view, MotionEvent.ACTION_MOVE, 150f, 120f, 170f, 120f)
        touch2(view, lift, 150f, 120f, 170f, 120f)
        assertEquals(0, difference(shot(view), before))
    }

    @Test
    fun invertCutsTheWholeEffectAndCompareShowsTheOriginal() {
        val edit = openEdit().get()
        val view = graffiti(edit)
        val before = shot(view)
        val original = original(edit)
        // The picture opens with the effect already applied, so it differs from the original.
        assertTrue(difference(original, before) > 0)
        assertEquals(0, difference(shot(view), before))
        // The cut leaves the effect at 1/255, the eraser's alpha being 254.
        val flipTwice = {
            click(edit, R.id.button_invert)
            assertTrue(alike(shot(view), original))
            click(edit, R.id.button_invert)
            assertEquals(0, difference(shot(view), before))
        }
        flipTwice()
        // A stroke hidden by button_redo stays hidden when the mask is flipped.
        click(edit, R.id.tool_erase)
        stroke(edit, 120f)
        // The fresh stroke is hidden before the mask is flipped.
        click(edit, R.id.button_redo)
        flipTwice()
    }

    @Test
    fun undoAndRedoHideAndShowStrokesWithButtonStates() {
        val edit = openEdit().get()
        val view = graffiti(edit)
        val before = shot(view)
        click(edit, R.id.tool_erase)
        // Two strokes at different heights give separate history states to compare.
        stroke(edit, 60f)
        val one = shot(view)
        stroke(edit, 180f)
        val two = shot(view)
        // After a stroke only button_redo, which hides the last one, is enabled.
        assertEquals(listOf(true, false), selected(edit))
        click(edit, R.id.button_redo)
        // Hiding the second stroke restores exactly the image after the first.
        assertEquals(0, difference(shot(view), one))
        assertEquals(listOf(true, true), selected(edit))
        click(edit, R.id.button_redo)
        assertEquals(0, difference(shot(view), before))
        assertEquals(listOf(false, true), selected(edit))
        // Bringing strokes back walks through the same states in reverse.
        click(edit, R.id.button_undo)
        assertEquals(0, difference(shot(view), one))
        assertEquals(listOf(true, true), selected(edit))
        click(edit, R.id.button_undo)
        assertEquals(0, difference(shot(view), two))
        assertEquals(listOf(true, false), selected(edit))

        // A new stroke drops the hidden one for good.
        click(edit, R.id.button_redo)
        stroke(edit, 120f)
        // Two strokes are kept, and nothing is left to bring back.
        assertEquals(2, view.getListSize())
        assertEquals(0, view.getBackSize())
        // With nothing hidden, button_undo leaves the button states unchanged.
        click(edit, R.id.button_undo)
        assertEquals(listOf(true, false), selected(edit))
    }

    @Test
    fun clearAsksFirst() {
        val edit = openEdit().get()
        val view = graffiti(edit)
        val before = shot(view)
        click(edit, R.id.tool_erase)
        stroke(edit, 120f)
        val painted = shot(view)
        click(edit, R.id.button_clear)
        // Declining keeps the painted stroke.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(0, difference(shot(view), painted))
        click(edit, R.id.button_clear)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, difference(shot(view), before))
        // Clearing also empties the history, so neither button has anything left to act on.
        assertEquals(listOf(false, false), selected(edit))
        assertFalse(view.getListSize() > 0)
    }
}
