/*
 * Runs the image editing screen: a picture is loaded into a GraffitiView inside the canvas layout,
 * and toolbar taps, slider moves and compare touches become calls on that view. Slow work
 * (building the view, applying an effect, undo or redo, writing the image) runs in coroutines on
 * the main-thread scope and moves only the slow step to the IO dispatcher. The isBusy,
 * isUndoRunning and isSaving flags block overlapping runs. Done renders a preview bitmap and
 * enters preview mode, where save writes it out and opens ASave. Picker and save results return
 * through onActivityResult, and banner and interstitial ads are requested in onCreate.
 */
package app.website.addquick.backgroundblur.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.website.addquick.backgroundblur.GraffitiView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import common.AdMobSettings
import common.AppUtils
import app.website.addquick.backgroundblur.R
import databinding.EditBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import prefs.PrefsHelper
import util.DpUtil
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

/**
 * Holds all editor state in one activity. The view ids of the current tool, panel and effect tab
 * are kept in fields, so each click can clear the previous highlight before applying the new one.
 * It is also the View.OnClickListener that initViews registers on each clickable control, so all
 * those taps arrive in onClick.
 */
@Suppress("DEPRECATION", "MemberVisibilityCanBePrivate")
class AEdit : Activity(), View.OnClickListener {

    //region ===== Properties =====
    // Current tool selection (icon / label) and bottom panel
    private var selectedToolIcon = 0
    /**
     * Text view id paired with selectedToolIcon. Both start at 0, and onCreate sets them to the
     * effect tool before the first selectIcon call, because selectIcon looks up the previous ids.
     */
    private var selectedToolLabel = 0
    /**
     * Id of the bottom panel now shown. Tool handlers compare against it to skip the hide-and-show
     * animation when the right panel is already open.
     */
    private var currentPanel = 0

    /**
     * Exposed as a plain Java field. onCreate reads it from the crop screen's intent extra and
     * launchImagePicker clears it.
     */
    @JvmField
    var fromCrop = false

    // Current effect tab
    private var selectedEffect = 0
    /**
     * Label paired with selectedEffect, and set together with it in selectEffect. onCreate starts
     * both on effect_2 so the first selectEffect finds a real previous view.
     */
    private var selectedEffectLabel = 0

    // UI
    private lateinit var binding: EditBinding
    /**
     * Null until an image has loaded, and set back to null when loading fails or the activity is
     * destroyed. Many handlers return early or use a safe call when it is null.
     */
    private var graffitiView: GraffitiView? = null
    private var canvasLayout: RelativeLayout? = null
    /**
     * Bitmap rendered by showPreview and written by saveImage. It is recycled when a new preview
     * is built, when returning to edit and in onDestroy.
     */
    private var previewBitmap: Bitmap? = null
    private var previewImage: ImageView? = null

    // State flags
    private var isSaving = false
    /**
     * True while runUndoRedo is working, so requestUndoRedo ignores further taps.
     */
    private var isUndoRunning = false
    /**
     * Set during loading, effect application and saving. While it is true, onLoadFailed only
     * records the failure instead of leaving the screen.
     */
    private var isBusy = false
    /**
     * Cleared in onStop and set in onResume. A save that ends while it is false does not start the
     * next screen.
     */
    private var isForeground = true
    /**
     * Tracks whether the adjust panel is shown, so a second tap on the adjust tool can flip it.
     */
    private var isAdjustPanelVisible = true
    /**
     * Whether the brush option strip is showing. The erase, restore and close handlers change it
     * together with the strip's visibility and the matching toggle view.
     */
    private var isBrushOptionVisible = true
    /**
     * Cleared by onLoadFailed and read by loadGraffitiView right after the view has been built.
     */
    private var loadSucceeded = true

    // Ads
    private lateinit var adView: AdView
    /**
     * Refreshed from AppUtils.canShowBanner when loading and from recordBannerOpen on each open.
     * Once it is false, closing the banner removes it.
     */
    private var isBannerAllowed = true
    /**
     * Counts banner opens in this activity instance. Reaching the ad_open_limit integer resource
     * turns banners off.
     */
    private var adOpenCount = 0
    /**
     * Stops onCreate from starting a second interstitial load while one is pending. Both load
     * callbacks clear it.
     */
    private var isInterstitialLoading = false
    private var interstitialAd: InterstitialAd? = null
    /**
     * Set as soon as a load is started, whatever its outcome. onSaved also requires a loaded ad
     * before showing one.
     */
    private var interstitialRequested = false

    // Screen modes
    private val modeEdit = 12
    /**
     * Screen modes and dialog ids are plain markers compared with ==. They only need to differ
     * from each other within their group.
     */
    private val modePreview = 13
    /**
     * Starts in edit mode. showPreview, returnToEdit and onSaved switch it, and onClick and
     * onKeyDown branch on it.
     */
    private var mode = modeEdit

    // Dialog requests
    private val dialogToTop = 22
    private val dialogClear = 23
    private val dialogBackToEdit = 24

    // Request codes
    private val requestImage = 111
    /**
     * requestImage and requestPick are handled alike in onActivityResult, while requestSave comes
     * back from ASave.
     */
    private val requestPick = 112
    private val requestSave = 222

    // Image / save state
    private var imageUri: Uri? = null
    /**
     * Set by both save paths: a file path before SDK 29, and the MediaStore content URI string
     * from SDK 29 on.
     */
    private var savedPath: String? = null
    private var savedUri: String? = null
    /**
     * Version 29 is Android 10 (Q), where saving switches from direct files to MediaStore.
     */
    private val scopedStorageSdk = 29
    private val canSave = true
    /**
     * Format, MIME type and extension describe the same output and must be changed together. Here
     * they are JPEG, image/jpeg and .jpg.
     */
    private var compressFormat = FORMAT_JPEG
    private var mimeType = "image/jpeg"
    private var extension = ".jpg"

    // History
    private var redoChoice = 0
    /**
     * History direction codes passed to requestUndoRedo and runUndoRedo, which branch on equality
     * with these two values.
     */
    private val undoChoice = 1

    // Coroutines
    private val scope = CoroutineScope(Dispatchers.Main)
    //endregion

    //region ===== Activity result / navigation =====
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // For picker results, the canvas is rebuilt from the chosen URI, falling back to the
        // pictureUri preference when the intent carries no data. A cancelled pick with no image
        // loaded goes to the top screen, while a cancel with an image keeps editing. Any other
        // picker result is ignored. From ASave, RESULT_OK leads to the top screen and anything
        // else returns to editing.
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == requestImage || requestCode == requestPick) {
            if (resultCode == RESULT_OK && intent != null) {
                val uri = if (intent.data != null) intent.data
                else Uri.parse(getPreferences(MODE_PRIVATE).getString("pictureUri", ""))
                if (uri == null) { showExitDialog(); return }

                addGraffitiView(uri)
                // A fresh image starts with the erase brush. Touch mode is set to brush, undo and
                // redo are greyed out, restore is swapped for erase, and the brush panel is
                // brought up if another panel was open.
                graffitiView?.let { it.setTouchMode(it.touchModeBrush) }

                setToolSelected(R.id.button_undo, false)
                setToolSelected(R.id.button_redo, false)
                if (selectedToolIcon == R.id.tool_restore) selectIcon(R.id.tool_erase, R.id.tool_erase_text)
                val panel = currentPanel
                if (panel != R.id.panel_brush) {
                    animatePanel(panel, View.GONE)
                    currentPanel = R.id.panel_brush
                    animatePanel(currentPanel, View.VISIBLE)
                    selectIcon(R.id.tool_erase, R.id.tool_erase_text)
                }
                return
            }
            if (resultCode != RESULT_CANCELED || graffitiView != null) return
        } else {
            if (requestCode != requestSave) return
            if (resultCode != RESULT_OK) { returnToEdit(); return }
        }
        // Reached only by a cancelled pick with no image loaded, or by RESULT_OK from ASave.
        openTopActivity()
    }

    /**
     * Opens ATop with the CALL_TOP extra and finishes this activity, so back does not return to
     * the editor.
     */
    private fun openTopActivity() {
        val intent = Intent(applicationContext, ATop::class.java)
        intent.putExtra("CALL_TOP", true)
        startActivity(intent)
        finish()
    }

    /**
     * Gives the activity as a Context inside coroutine blocks, where this refers to the coroutine
     * scope.
     */
    private fun context(): Context = this
    //endregion

    //region ===== Tool selection =====
    private fun selectIcon(iconId: Int, labelId: Int) {
        // Greys the previous tool's icon and label only when the selection changes, then tints the
        // new pair as selected. The previous ids must name real views, which is why onCreate
        // assigns them before the first call.
        if (selectedToolIcon != iconId) {
            findViewById<ImageView>(selectedToolIcon).setColorFilter(ContextCompat.getColor(this, R.color.icon_normal))
            findViewById<TextView>(selectedToolLabel).setTextColor(ContextCompat.getColor(this, R.color.icon_normal))
        }
        selectedToolIcon = iconId
        selectedToolLabel = labelId
        findViewById<ImageView>(iconId).setColorFilter(ContextCompat.getColor(this, R.color.icon_selected))
        findViewById<TextView>(selectedToolLabel).setTextColor(ContextCompat.getColor(this, R.color.icon_selected))
    }

    private fun selectEffect(effectTabId: Int, effectLabelId: Int) {
        // Same pattern as selectIcon, for effect tabs. It uses the view's selected state for the
        // tab and a colour for its label.
        if (selectedEffect != effectTabId) {
            findViewById<View>(selectedEffect).isSelected = false
            findViewById<TextView>(selectedEffectLabel).setTextColor(ContextCompat.getColor(this, R.color.effect_normal))
        }
        selectedEffect = effectTabId
        selectedEffectLabel = effectLabelId
        findViewById<View>(effectTabId).isSelected = true
        findViewById<TextView>(selectedEffectLabel).setTextColor(ContextCompat.getColor(this, R.color.effect_selected))
    }
    //endregion

    //region ===== Clicks =====
    fun setAdjustPanelVisible(visible: Boolean) {
        // Shows or hides the adjust panel and records the state that the adjust tool's second tap
        // reads.
        findViewById<View>(R.id.panel_adjust).visibility = if (visible) View.VISIBLE else View.GONE
        isAdjustPanelVisible = visible
    }

    private fun setHidden(hidden: Boolean, viewId: Int) {
        // Hiding uses INVISIBLE, so the toggle keeps its place in the layout and nearby views do
        // not shift.
        findViewById<View>(viewId).visibility = if (!hidden) View.VISIBLE else View.INVISIBLE
    }

    override fun onClick(v: View) {
        val id = v.id
        // In preview mode only save and back act. Every other tap is dropped, so the editor cannot
        // change underneath the preview.
        if (mode == modePreview) {
            // Preview screen: save or go back to editing
            when (id) {
                R.id.button_save -> saveOrReset(true)
                R.id.button_back -> saveOrReset(false)
            }
            return
        }

        when (id) {
            R.id.tool_effect -> {
                // Effect tool: switches the view to effect touch mode with both draw flags off,
                // swaps in the effect panel, hides the brush settings and shows the effect options
                // if the current tab has them. If the effect panel is already open, it stops after
                // setting the touch mode and flags.
                val gv = graffitiView ?: return
                gv.setTouchMode(gv.touchModeEffect)
                gv.setDrawFlags(false, false)
                val panel = currentPanel
                if (panel == R.id.panel_effect) return
                animatePanel(panel, View.GONE)
                currentPanel = R.id.panel_effect
                animatePanel(currentPanel, View.VISIBLE)
                selectIcon(R.id.tool_effect, R.id.tool_effect_text)
                findViewById<View>(R.id.brush_settings).visibility = View.GONE
                setOptionsVisible(true)
            }

            R.id.tool_erase -> {
                val gv = graffitiView ?: return
                // First tap on erase from another tool sets brush touch mode with normal recover
                // mode. Coming from restore, only the icon changes, since the brush panel is
                // already open. From any other panel, the brush panel is brought in and the option
                // strip is shown with close visible and the erase toggle hidden.
                if (selectedToolIcon != id) {
                    gv.setTouchMode(gv.touchModeBrush)
                    gv.setRecoverMode(gv.modeNormal)
                    gv.setDrawFlags(true, true)
                    if (selectedToolIcon == R.id.tool_restore) selectIcon(R.id.tool_erase, R.id.tool_erase_text)
                    val panel = currentPanel
                    if (panel != R.id.panel_brush) {
                        animatePanel(panel, View.GONE)
                        currentPanel = R.id.panel_brush
                        animatePanel(currentPanel, View.VISIBLE)
                        selectIcon(R.id.tool_erase, R.id.tool_erase_text)
                        findViewById<View>(R.id.brush_settings).visibility = View.VISIBLE
                        setOptionsVisible(false)
                        // If the strip is already flagged visible it is left as it is. Otherwise
                        // it is shown at once, without the slide animation.
                        if (isBrushOptionVisible) return
                        findViewById<View>(R.id.brush_option_panel).visibility = View.VISIBLE
                        findViewById<View>(R.id.brush_option_close).visibility = View.VISIBLE
                        findViewById<View>(R.id.brush_option_erase).visibility = View.INVISIBLE
                        isBrushOptionVisible = true
                        return
                    }
                    // Coming from restore with the strip closed, the strip slides in and both
                    // toggles are hidden.
                    if (isBrushOptionVisible) return
                    animatePanel(R.id.brush_option_panel, View.VISIBLE)
                    isBrushOptionVisible = true
                    setHidden(true, R.id.brush_option_erase)
                    findViewById<View>(R.id.brush_option_restore).visibility = View.INVISIBLE
                    return
                }
                // Tapped again: toggle the option strip
                if (isBrushOptionVisible) {
                    animatePanel(R.id.brush_option_panel, View.GONE)
                    isBrushOptionVisible = false
                    setHidden(false, R.id.brush_option_erase)
                    return
                }
                animatePanel(R.id.brush_option_panel, View.VISIBLE)
                isBrushOptionVisible = true
                setHidden(true, R.id.brush_option_erase)
            }

            R.id.tool_restore -> {
                val gv = graffitiView ?: return
                // Mirror of the erase branch using modeAlternate. When the strip opens, the
                // restore toggle is hidden, and the erase toggle is hidden too.
                if (selectedToolIcon != id) {
                    gv.setTouchMode(gv.touchModeBrush)
                    gv.setRecoverMode(gv.modeAlternate)
                    gv.setDrawFlags(true, true)
                    if (selectedToolIcon == R.id.tool_erase) selectIcon(R.id.tool_restore, R.id.tool_restore_text)
                    val panel = currentPanel
                    if (panel != R.id.panel_brush) {
                        animatePanel(panel, View.GONE)
                        currentPanel = R.id.panel_brush
                        animatePanel(currentPanel, View.VISIBLE)
                        selectIcon(R.id.tool_restore, R.id.tool_restore_text)
                        findViewById<View>(R.id.brush_settings).visibility = View.VISIBLE
                        setOptionsVisible(false)
                        if (isBrushOptionVisible) return
                        findViewById<View>(R.id.brush_option_panel).visibility = View.VISIBLE
                        findViewById<View>(R.id.brush_option_close).visibility = View.VISIBLE
                        findViewById<View>(R.id.brush_option_restore).visibility = View.INVISIBLE
                        isBrushOptionVisible = true
                        return
                    }
                    if (isBrushOptionVisible) return
                    animatePanel(R.id.brush_option_panel, View.VISIBLE)
                    isBrushOptionVisible = true
                    setHidden(true, R.id.brush_option_restore)
                    findViewById<View>(R.id.brush_option_erase).visibility = View.INVISIBLE
                    return
                }
                // Tapped again: toggle the option strip
                if (isBrushOptionVisible) {
                    animatePanel(R.id.brush_option_panel, View.GONE)
                    isBrushOptionVisible = false
                    setHidden(false, R.id.brush_option_restore)
                    return
                }
                animatePanel(R.id.brush_option_panel, View.VISIBLE)
                isBrushOptionVisible = true
                setHidden(true, R.id.brush_option_restore)
            }

            R.id.tool_adjust -> {
                val gv = graffitiView ?: return
                // A second tap on adjust only flips the adjust panel's visibility, leaving the
                // touch mode and the open panel alone.
                if (selectedToolIcon == id) {
                    setAdjustPanelVisible(!isAdjustPanelVisible)
                    return
                }
                gv.setTouchMode(gv.touchModeAdjust)
                gv.setDrawFlags(false, false)
                val panel = currentPanel
                if (panel == R.id.tool_adjust) return
                animatePanel(panel, View.GONE)
                currentPanel = R.id.panel_adjust
                animatePanel(currentPanel, View.VISIBLE)
                selectIcon(R.id.tool_adjust, R.id.tool_adjust_text)
                findViewById<View>(R.id.brush_settings).visibility = View.GONE
                setOptionsVisible(false)
            }

            R.id.tool_offset -> {
                // Offset uses brush touch mode with only the first draw flag set, and keeps the
                // brush settings visible beside the offset panel.
                val gv = graffitiView ?: return
                gv.setTouchMode(gv.touchModeBrush)
                gv.setDrawFlags(true, false)
                val panel = currentPanel
                if (panel == R.id.panel_offset) return
                animatePanel(panel, View.GONE)
                currentPanel = R.id.panel_offset
                animatePanel(currentPanel, View.VISIBLE)
                selectIcon(R.id.tool_offset, R.id.tool_offset_text)
                findViewById<View>(R.id.brush_settings).visibility = View.VISIBLE
                setOptionsVisible(false)
            }

            //region ===== Options and Undo/Redo =====
            R.id.brush_option_close -> {
                // Close and the two toggles act only while the brush panel is open. Close slides
                // the strip out and shows the toggle of the selected tool: erase when erase is
                // selected, restore for any other tool.
                if (currentPanel != R.id.panel_brush) return
                animatePanel(R.id.brush_option_panel, View.GONE)
                isBrushOptionVisible = false
                setHidden(
                    false,
                    if (selectedToolIcon == R.id.tool_erase) R.id.brush_option_erase else R.id.brush_option_restore
                )
            }
            R.id.brush_option_erase, R.id.brush_option_restore -> {
                if (currentPanel != R.id.panel_brush) return
                // Either toggle reopens the strip and hides the toggle that matches the selected
                // tool.
                animatePanel(R.id.brush_option_panel, View.VISIBLE)
                isBrushOptionVisible = true
                setHidden(
                    true,
                    if (selectedToolIcon == R.id.tool_erase) R.id.brush_option_erase else R.id.brush_option_restore
                )
            }

            R.id.button_done -> {
                // The view's transform is reset before showPreview renders the save image.
                graffitiView?.let {
                    it.resetTransform()
                    showPreview()
                }
            }
            R.id.button_invert -> {
                graffitiView?.toggleInverted()
            }

            R.id.button_redo -> {
                // Both history buttons go through requestUndoRedo, which checks the history bounds
                // and whether a run is already in progress.
                graffitiView ?: return
                requestUndoRedo(redoChoice)
            }
            R.id.button_undo -> {
                graffitiView ?: return
                requestUndoRedo(undoChoice)
                // The scope dispatches on Dispatchers.Main, so this redraw happens before the
                // launched undo starts. runUndoRedo redraws again when it ends.
                graffitiView?.invalidate()
            }
            R.id.button_clear -> {
                // Clearing asks for confirmation first. The dialog's yes button calls clearAll and
                // greys undo and redo.
                if (graffitiView != null) showConfirmDialog(dialogClear)
            }
            //endregion

            //region ===== SeekBar resets =====
            R.id.pen_alpha_value -> {
                // Tapping a brush value label puts its slider back to 50. When that changes the
                // progress, onProgressChanged pushes the value into the view and rewrites the
                // label.
                graffitiView!!.setDrawFlags(true, true)
                findViewById<SeekBar>(R.id.pen_alpha_seek).progress = 50
            }
            R.id.pen_hardness_value -> {
                graffitiView!!.setDrawFlags(true, true)
                findViewById<SeekBar>(R.id.pen_hardness_seek).progress = 50
            }
            R.id.pen_size_value -> {
                graffitiView!!.setDrawFlags(true, true)
                findViewById<SeekBar>(R.id.pen_size_seek).progress = 50
            }
            // Adjust resets go through resetSeekBar, which also recomputes the compare button.
            R.id.reset_bright -> resetSeekBar(R.id.bright_seek)
            R.id.reset_saturation -> resetSeekBar(R.id.saturation_seek)
            R.id.reset_contrast -> resetSeekBar(R.id.contrast_seek)
            R.id.reset_alpha -> resetSeekBar(R.id.effect_alpha_seek)
            //endregion

            //region ===== Effect tabs =====
            R.id.effect_1 -> {
                // Every effect tab follows one pattern. It skips when no view is loaded or the tab
                // is already selected, launches applyEffect with the view's effect constant, then
                // highlights the tab and updates the option panel. selectEffect runs before the
                // launched coroutine, and setOptionsVisible reads the newly stored selectedEffect.
                if (graffitiView == null || selectedEffect == id) return
                scope.launch { applyEffect(graffitiView!!.effectThree) }
                selectEffect(R.id.effect_1, R.id.effect_1_text)
                setOptionsVisible(true)
            }
            R.id.effect_2 -> {
                if (graffitiView == null || selectedEffect == id) return
                scope.launch { applyEffect(graffitiView!!.effectFour) }
                selectEffect(R.id.effect_2, R.id.effect_2_text)
                setOptionsVisible(true)
            }
            R.id.effect_3 -> {
                if (graffitiView == null || selectedEffect == id) return
                scope.launch { applyEffect(graffitiView!!.effectFive) }
                selectEffect(R.id.effect_3, R.id.effect_3_text)
                setOptionsVisible(true)
            }
            R.id.effect_4 -> {
                if (graffitiView == null || selectedEffect == id) return
                scope.launch { applyEffect(graffitiView!!.effectSix) }
                selectEffect(R.id.effect_4, R.id.effect_4_text)
                setOptionsVisible(true)
            }
            R.id.effect_5 -> {
                if (graffitiView == null || selectedEffect == id) return
                scope.launch { applyEffect(graffitiView!!.effectSeven) }
                selectEffect(R.id.effect_5, R.id.effect_5_text)
                setOptionsVisible(true)
            }
            R.id.effect_6 -> {
                if (graffitiView == null || selectedEffect == id) return
                scope.launch { applyEffect(graffitiView!!.effectEight) }
                selectEffect(R.id.effect_6, R.id.effect_6_text)
                setOptionsVisible(true)
            }
            R.id.effect_7 -> {
                if (graffitiView == null || selectedEffect == id) return
                scope.launch { applyEffect(graffitiView!!.effectNine) }
                selectEffect(R.id.effect_7, R.id.effect_7_text)
                setOptionsVisible(true)
            }
            R.id.effect_8 -> {
                if (graffitiView == null || selectedEffect == id) return
                scope.launch { applyEffect(graffitiView!!.effectTen) }
                selectEffect(R.id.effect_8, R.id.effect_8_text)
                setOptionsVisible(true)
            }
            R.id.effect_9 -> {
                if (graffitiView == null || selectedEffect == id) return
                scope.launch { applyEffect(graffitiView!!.effectEleven) }
                selectEffect(R.id.effect_9, R.id.effect_9_text)
                setOptionsVisible(true)
            }
            R.id.effect_10 -> {
                if (graffitiView == null || selectedEffect == id) return
                scope.launch { applyEffect(graffitiView!!.effectTwelve) }
                selectEffect(R.id.effect_10, R.id.effect_10_text)
                setOptionsVisible(true)
            }
            R.id.effect_11 -> {
                if (graffitiView == null || selectedEffect == id) return
                scope.launch { applyEffect(graffitiView!!.effectThirteen) }
                selectEffect(R.id.effect_11, R.id.effect_11_text)
                setOptionsVisible(true)
            }
            R.id.effect_12 -> {
                if (graffitiView == null || selectedEffect == id) return
                scope.launch { applyEffect(graffitiView!!.effectFourteen) }
                selectEffect(R.id.effect_12, R.id.effect_12_text)
                setOptionsVisible(true)
            }
            R.id.effect_13 -> {
                if (graffitiView == null || selectedEffect == id) return
                scope.launch { applyEffect(graffitiView!!.effectFifteen) }
                selectEffect(R.id.effect_13, R.id.effect_13_text)
                setOptionsVisible(true)
            }
            R.id.effect_14 -> {
                if (graffitiView == null || selectedEffect == id) return
                scope.launch { applyEffect(graffitiView!!.effectSixteen) }
                selectEffect(R.id.effect_14, R.id.effect_14_text)
                setOptionsVisible(true)
            }
            R.id.effect_15 -> {
                if (graffitiView == null || selectedEffect == id) return
                scope.launch { applyEffect(graffitiView!!.effectSeventeen) }
                selectEffect(R.id.effect_15, R.id.effect_15_text)
                setOptionsVisible(true)
            }
            R.id.effect_16 -> {
                if (graffitiView == null || selectedEffect == id) return
                scope.launch { applyEffect(graffitiView!!.effectEighteen) }
                selectEffect(R.id.effect_16, R.id.effect_16_text)
                setOptionsVisible(true)
            }
            R.id.effect_17 -> {
                if (graffitiView == null || selectedEffect == id) return
                scope.launch { applyEffect(graffitiView!!.effectNineteen) }
                selectEffect(R.id.effect_17, R.id.effect_17_text)
                setOptionsVisible(true)
            }
            //endregion

            // Reset the offset slider to its center
            R.id.reset_offset -> {
                // Setting the progress to the middle makes the offset listener compute zero; for a
                // max of 100 that is progress 50.
                findViewById<SeekBar>(R.id.offset_seek).run {
                    progress = max / 2
                }
            }

            else -> {}
        }
    }
    //endregion

    //region ===== UI init / SeekBars =====
    private fun initViews() {
        // Wires each control to this activity's onClick or to its own listener. It also stores
        // canvasLayout and previewImage, which loading and resizeCanvas need, so onCreate calls it
        // before starting any load.
        canvasLayout = findViewById<RelativeLayout>(R.id.canvas_layout)

        // Bottom toolbar
        findViewById<View>(R.id.tool_effect).setOnClickListener(this)
        findViewById<View>(R.id.tool_erase).setOnClickListener(this)
        findViewById<View>(R.id.tool_restore).setOnClickListener(this)
        findViewById<View>(R.id.tool_offset).setOnClickListener(this)
        findViewById<View>(R.id.tool_adjust).setOnClickListener(this)

        // Icon tints
        findViewById<ImageView>(R.id.tool_erase)
            .setColorFilter(ContextCompat.getColor(this, R.color.icon_normal))
        findViewById<ImageView>(R.id.tool_restore)
            .setColorFilter(ContextCompat.getColor(this, R.color.icon_normal))
        findViewById<ImageView>(R.id.tool_offset)
            .setColorFilter(ContextCompat.getColor(this, R.color.icon_normal))
        findViewById<ImageView>(R.id.tool_adjust)
            .setColorFilter(ContextCompat.getColor(this, R.color.icon_normal))

        // Top toolbar
        findViewById<View>(R.id.button_done).setOnClickListener(this)
        findViewById<View>(R.id.button_redo).setOnClickListener(this)
        findViewById<View>(R.id.button_undo).setOnClickListener(this)
        findViewById<View>(R.id.button_clear).setOnClickListener(this)
        findViewById<View>(R.id.button_invert).setOnClickListener(this)

        // Effect tabs
        findViewById<View>(R.id.effect_1).setOnClickListener(this)
        findViewById<View>(R.id.effect_2).setOnClickListener(this)
        findViewById<View>(R.id.effect_3).setOnClickListener(this)
        findViewById<View>(R.id.effect_4).setOnClickListener(this)
        findViewById<View>(R.id.effect_5).setOnClickListener(this)
        findViewById<View>(R.id.effect_6).setOnClickListener(this)
        findViewById<View>(R.id.effect_7).setOnClickListener(this)
        findViewById<View>(R.id.effect_8).setOnClickListener(this)
        findViewById<View>(R.id.effect_9).setOnClickListener(this)
        findViewById<View>(R.id.effect_10).setOnClickListener(this)
        findViewById<View>(R.id.effect_11).setOnClickListener(this)
        findViewById<View>(R.id.effect_12).setOnClickListener(this)
        findViewById<View>(R.id.effect_13).setOnClickListener(this)
        findViewById<View>(R.id.effect_14).setOnClickListener(this)
        findViewById<View>(R.id.effect_15).setOnClickListener(this)
        findViewById<View>(R.id.effect_16).setOnClickListener(this)
        findViewById<View>(R.id.effect_17).setOnClickListener(this)

        // Seekbar resets
        findViewById<View>(R.id.pen_alpha_value).setOnClickListener(this)
        findViewById<View>(R.id.pen_hardness_value).setOnClickListener(this)
        findViewById<View>(R.id.pen_size_value).setOnClickListener(this)

        // Brush options
        findViewById<View>(R.id.brush_option_close).setOnClickListener(this)
        findViewById<View>(R.id.brush_option_erase).setOnClickListener(this)
        findViewById<View>(R.id.brush_option_restore).setOnClickListener(this)

        findViewById<View>(R.id.reset_offset).setOnClickListener(this)

        // Preview screen buttons
        findViewById<View>(R.id.button_save).setOnClickListener(this)
        findViewById<View>(R.id.button_back).setOnClickListener(this)

        // Preview image / compare touch
        previewImage = findViewById(R.id.preview_image)
        // Holding the button shows the original image through setCompOriginal, and releasing it
        // restores the edit. Returning true consumes the down event, so the matching up event
        // reaches this listener.
        findViewById<View>(R.id.compare_original).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                graffitiView?.setCompOriginal(true)
            } else if (event.action == MotionEvent.ACTION_UP) {
                graffitiView?.setCompOriginal(false)
            }
            true
        }
        // Same press-and-hold compare for adjustments, hiding the adjust controls while the button
        // is held.
        findViewById<View>(R.id.compare_adjust).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                graffitiView?.setCompAdjust(true)
                findViewById<View>(R.id.adjust_controls).visibility = View.INVISIBLE
            } else if (event.action == MotionEvent.ACTION_UP) {
                graffitiView?.setCompAdjust(false)
                findViewById<View>(R.id.adjust_controls).visibility = View.VISIBLE
            }
            true
        }

        // SeekBar listeners (brush)
        findViewById<SeekBar>(R.id.pen_alpha_seek).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Zero is lifted to 1. Progress 0 gives alpha 0.01 and label 1, and progress 50
                // gives alpha 0.5.
                val v = if (progress == 0) 1 else progress
                graffitiView?.setColorAlpha(v / 100f)
                findViewById<TextView>(R.id.pen_alpha_value).text = v.toString()
            }
            // Both draw flags are on while the slider is dragged and go off when the drag ends.
            override fun onStartTrackingTouch(seekBar: SeekBar) { graffitiView?.setDrawFlags(true, true) }
            override fun onStopTrackingTouch(seekBar: SeekBar) { graffitiView?.setDrawFlags(false, false) }
        })

        findViewById<SeekBar>(R.id.pen_hardness_seek).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Hardness uses the raw progress, so progress 0 sends 0.0 while the label still
                // shows 1.
                graffitiView?.setPenHardness(progress / 100f)
                val v = if (progress == 0) 1 else progress
                findViewById<TextView>(R.id.pen_hardness_value).text = v.toString()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) { graffitiView?.setDrawFlags(true, true) }
            override fun onStopTrackingTouch(seekBar: SeekBar) { graffitiView?.setDrawFlags(false, false) }
        })

        findViewById<SeekBar>(R.id.pen_size_seek).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Size is the lifted value plus one: progress 0 gives 2, and progress 50 gives 51.
                val v = if (progress == 0) 1 else progress
                graffitiView?.setSoftPenSize(v + 1f)
                findViewById<TextView>(R.id.pen_size_value).text = v.toString()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) { graffitiView?.setDrawFlags(true, true) }
            override fun onStopTrackingTouch(seekBar: SeekBar) { graffitiView?.setDrawFlags(false, false) }
        })

        findViewById<SeekBar>(R.id.offset_seek).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (graffitiView != null) {
                    // The offset is measured from the middle, and values within 4 of it snap to
                    // zero. With a max of 100, progress 53 gives 0, and progress 60 gives 10,
                    // which is sent to the view doubled as 20.
                    var off = progress - seekBar.max / 2
                    // Snap to zero near the center
                    if (abs(off) < 5) off = 0
                    graffitiView!!.setOffset(off * 2)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) { graffitiView?.setDrawFlags(true, false) }
            override fun onStopTrackingTouch(seekBar: SeekBar) { graffitiView?.setDrawFlags(true, false) }
        })

        // Adjust slider resets
        findViewById<View>(R.id.reset_bright).setOnClickListener(this)
        findViewById<View>(R.id.reset_saturation).setOnClickListener(this)
        findViewById<View>(R.id.reset_contrast).setOnClickListener(this)
        findViewById<View>(R.id.reset_alpha).setOnClickListener(this)

        // Effect layer alpha
        findViewById<SeekBar>(R.id.effect_alpha_seek).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (graffitiView != null) {
                    // Alpha is capped at 255 before it reaches the view, whatever max the slider
                    // has.
                    val v = if (progress >= 255) 255 else progress
                    graffitiView!!.setEffectLayerAlpha(v)
                }
            }
            // While one adjust slider is dragged, the other rows hide. On release, the compare
            // button is recomputed and the rows come back.
            override fun onStartTrackingTouch(seekBar: SeekBar) { setOtherSlidersVisible(hide = true, id = R.id.alpha_layout) }
            override fun onStopTrackingTouch(seekBar: SeekBar) { isSeekbarsChanged(); setOtherSlidersVisible(hide = false, id = R.id.alpha_layout) }
        })
        // Bright
        findViewById<SeekBar>(R.id.bright_seek).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Brightness is centred on 50: progress 0 sends -50, and progress 50 sends 0.
                graffitiView?.setBrightPaint(progress - 50f)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) { setOtherSlidersVisible(hide = true, id = R.id.bright_layout) }
            override fun onStopTrackingTouch(seekBar: SeekBar) { isSeekbarsChanged(); setOtherSlidersVisible(hide = false, id = R.id.bright_layout) }
        })
        // Contrast
        findViewById<SeekBar>(R.id.contrast_seek).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Contrast and saturation pass the raw progress. Their defaults are the slider's
                // middle, as resetSeekBar sets them.
                graffitiView?.setContrast(progress.toFloat())
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) { setOtherSlidersVisible(hide = true, id = R.id.contrast_layout) }
            override fun onStopTrackingTouch(seekBar: SeekBar) { isSeekbarsChanged(); setOtherSlidersVisible(hide = false, id = R.id.contrast_layout) }
        })
        // Saturation
        findViewById<SeekBar>(R.id.saturation_seek).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                graffitiView?.setSaturation(progress.toFloat())
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) { setOtherSlidersVisible(hide = true, id = R.id.saturation_layout) }
            override fun onStopTrackingTouch(seekBar: SeekBar) { isSeekbarsChanged(); setOtherSlidersVisible(hide = false, id = R.id.saturation_layout) }
        })
    }

    // The compare button is shown when any adjust slider differs from its default
    private fun isSeekbarsChanged(): Boolean {
        // Example: with all three sliders at their middle and alpha at max, moved stays false, so
        // changed becomes false and the button hides. With alpha below max, changed stays true
        // even if the three are untouched.
        val ids = intArrayOf(
            R.id.bright_seek,
            R.id.contrast_seek,
            R.id.saturation_seek
        )
        var changed = true
        var moved = false
        ids.forEach {
            if (findViewById<SeekBar>(it).progress != findViewById<SeekBar>(it).max / 2) moved = true
        }
        if (findViewById<SeekBar>(R.id.effect_alpha_seek).progress == findViewById<SeekBar>(R.id.effect_alpha_seek).max) changed = moved
        setCompareButtonVisible(changed)
        return changed
    }

    fun resetSeekBar(v: Int) {
        // The default is max for the effect alpha slider and the middle for the others, matching
        // what isSeekbarsChanged treats as unchanged.
        findViewById<ProgressBar>(v).progress =
            if (v == R.id.effect_alpha_seek) findViewById<SeekBar>(v).max else findViewById<SeekBar>(v).max / 2
        isSeekbarsChanged()
    }

    fun setOtherSlidersVisible(hide: Boolean, id: Int) {
        // Hides or shows every slider row except the one with the given id, using INVISIBLE so the
        // dragged row stays in place.
        intArrayOf(R.id.bright_layout, R.id.contrast_layout, R.id.saturation_layout, R.id.alpha_layout).forEach {
            if (it != id) findViewById<View>(it).visibility = if (hide) View.INVISIBLE else View.VISIBLE
        }
    }
    //endregion

    //region ===== Banner ads =====
    private fun setupBannerAd(container: RelativeLayout, adsContainer: RelativeLayout, adUnitId: String) {
        // Does nothing when ads are off. adView is then never assigned, and only loadBanner,
        // called from here, uses it.
        if (!AdMobSettings.isAdEnabled(this)) return

        val params = container.layoutParams
        // Reserves the space first: the banner height from AppUtils is converted from dp to pixels
        // and written into the container's layout params.
        params.height = DpUtil.toPixel(AppUtils.getBannerHeight(applicationContext)).toInt()
        adView = AdView(this)
        adsContainer.addView(adView)

        loadBanner(adsContainer, adUnitId)
    }

    private fun loadBanner(adsContainer: RelativeLayout, adUnitId: String) {
        val context = applicationContext
        // The time-based check in AppUtils decides whether a banner may load now.
        isBannerAllowed = AppUtils.canShowBanner(context, System.currentTimeMillis())
        if (!isBannerAllowed) return

        adView.adUnitId = adUnitId
        adView.setAdSize(getAdSize())

        val adRequest = AdRequest.Builder().build()
        adView.adListener = object : AdListener() {
            override fun onAdClicked() {}
            // A banner that has reached the open limit is removed once the user comes back from
            // it.
            override fun onAdClosed() {
                if (!isBannerAllowed) {
                    adView.removeAllViews()
                    adsContainer.removeAllViews()
                }
            }
            override fun onAdFailedToLoad(error: LoadAdError) {}
            override fun onAdOpened() {
                // Each open updates both the record kept by AppUtils and the local count, and
                // either one can stop later banners.
                adOpenCount += 1
                isBannerAllowed = AppUtils.recordBannerOpen(applicationContext, System.currentTimeMillis())
                if (adOpenCount >= resources.getInteger(R.integer.ad_open_limit)) isBannerAllowed = false
            }
        }
        adView.loadAd(adRequest)
    }

    private fun getAdSize(): AdSize {
        // Before layout the container width is 0, so the screen width is used instead. Example:
        // 1080 px at density 2.75 gives 392 dp for the adaptive size.
        val metrics = AppUtils.getDisplayMetrics(this)
        val density = metrics.density
        var adWidthPx = binding.adViewContainer.width.toFloat()
        if (adWidthPx == 0f) {
            adWidthPx = metrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPx / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }
    //endregion

    //region ===== Dialogs =====
    private fun showConfirmDialog(dialogId: Int) {
        // Builds one of three confirmation dialogs, and each no button just dismisses. Yes on
        // dialogToTop opens ATop and finishes. On dialogClear it calls clearAll and greys undo and
        // redo. On dialogBackToEdit it leaves preview mode.
        val builder = AlertDialog.Builder(ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog))
        when (dialogId) {
            // Unlike openTopActivity, this opens ATop without the CALL_TOP extra.
            dialogToTop -> {
                builder.setMessage(getString(R.string.dialog_message_top))
                builder.setPositiveButton(getString(R.string.dialog_yes)) { _, _ ->
                    startActivity(Intent(baseContext, ATop::class.java))
                    finish()
                }
                builder.setNegativeButton(getString(R.string.dialog_no), null)
            }
            dialogClear -> {
                builder.setMessage(getString(R.string.dialog_message_clear))
                builder.setPositiveButton(getString(R.string.dialog_yes)) { _, _ ->
                    graffitiView?.clearAll()
                    setToolSelected(R.id.button_undo, false)
                    setToolSelected(R.id.button_redo, false)
                }
                builder.setNegativeButton(getString(R.string.dialog_no), null)
            }
            dialogBackToEdit -> {
                builder.setMessage(getString(R.string.dialog_message_back))
                builder.setPositiveButton(getString(R.string.dialog_yes)) { _, _ -> returnToEdit() }
                builder.setNegativeButton(getString(R.string.dialog_no), null)
            }
        }
        builder.create()
        builder.show()
    }

    private fun showExitDialog() {
        // Shown when no image could be taken from a picker result. Yes and cancelling both reopen
        // the picker, so only the second button leaves without an image.
        val builder = AlertDialog.Builder(ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog))
        builder.setMessage(getString(R.string.message_select_image))
        builder.setPositiveButton(getString(R.string.dialog_yes)) { _, _ -> launchImagePicker() }
        builder.setNegativeButton(getString(R.string.dialog_to_top)) { _, _ -> openTopActivity() }
        builder.setOnCancelListener { launchImagePicker() }
        builder.create()
        builder.show()
    }
    //endregion

    //region ===== File name =====
    private fun createFileName(ext: String): String {
        // The name is the save folder string, an underscore, the current local time and ext. A
        // Japanese default locale gets all-digit year, month and day, then hours, minutes and
        // seconds. Other locales get the English month abbreviation, day and year, then the time.
        // Both use a 24-hour clock.
        val time = System.currentTimeMillis()
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        val dateFormat: DateFormat = if (Locale.getDefault() == Locale.JAPAN)
            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN)
        else
            SimpleDateFormat("MMMddyyyy_HHmmss", Locale.US)
        return getString(R.string.save_folder_name) + "_" +
            dateFormat.format(calendar.time) + ext
    }
    //endregion

    //region ===== Loading the image =====
    private suspend fun loadGraffitiView() {
        // Builds the GraffitiView on the IO dispatcher, then adds it to the canvas and sizes the
        // canvas on the main thread. isBusy stays true meanwhile, so onLoadFailed only records a
        // failure. loadSucceeded is read once construction returns, and a failure or an exception
        // releases the view and reopens the picker.
        try {
            showLoading(true)
            isBusy = true

            withContext(Dispatchers.IO) { graffitiView = GraffitiView(context(), imageUri) }

            if (!loadSucceeded) {
                releaseAndPickAgain()
            } else {
                canvasLayout!!.addView(graffitiView)
                // The canvas and the preview are sized to the view's own width and height.
                resizeCanvas(graffitiView!!.getViewW().toInt(), graffitiView!!.getViewH().toInt())
                graffitiView!!.invalidate()
            }

            isBusy = false
            showLoading(false)
        } catch (_: Exception) {
            isBusy = false
            showLoading(false)
            releaseAndPickAgain()
        }
    }

    /**
     * Synchronous variant used for picker results: the view is built on the main thread. A failure
     * goes to onLoadFailed, which shows a toast and opens the top screen unless a load is running.
     */
    private fun addGraffitiView(uri: Uri?) {
        if (uri != null) {
            try {
                graffitiView = GraffitiView(this, uri)
                canvasLayout!!.addView(graffitiView)
                resizeCanvas(graffitiView!!.getViewW().toInt(), graffitiView!!.getViewH().toInt())
            } catch (_: Exception) {
                onLoadFailed()
            }
        }
    }

    /**
     * Drops the current view, releasing it first if there is one, tells the user to choose an
     * image and opens the picker. The result returns to onActivityResult.
     */
    private fun releaseAndPickAgain() {
        if (graffitiView != null) {
            graffitiView!!.release()
        }
        graffitiView = null
        AppUtils.showToast(applicationContext, getString(R.string.message_select_image))
        launchImagePicker()
    }

    /**
     * Public, so it can be called from outside this class. During a coroutine load it only sets
     * the flag that loadGraffitiView checks; otherwise it leaves at once with a toast.
     */
    fun onLoadFailed() {
        loadSucceeded = false
        if (!isBusy) {
            AppUtils.showToast(applicationContext, getString(R.string.message_load_failed))
            openTopActivity()
        }
    }

    private fun launchImagePicker() {
        // The picker result comes back under requestPick.
        fromCrop = false
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "image/*"
        startActivityForResult(intent, requestPick)
    }
    //endregion

    //region ===== UI helpers =====
    private fun showLoading(visible: Boolean) {
        // Overlay shown around every slow coroutine step.
        binding.progressLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun setCompareButtonVisible(visible: Boolean) {
        // INVISIBLE keeps the compare button's space in the layout when it is hidden.
        findViewById<View>(R.id.compare_adjust).visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    private fun animatePanel(viewId: Int, visibility: Int) {
        // Animates only real changes: VISIBLE acts only on a GONE view, and GONE only on a VISIBLE
        // one, so repeated calls do not replay the animation. INVISIBLE and other values are
        // ignored.
        val view = findViewById<View>(viewId)
        when (visibility) {
            View.VISIBLE -> {
                if (view.visibility == View.GONE) {
                    view.animation = AnimationUtils.loadAnimation(this, R.anim.panel_in)
                    view.visibility = View.VISIBLE
                }
            }
            View.GONE -> {
                if (view.visibility == View.VISIBLE) {
                    view.animation = AnimationUtils.loadAnimation(this, R.anim.panel_out)
                    view.visibility = View.GONE
                }
            }
        }
    }

    fun setLayerVisible(visibility: Int) {
        // Public. It changes the brush panel's visibility only while the brush panel is current
        // and its option strip is flagged open.
        if (isBrushOptionVisible && currentPanel == R.id.panel_brush) findViewById<View>(R.id.panel_brush).visibility = visibility
    }

    private fun setToolSelected(viewId: Int, selected: Boolean) {
        // Selected tints the icon and sets the selected state. Otherwise it uses the disabled
        // tint, which is how undo and redo appear unavailable.
        if (selected) {
            findViewById<ImageView>(viewId).setColorFilter(ContextCompat.getColor(this, R.color.icon_selected))
            findViewById<View>(viewId).isSelected = true
        } else {
            findViewById<ImageView>(viewId).setColorFilter(ContextCompat.getColor(this, R.color.icon_disabled))
            findViewById<View>(viewId).isSelected = false
        }
    }

    fun setRedoDisabled(disabled: Boolean) {
        // Public. Disabling greys redo, while enabling lights redo and greys undo at the same
        // time.
        if (disabled) {
            setToolSelected(R.id.button_redo, false)
        } else {
            setToolSelected(R.id.button_redo, true)
            setToolSelected(R.id.button_undo, false)
        }
    }

    // Shows the effect option panel only for effects that have options
    private fun setOptionsVisible(flag: Boolean) {
        // With flag false the option panel is always hidden. With flag true it is shown only for
        // effect_4 and effect_5 and hidden for other tabs. The early returns skip setting a
        // visibility the panel already has.
        var visibility = View.GONE
        if (flag) {
            val effect = selectedEffect
            if (effect == R.id.effect_4 || effect == R.id.effect_5) {
                if (findViewById<View>(R.id.effect_option_panel).visibility == View.VISIBLE) return
                visibility = View.VISIBLE
            } else {
                if (findViewById<View>(R.id.effect_option_panel).visibility == View.GONE) return
            }
        }
        findViewById<View>(R.id.effect_option_panel).visibility = visibility
    }

    private fun setPreviewVisible(state: Int) {
        // 0 hides the preview and any other value shows it; showPreview passes 4.
        findViewById<View>(R.id.preview_layout).visibility = if (state == 0) View.GONE else View.VISIBLE
    }

    private fun releaseView(view: View) {
        // Walks the view tree depth-first, dropping image drawables and click, long-click and key
        // listeners so destroyed views hold fewer references.
        if (view is ImageView) {
            view.setImageDrawable(null)
            view.contentDescription = null
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                releaseView(view.getChildAt(i))
            }
        }
        view.setOnClickListener(null)
        view.setOnLongClickListener(null)
        view.setOnKeyListener(null)
    }

    fun resizeCanvas(width: Int, height: Int) {
        // The canvas and the preview image get the same size, so the preview covers exactly the
        // edited area. Reassigning layoutParams makes the change take effect.
        val params = canvasLayout!!.layoutParams
        params.width = width
        params.height = height
        canvasLayout!!.layoutParams = params

        // Keep the preview image the same size as the canvas
        previewImage = findViewById(R.id.preview_image)
        val previewParams = previewImage?.layoutParams
        previewParams!!.width = width
        previewParams.height = height
        previewImage?.layoutParams = previewParams
    }

    private fun initToolWidths() {
        val res = resources
        var toolSize = 0
        try {
            // The tool size comes from preferences with a default of 200 and is split across the
            // five tools, so 200 gives 40 per icon and label. If reading throws, toolSize stays 0
            // and every width becomes 0.
            toolSize = PrefsHelper.getPreferences(applicationContext).getInt(res.getString(R.string.pref_tool_size), 200)
        } catch (_: Exception) {
        }
        val idList = ArrayList<Int>()
        idList.clear()
        idList.add(R.id.tool_effect)
        idList.add(R.id.tool_erase)
        idList.add(R.id.tool_restore)
        idList.add(R.id.tool_offset)
        idList.add(R.id.tool_adjust)
        idList.add(R.id.tool_effect_text)
        idList.add(R.id.tool_erase_text)
        idList.add(R.id.tool_restore_text)
        idList.add(R.id.tool_offset_text)
        idList.add(R.id.tool_adjust_text)
        setIconWidths(idList, toolSize / 5)
        idList.clear()
    }

    private fun setIconWidths(ids: ArrayList<Int>, iconWidth: Int) {
        // Writes the width into each view's layout params and sets them back, so the layout is
        // redone.
        for (id in ids) {
            val lp = findViewById<View>(id).layoutParams
            lp.width = iconWidth
            findViewById<View>(id).layoutParams = lp
        }
    }
    //endregion

    //region ===== Effects / Undo-Redo =====
    private suspend fun applyEffect(effectType: Int) {
        // setEffectType runs on the IO dispatcher, and composeLayers and invalidate run on the
        // main thread afterwards. Any exception only clears isBusy and hides the overlay.
        try {
            showLoading(true)
            isBusy = true
            withContext(Dispatchers.IO) { graffitiView!!.setEffectType(effectType) }
            graffitiView!!.composeLayers()
            graffitiView!!.invalidate()
            isBusy = false
            showLoading(false)
        } catch (_: Exception) {
            isBusy = false
            showLoading(false)
        }
    }

    /**
     * Called from the undo and redo buttons with undoChoice or redoChoice; any other value is
     * ignored.
     */
    private fun requestUndoRedo(choice: Int) {
        // Redo is possible only while getBackSize() is below getListSize(), and undo only while
        // getBackSize() is above zero. The button being used is shown as disabled before the
        // coroutine starts, and runUndoRedo re-enables it afterwards.
        val gv = graffitiView ?: return
        if (isUndoRunning) return

        if (choice == redoChoice) {
            if (gv.getBackSize() >= gv.getListSize() || isUndoRunning) return
            setToolSelected(R.id.button_redo, false)
            scope.launch { runUndoRedo(choice) }
        } else {
            if (choice != undoChoice) return
            if (gv.getBackSize() <= 0 || isUndoRunning) return
            setToolSelected(R.id.button_undo, false)
            scope.launch { runUndoRedo(choice) }
        }
    }

    private suspend fun runUndoRedo(choice: Int) {
        // Runs one history step with isUndoRunning set. redo or undo runs on the IO dispatcher and
        // returns a status code. The layers are then composed again and the status decides how
        // both buttons look.
        var status = 0
        try {
            showLoading(true)
            isUndoRunning = true
            val gv = graffitiView ?: return
            if (gv.getListSize() == 0) return

            withContext(Dispatchers.IO) {
                if (choice == redoChoice) {
                    status = graffitiView!!.redo()
                } else if (choice == undoChoice) {
                    status = graffitiView!!.undo()
                }
            }

            graffitiView?.composeLayers()
            showLoading(false)
            // The button just used is lit before the status check, so a status that greys it takes
            // precedence.
            setToolSelected(if (choice == redoChoice) R.id.button_redo else R.id.button_undo, true)
            if (graffitiView?.getListSize() != 0) {
                // Update undo/redo buttons from the history status
                when (status) {
                    // Status mapping: 10 lights undo, 30 lights redo, and 20 greys redo. 21 lights
                    // undo and greys redo, 40 greys undo, and 41 greys undo and lights redo. Any
                    // other value leaves the buttons as just set.
                    10 -> setToolSelected(R.id.button_undo, true)
                    30 -> setToolSelected(R.id.button_redo, true)
                    20 -> setToolSelected(R.id.button_redo, false)
                    21 -> {
                        setToolSelected(R.id.button_undo, true)
                        setToolSelected(R.id.button_redo, false)
                    }
                    40 -> setToolSelected(R.id.button_undo, false)
                    41 -> {
                        setToolSelected(R.id.button_undo, false)
                        setToolSelected(R.id.button_redo, true)
                    }
                }
            }
            isUndoRunning = false
            graffitiView?.invalidate()
        } catch (_: Exception) {
            isUndoRunning = false
            showLoading(false)
        }
    }
    //endregion

    //region ===== Preview / save =====
    private fun returnToEdit() {
        // Leaves preview mode. The ImageView lets go of the bitmap before it is recycled, so it
        // never draws a recycled one. setSaveTime(false) is then passed to the view, and isSaving
        // is cleared so save works again.
        mode = modeEdit
        previewImage!!.setImageBitmap(null)
        recycleBitmap(previewBitmap)
        if (graffitiView != null) {
            graffitiView!!.setSaveTime(false)
            graffitiView!!.invalidate()
        }
        setPreviewVisible(0)
        isSaving = false
    }

    private fun showPreview() {
        // Enters preview mode. setSaveTime(true) is set before getSaveImg, so the image is taken
        // in that state. The old preview is recycled first and the new bitmap is shown.
        // graffitiView must already be loaded.
        mode = modePreview
        if (graffitiView != null) {
            graffitiView!!.setSaveTime(true)
        }
        recycleBitmap(previewBitmap)
        previewBitmap = graffitiView!!.getSaveImg()
        previewImage!!.setImageBitmap(previewBitmap)
        setPreviewVisible(4)
    }

    private fun recycleBitmap(bitmap: Bitmap?) {
        // The isRecycled check turns calls on an already recycled bitmap into no-ops, and null is
        // skipped.
        if (bitmap != null && !bitmap.isRecycled) bitmap.recycle()
        System.gc()
    }

    private fun setSavedPath(path: String) { savedPath = path }

    private fun saveOrReset(save: Boolean) {
        // isSaving blocks a second save tap until saveImage finishes or returnToEdit clears it.
        // Back returns to editing.
        if (save) {
            if (isSaving) return
            isSaving = true
            try {
                scope.launch { saveImage() }
            } catch (_: Exception) {
                isSaving = false
            }
        } else {
            returnToEdit()
        }
    }

    private suspend fun saveImage() {
        // Compresses previewBitmap on the IO dispatcher, through MediaStore from SDK 29 or to a
        // file under the save folder before that. The file name is built from the current time and
        // the extension.
        var saved = false
        try {
            showLoading(true)
            isBusy = true

            withContext(Dispatchers.IO) {
                val bitmap = previewBitmap
                if (bitmap != null && canSave) {
                    val fileName = createFileName(extension)
                    saved = if (Build.VERSION.SDK_INT >= scopedStorageSdk) {
                        saveToMediaStore(context(), bitmap, compressFormat, mimeType, fileName)
                    } else {
                        saveToFile(bitmap, compressFormat, fileName)
                    }
                }
            }

            isBusy = false
            showLoading(false)
            // A save that finishes after onStop does not open the next screen. isSaving is cleared
            // instead, so a later tap can save again. A failed save says so.
            if (saved && isForeground) {
                onSaved(saved)
            } else {
                isSaving = false
                if (!saved) AppUtils.showToast(applicationContext, getString(R.string.message_save_failed))
            }
        } catch (_: Exception) {
            isSaving = false
        }
    }

    private fun getSaveFile(fileName: String): File {
        // Picks the directory: the save folder under public Pictures if it exists, otherwise the
        // same folder name at the storage root if that exists. Failing both, the Pictures folder
        // is created with mkdir, which makes only one level.
        val picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).path + "/" +
            getString(R.string.save_folder_name)
        val dir = File(picturesPath)
        if (dir.exists()) {
            return File(picturesPath, fileName)
        }
        val legacyPath = Environment.getExternalStorageDirectory().path + "/" + getString(R.string.save_folder_name)
        if (File(legacyPath).exists()) {
            return File(legacyPath, fileName)
        }
        if (!dir.exists()) {
            dir.mkdir()
        }
        return File(dir, fileName)
    }

    /**
     * Synchronized on the activity, so it never overlaps saveToMediaStore on the same instance. A
     * recycled bitmap returns false at once. compress runs at quality 100, which PNG ignores, and
     * a reported failure is thrown. Every exception ends in false with the stream closed.
     */
    @Synchronized
    private fun saveToFile(bitmap: Bitmap, format: Bitmap.CompressFormat, fileName: String): Boolean {
        if (bitmap.isRecycled) return false

        var success = false
        val saveFile = getSaveFile(fileName)
        var outputStream: FileOutputStream? = null

        try {
            outputStream = FileOutputStream(saveFile)
            if (!bitmap.compress(format, 100, outputStream)) throw IOException("Failed to save bitmap.")
            outputStream.close()
            success = true
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try { outputStream?.close() } catch (_: Exception) {}
        }
        setSavedPath(saveFile.absolutePath)
        return success
    }

    /**
     * Inserts a MediaStore record in Pictures under the save folder, setting the relative path
     * only from Android Q, then writes the bitmap to that record's stream. A null insert or
     * stream, or a failed compress, raises IOException, which deletes the record and returns
     * false. Other exceptions reach the caller. On success savedPath holds the content URI.
     */
    @Synchronized
    @Throws(IOException::class)
    private fun saveToMediaStore(context: Context, bitmap: Bitmap, format: Bitmap.CompressFormat, mimeType: String, displayName: String): Boolean {
        val saveDirectory = Environment.DIRECTORY_PICTURES + File.separator + getString(R.string.save_folder_name)
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, saveDirectory)
        }
        val resolver = context.contentResolver

        var outputStream: OutputStream? = null
        var imageUri: Uri? = null
        try {
            imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("Failed to create new MediaStore record.")
            outputStream = resolver.openOutputStream(imageUri)
                ?: throw IOException("Failed to get output stream.")

            val result = bitmap.compress(format, 100, outputStream)
            if (!result) throw IOException("Failed to save bitmap.")
            setSavedPath(imageUri.toString())
            return result
        } catch (e: IOException) {
            // Remove the empty record on failure
            if (imageUri != null) {
                resolver.delete(imageUri, null, null)
            }
            return false
        } finally {
            outputStream?.close()
        }
    }

    private fun scanMedia(path: String) {
        // Asks the media scanner to index the path with the current MIME type, with no completion
        // callback.
        MediaScannerConnection.scanFile(this, arrayOf(path), arrayOf(mimeType), null)
    }

    private fun onSaved(success: Boolean) {
        // Scans the saved item, then builds the URI handed to ASave. From SDK 29 this is the
        // content URI already stored. Before that it is a FileProvider URI whose authority is the
        // package name plus .provider, which must match the provider declared in the manifest.
        val path = savedPath
        if (path != null) {
            scanMedia(path)
        }

        // From Android 10 the content URI is kept; before that a FileProvider URI is built
        savedUri = if (Build.VERSION.SDK_INT >= scopedStorageSdk) {
            savedPath
        } else {
            FileProvider.getUriForFile(this, applicationContext.packageName + ".provider", File(savedPath)).toString()
        }

        if (success) {
            // In the foreground, a loaded interstitial is shown first and ASave opens when it is
            // dismissed; without one, ASave opens now. In the background the screen goes back to
            // editing. mode is reset to edit in every case.
            if (isForeground) {
                if (interstitialRequested && interstitialAd != null) showInterstitialAd()
                else launchSaveActivity(false)
            } else {
                returnToEdit()
            }
        } else {
            AppUtils.showToast(applicationContext, getString(R.string.message_save_failed))
        }
        mode = modeEdit
    }

    private fun launchSaveActivity(flag: Boolean) {
        // Passes the saved URI to ASave and waits for its result under requestSave. The rating
        // flag is always false from this class.
        val intent = Intent(applicationContext, ASave::class.java)
        intent.putExtra("SEND_IMAGE_URI", savedUri)
        intent.putExtra("SEND_AKE_RATING", flag)
        startActivityForResult(intent, requestSave)
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit)
    }
    //endregion

    //region ===== Interstitial ads =====
    private fun loadInterstitial(adUnitId: String) {
        // Skipped when ads are off. The load finishes asynchronously: success stores the ad,
        // failure clears it, and both end the loading state.
        if (!AdMobSettings.isAdEnabled(this)) return

        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, adUnitId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                Log.d("EditActivity", "Ad was loaded.")
                interstitialAd = ad
                isInterstitialLoading = false
            }
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d("EditActivity", adError.message)
                interstitialAd = null
                isInterstitialLoading = false
            }
        })
        interstitialRequested = true
    }

    private fun showInterstitialAd() {
        if (interstitialAd != null) {
            // Each ad is shown once, because it is cleared when shown or when showing fails. On
            // dismissal ASave opens and the next ad is requested.
            interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    launchSaveActivity(false)
                    interstitialAd = null
                    loadInterstitial(getString(R.string.ad_edit_inter_id))
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.d("EditActivity", "Ad failed to show.")
                    interstitialAd = null
                }
                override fun onAdShowedFullScreenContent() {
                    Log.d("EditActivity", "Ad showed fullscreen content.")
                    interstitialAd = null
                }
            }
            interstitialAd?.show(this)
        }
    }
    //endregion

    //region ===== Lifecycle =====
    override fun onCreate(savedInstanceState: Bundle?) {
        // Hides the status bar, inflates the view binding, requests the banner and interstitial,
        // wires the views and selects the effect tool and the effect_2 tab. The image URI comes
        // from preferences: any value but the none marker starts a background load, otherwise the
        // picker opens. Undo and redo start greyed out.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aedit)

        // Hide the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android 11 the insets controller hides the status bar, and older versions use
            // the fullscreen window flag.
            val controller = window.insetsController
            controller?.hide(WindowInsets.Type.statusBars())
        } else {
            window.setFlags(
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        binding = EditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupBannerAd(
            binding.editAdsSpace,
            binding.adViewContainer,
            getString(R.string.ad_edit_banner_id)
        )

        imageUri = null

        // Only one interstitial load is started at a time.
        if (!isInterstitialLoading && interstitialAd == null) {
            isInterstitialLoading = true
            loadInterstitial(getString(R.string.ad_edit_inter_id))
        }

        try { fromCrop = intent.getBooleanExtra("From_ACropActivity_Cropped", false) }
        catch (_: Exception) {}

        val prefs = PrefsHelper.getPreferences(applicationContext)
        try {
            // A parse failure leaves imageUri null, which leads to the picker below.
            imageUri = Uri.parse(prefs.getString(getString(R.string.pref_image_uri), getString(R.string.pref_image_uri_none)))
        } catch (_: Exception) {}

        initViews()

        // Default tool: effect panel
        currentPanel = R.id.panel_effect
        // The previous ids are set to the same tool first, so selectIcon's reset branch is
        // skipped. With 0, findViewById would return null for them.
        selectedToolIcon = R.id.tool_effect
        selectedToolLabel = R.id.tool_effect_text
        selectIcon(R.id.tool_effect, R.id.tool_effect_text)

        initToolWidths()

        // Default effect tab
        selectedEffect = R.id.effect_2
        // Same ordering as for the tool, so selectEffect finds the same tab as its previous one.
        selectedEffectLabel = R.id.effect_2_text
        selectEffect(R.id.effect_2, R.id.effect_2_text)

        val uri = imageUri
        // The none marker from resources means no image has been chosen yet.
        if (uri != null && uri.toString() != getString(R.string.pref_image_uri_none)) {
            scope.launch { loadGraffitiView() }
        } else if (graffitiView == null) {
            AppUtils.showToast(applicationContext, getString(R.string.message_select_image))
            launchImagePicker()
        }

        setToolSelected(R.id.button_undo, false)
        setToolSelected(R.id.button_redo, false)
    }

    override fun onDestroy() {
        // Tears down in order: preview bitmap, GraffitiView, canvas children, listeners on the
        // whole tree, then the coroutine scope. Cancelling the scope stops coroutines still
        // pending at their next suspension point.
        recycleBitmap(previewBitmap)
        previewBitmap = null
        if (graffitiView != null) {
            graffitiView!!.release()
            graffitiView = null
        }
        canvasLayout!!.removeAllViews()
        canvasLayout = null
        System.gc()
        try {
            releaseView(findViewById(R.id.activity_aedit))
        } catch (_: Exception) {}
        scope.cancel()
        System.gc()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back never leaves directly. Edit mode asks whether to go to the top screen, and preview
        // mode asks whether to return to editing. Other keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val dialogId: Int
            if (mode == modeEdit) {
                dialogId = dialogToTop
            } else {
                if (mode != modePreview) return true
                dialogId = dialogBackToEdit
            }
            showConfirmDialog(dialogId)
            return true
        }
        return false
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        // Foreground state is set here and cleared in onStop, so a paused but still visible
        // activity counts as foreground.
        super.onResume()
        isForeground = true
    }

    override fun onStop() {
        isForeground = false
        super.onStop()
    }
    //endregion

    companion object {
        private val FORMAT_JPEG = Bitmap.CompressFormat.JPEG
        private val FORMAT_PNG = Bitmap.CompressFormat.PNG

        // The pieces in AEditUndoRedoTask and AEditSaveTask reach this screen's state here.
        fun getUndoCode(edit: AEdit) = edit.redoChoice
        fun getRedoCode(edit: AEdit) = edit.undoChoice
        /**
         * Each accessor reads the field or calls the method written in its body on the given
         * instance. Objects such as the view and the bitmap are returned as the live references.
         */
        fun getGraffitiView(edit: AEdit) = edit.graffitiView
        fun isFallbackEnabled(edit: AEdit) = edit.canSave
        fun getScopedStorageSdk(edit: AEdit) = edit.scopedStorageSdk
        fun getCurrentBitmap(edit: AEdit) = edit.previewBitmap
        fun getSaveFormat(edit: AEdit) = edit.compressFormat
        fun getMimeType(edit: AEdit) = edit.mimeType
        fun buildFileNameStatic(edit: AEdit, ext: String) = edit.createFileName(ext)
        fun getFileExtension(edit: AEdit) = edit.extension
        fun saveImageToGallery(edit: AEdit, context: Context, bitmap: Bitmap, format: Bitmap.CompressFormat, mimeType: String, displayName: String) =
            edit.saveToMediaStore(context, bitmap, format, mimeType, displayName)
        fun saveToFile(edit: AEdit, bitmap: Bitmap, format: Bitmap.CompressFormat, fileName: String) = edit.saveToFile(bitmap, format, fileName)
    }
}
