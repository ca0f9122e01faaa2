/*
 * Robolectric tests of the edit screen that open it through TestSupport.openEdit, which stores a
 * 400x300 checkerboard picture and a 320x240 screen size and then waits for the picture to load.
 * Each test drives the screen with clicks, drags or seek bar values. It then draws the
 * GraffitiView with TestSupport.shot and compares bitmaps with TestSupport.difference: a change
 * shows as a positive sum over a region, and an untouched region as zero. TestSupport.click waits
 * for the progress layout to hide, so each step sees the finished result of the one before it.
 */
package app.website.addquick.backgroundblur

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import app.website.addquick.backgroundblur.TestSupport.canvas
import app.website.addquick.backgroundblur.TestSupport.click
import app.website.addquick.backgroundblur.TestSupport.difference
import app.website.addquick.backgroundblur.TestSupport.drag
import app.website.addquick.backgroundblur.TestSupport.graffiti
import app.website.addquick.backgroundblur.TestSupport.openEdit
import app.website.addquick.backgroundblur.TestSupport.original
import app.website.addquick.backgroundblur.TestSupport.shot
import app.website.addquick.backgroundblur.TestSupport.touch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditScreenTest {
    /**
     * Reads the selected flag, which marks the active effect tab.
     */
    private fun isSelected(edit: Activity, id: Int) = edit.findViewById<View>(id).isSelected

    @Test
    fun storedPictureLoadsFittedToTheScreen() {
        val edit = openEdit().get()
        val view = graffiti(edit)
        // A 400x300 picture fitted to 320 px of width keeps its 4:3 ratio, so its height is 300 *
        // 320 / 400 = 240, exactly the stored screen height.
        assertEquals(320, canvas(edit).layoutParams.width)
        assertEquals(240, canvas(edit).layoutParams.height)
        assertEquals(320, view.measuredWidth)
    }

    @Test
    fun effectTabChangesTheEffectLayer() {
        val edit = openEdit().get()
        val before = shot(graffiti(edit))
        click(edit, R.id.effect_9)
        // Any changed colour channel anywhere in the view makes the sum positive.
        assertTrue(difference(before, shot(graffiti(edit))) > 0)
        assertTrue(isSelected(edit, R.id.effect_9))
        assertFalse(isSelected(edit, R.id.effect_2))
    }

    @Test
    fun eraseCutsTheEffectAwayAndRestoreBringsItBack() {
        val edit = openEdit().get()
        val view = graffiti(edit)
        val original = original(edit)
        val before = shot(view)
        click(edit, R.id.tool_erase)
        drag(view, 40f, 120f, 280f, 120f)
        val erased = shot(view)
        // Along the stroke the picture comes nearer the original; far from it nothing changes.
        assertTrue(difference(erased, original, 60, 110, 260, 130) < difference(before, original, 60, 110, 260, 130))
        // Rows 0 to 40 lie well away from the stroke at y 120, so they must match the picture
        // before erasing exactly.
        assertEquals(0, difference(erased, before, 0, 0, 320, 40))

        click(edit, R.id.tool_restore)
        drag(view, 40f, 120f, 280f, 120f)
        // Restoring along the same stroke moves the band back toward the picture as it was before
        // erasing.
        assertTrue(difference(shot(view), before, 60, 110, 260, 130) < difference(erased, before, 60, 110, 260, 130))
    }

    @Test
    fun effectCentreFollowsATouchOnTheTabsWithOptions() {
        val edit = openEdit().get()
        val view = graffiti(edit)
        val options = edit.findViewById<View>(R.id.effect_option_panel)
        // The test expects tabs 4 and 5 to show the option panel and tab 3 to hide it.
        click(edit, R.id.effect_4)
        assertEquals(View.VISIBLE, options.visibility)
        val original = original(edit)
        val before = shot(view)
        touch(view, MotionEvent.ACTION_DOWN, 60f, 60f)
        touch(view, MotionEvent.ACTION_UP, 60f, 60f)
        // The sharp centre moves from the middle of the picture to the touch.
        val after = shot(view)
        assertTrue(difference(after, original, 45, 45, 75, 75) < difference(before, original, 45, 45, 75, 75))
        // The region 145..175 by 105..135 surrounds (160, 120), the middle of the 320x240 view.
        assertTrue(difference(after, original, 145, 105, 175, 135) > difference(before, original, 145, 105, 175, 135))
        click(edit, R.id.effect_5)
        assertEquals(View.VISIBLE, options.visibility)
        click(edit, R.id.effect_3)
        assertEquals(View.GONE, options.visibility)
    }

    @Test
    fun hardPenSlidersAndOptionStrip() {
        val edit = openEdit().get()
        val view = graffiti(edit)
        click(edit, R.id.tool_erase)
        // Hardness 100 is the slider's top value, and even at that value a drag must still change
        // the band along the stroke.
        edit.findViewById<SeekBar>(R.id.pen_hardness_seek).progress = 100
        val before = shot(view)
        drag(view, 40f, 120f, 280f, 120f)
        assertTrue(difference(shot(view), before, 60, 110, 260, 130) > 0)

        val size = edit.findViewById<SeekBar>(R.id.pen_size_seek)
        val sizeValue = edit.findViewById<TextView>(R.id.pen_size_value)
        size.progress = 0
        assertEquals("1", sizeValue.text.toString())
        // Tapping the shown value resets the slider to 50, and the label follows.
        click(edit, R.id.pen_size_value)
        assertEquals(50, size.progress)
        assertEquals("50", sizeValue.text.toString())

        val strip = edit.findViewById<View>(R.id.brush_option_panel)
        val opener = edit.findViewById<View>(R.id.brush_option_erase)
        click(edit, R.id.brush_option_close)
        assertEquals(View.GONE, strip.visibility)
        assertEquals(View.VISIBLE, opener.visibility)
        // The opener turns INVISIBLE rather than GONE, so it keeps its space while the strip is
        // open.
        click(edit, R.id.brush_option_erase)
        assertEquals(View.VISIBLE, strip.visibility)
        assertEquals(View.INVISIBLE, opener.visibility)
        // The erase tool is already active here, so clicking it again closes the strip.
        click(edit, R.id.tool_erase)
        assertEquals(View.GONE, strip.visibility)
    }

    @Test
    fun offsetDrawsAwayFromTheFingerAndSnapsNearTheCentre() {
        val edit = openEdit().get()
        val view = graffiti(edit)
        click(edit, R.id.tool_offset)
        edit.findViewById<SeekBar>(R.id.pen_size_seek).progress = 20
        val offset = edit.findViewById<SeekBar>(R.id.offset_seek)
        // At 53, only three above the reset value 50, the band under the finger at y 180 must
        // still change.
        offset.progress = 53
        var before = shot(view)
        drag(view, 40f, 180f, 280f, 180f)
        assertTrue(difference(shot(view), before, 60, 175, 260, 185) > 0)

        offset.progress = 100
        before = shot(view)
        // At 100 the stroke lands in rows 40 to 50, away from the finger's line at y 100, whose
        // band stays unchanged.
        drag(view, 40f, 100f, 280f, 100f)
        val after = shot(view)
        // The finger's ring is drawn at its last point, beyond x 240.
        assertTrue(difference(after, before, 60, 40, 240, 50) > 0)
        assertEquals(0, difference(after, before, 60, 95, 240, 105))
        click(edit, R.id.reset_offset)
        // The reset button puts the offset back at 50.
        assertEquals(50, offset.progress)
    }
}
