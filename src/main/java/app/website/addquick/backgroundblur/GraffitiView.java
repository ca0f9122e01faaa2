/*
 * Lets the user paint a mask over an image so that parts of an effect layer, rendered by native
 * code, are cut away to show the colour-adjusted source photo beneath. setImage loads and sizes
 * the source and renders the effect, while fitToView and initCanvases set up the base, stroke and
 * preview layers; composeLayers draws the effect onto the base and cuts it with the stroke mask
 * through DST_OUT. One-finger touches flow from onTouch through beginStroke, interpolateStroke and
 * drawStrokePoint to endStroke, which records the marks as a history entry that undo, redo and
 * toggleInverted replay. onDraw paints the source and the masked layer through viewMatrix and
 * imageMatrix, which updateMatrices keeps aligned, plus brush cursors on top. The hosting context
 * must be an AEdit, because it is cast to one for callbacks.
 */
package app.website.addquick.backgroundblur;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.website.addquick.backgroundblur.activity.AEdit;

import java.util.ArrayList;

import prefs.PrefsHelper;
import common.AppUtils;
import utils.ImageLoader;

/**
 * Registers itself as its own touch listener in the constructor, so every gesture arrives through
 * onTouch.
 */
public class GraffitiView extends View implements View.OnTouchListener {

    static {
        // Runs once when the class is first loaded; nativeBlur and nativeCenterEffect are bound to
        // this library and cannot run without it.
        System.loadLibrary("BackgroundBlur");
    }

    /**
     * Interpolation anchor in base-image pixels (screen point minus pan offset, divided by scale);
     * interpolateStroke fills dabs from here to each new point.
     */
    private float anchorX;
    private float anchorY;
    private Path path;
    /**
     * Mask layer, the same size as baseBitmap; wherever it is opaque, composeLayers cuts the
     * effect away with DST_OUT.
     */
    private Bitmap strokeBitmap;
    /**
     * Working layer, half the source size in each dimension, holding the effect with the mask
     * already subtracted; onDraw draws it over the source.
     */
    private Bitmap baseBitmap;
    /**
     * Image at full working resolution, twice baseBitmap's size in each dimension, which is why
     * imageMatrix uses half the view scale.
     */
    private Bitmap sourceBitmap;
    /**
     * Effect render scaled up to the base size, so composeLayers can draw it one to one with
     * displayMatrix.
     */
    private Bitmap effectBitmap;
    private Bitmap snapshotBitmap;
    /**
     * Number of history entries at the end of the list that are currently hidden; entries 0 to
     * size - undoSteps - 1 are the visible ones.
     */
    private int undoSteps;
    private Canvas overlayCanvas;
    private Paint eraserPaint;
    /**
     * True from brush touch-down to touch-up; while set, onDraw shows the preview and hides the
     * resting cursor.
     */
    private boolean drawing;
    /**
     * Effect centre in the pixels of the half-size effect output, passed to nativeCenterEffect for
     * types 6 and 7.
     */
    int effectCenterX;
    private int cursorColor;
    int effectCenterY;
    private Paint basePaint;
    /**
     * Brush opacity from 0 to 255, set by setColorAlpha and recorded in each Stroke so that
     * replays reuse it.
     */
    int softAlpha;
    private Paint colorPaint;
    private Paint colorPaintOpaque;
    private Paint compPaint;
    /**
     * Long-side pixel limit worked out in setImage from the memory class, then capped at 740.
     */
    float maxSize;
    private ColorMatrix colorMatrix;
    private ColorMatrixColorFilter colorFilter;
    private Bitmap cacheBitmap;
    private Canvas strokeCanvas;
    private Canvas baseCanvas;
    /**
     * Converts screen touches into base-image pixels using the current rotation and scale; created
     * in fitToView.
     */
    private PointMapper pointMapper;
    private Matrix viewMatrix;
    private Matrix imageMatrix;
    private float softPenBase;
    private float hardPenBase;
    /**
     * Created as an identity matrix in initCanvases and only read afterwards, because the base,
     * effect and stroke layers share one size.
     */
    private Matrix displayMatrix;
    /**
     * panOffsetX/Y hold the gesture anchor (the first finger, or the pinch midpoint) and
     * panDeltaX/Y hold the image offset relative to that anchor.
     */
    private float panOffsetX;
    private Paint cursorPaint;
    private Bitmap previewBitmap;
    private float panOffsetY;
    private Canvas previewCanvas;
    /**
     * Scale and finger distance when the pinch started; each pinch move scales relative to these.
     */
    private float zoomStartScale;
    private Paint previewPaint;
    private float zoomStartDistance;
    private Paint strokePaint;
    private float panDeltaX;
    private Paint fillPaint;
    private float panDeltaY;
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Dabs or path of the stroke in progress; endStroke copies them into a HistoryEntry and
     * beginStroke clears them.
     */
    private ArrayList<Stroke> currentStrokes;
    /**
     * Committed strokes in drawing order; each entry replays as one unit in undo, redo and
     * toggleInverted.
     */
    private ArrayList<HistoryEntry> history;
    float[] pointBuffer;
    /**
     * Width of baseBitmap in pixels, which is half the source width; dab coordinates, paths and
     * pen sizes all use this space.
     */
    private float imageWidth;
    private float imageHeight;
    private Paint guidePaint;
    private float offsetX;
    private float offsetY;
    private float scale;
    private float rotation;
    private float baseOffsetX;
    private float baseOffsetY;
    private float baseScale;
    private float baseRotation;
    /**
     * Cleared whenever a two-pointer event arrives, so the rest of a one-finger gesture neither
     * pans nor commits its stroke.
     */
    private boolean touchActive;
    /**
     * When set, strokes take the opposite add or remove action; the inverted flag flips it back.
     */
    private boolean recoverMode;
    /**
     * Values accepted by setRecoverMode.
     */
    public final int modeNormal;
    public final int modeAlternate;
    /**
     * Values for touchMode; the constructor starts in touchModeEffect.
     */
    public final int touchModeEffect;
    public final int touchModeBrush;
    public final int touchModeAdjust;
    private int penType;
    private boolean layersSwapped;
    /**
     * While true, onTouch ignores all input and onDraw skips every cursor overlay.
     */
    private boolean saving;
    private boolean memoryLow;
    private int offsetDirection;
    /**
     * Distance between the finger and the brush point, set by setOffset; it is subtracted from
     * touch positions before they are mapped.
     */
    private float cursorOffsetY;
    private float cursorOffsetX;
    /**
     * Set while getViewSS builds the drawing cache, so the brush cursor stays out of the snapshot.
     */
    private boolean snapshotting;
    public final int effectZero;
    public final int effectOne;
    public final int effectTwo;
    public final int effectThree;
    public final int effectFour;
    public final int effectFive;
    public final int effectSix;
    public final int effectSeven;
    public final int effectEight;
    public final int effectNine;
    public final int effectTen;
    public final int effectEleven;
    public final int effectTwelve;
    public final int effectThirteen;
    public final int effectFourteen;
    public final int effectFifteen;
    public final int effectSixteen;
    public final int effectSeventeen;
    public final int effectEighteen;
    public final int effectNineteen;
    private int effectType;
    public final int offsetNone;
    public final int offsetOne;
    public final int offsetTwo;
    public final int offsetThree;
    /**
     * Chooses what one-finger touches do: touchModeBrush paints, touchModeEffect with a centred
     * effect moves the effect centre, and touchModeAdjust pans.
     */
    private int touchMode;
    private float brightness;
    private int filterMode;
    /**
     * Opacity, from 0 to 254, of whatever colorPaintOpaque draws; applyFilters writes it into the
     * alpha factor of that paint's colour matrix.
     */
    private float layerAlpha;
    private float contrast;
    private float saturation;
    private float warmRed;
    private float warmGreen;
    private float warmBlue;
    private float hue;
    /**
     * Gradient colours for dabs on the mask, with inverted variants used when exactly one of
     * inverted and recoverMode is true; setSoftPenAlpha rewrites the alpha bytes of the first two
     * entries in place.
     */
    int[] strokeColors;
    int[] invertedStrokeColors;
    /**
     * Gradient colours for the cursor and the soft preview; setSoftGuideAlpha rewrites the alpha
     * bytes of their first two entries.
     */
    int[] penColors;
    int[] invertedPenColors;
    /**
     * The middle stop carries the pen hardness written by setPenHardness; the two outer stops stay
     * fixed.
     */
    float[] gradientStops;
    /**
     * These refer to one of the arrays above rather than to copies, so later alpha rewrites show
     * through them.
     */
    int[] activeColors;
    int[] activeStrokeColors;
    /**
     * Radius of a soft dab in base-image pixels; the hard pen width is the stroke width in the
     * same units.
     */
    private float softPenSize;
    private float hardPenSize;
    /**
     * Position of the last dab actually stamped, used to thin out dabs; beginStroke resets it to
     * 0.
     */
    int lastStrokeX;
    int lastStrokeY;
    /**
     * Raw screen position of the latest brush touch, where the free cursor is drawn.
     */
    float lastTouchPointX;
    float lastTouchPointY;
    /**
     * Fixed cursor position at the view centre, used in centred mode.
     */
    float brushOriginX;
    float brushOriginY;
    private boolean mirrorX;
    private boolean mirrorY;
    public final int penOff;
    public final int penOn;
    /**
     * 0 selects soft gradient dabs and 1 selects a hard path; setPenHardness sets it.
     */
    private int eraserType;
    private boolean showOriginal;
    private boolean showAdjusted;
    private boolean centeredMode;
    /**
     * Controls whether the free cursor is shown outside centred mode.
     */
    private boolean drawEnabled;
    /**
     * True for effect types 6 and 7, whose effect is placed around effectCenterX/Y and moved by
     * touch.
     */
    private boolean centerEffect;
    private boolean moving;
    float penHardness;
    private boolean inverted;
    private Context context;
    /**
     * Screen size from preferences, 300 when absent; fitToView fits the image into it.
     */
    private float prefWidth;
    private float prefHeight;
    private float viewWidth;
    private float viewHeight;
    private float prefMinSize;
    float cursorX;
    float cursorY;

    /**
     * Reads the screen size from preferences, loads the image from uri, and starts the effect
     * cursor at half the scaled width and a third of the scaled height.
     */
    public GraffitiView(Context context, Uri uri) {
        super(context);
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        this.scale = 1.0f;
        this.rotation = 0.0f;
        this.baseOffsetX = 0.0f;
        this.baseOffsetY = 0.0f;
        this.baseScale = 1.0f;
        this.baseRotation = 0.0f;
        this.touchActive = true;
        this.recoverMode = false;
        this.modeNormal = 0;
        this.modeAlternate = 2;
        this.touchModeEffect = 1;
        this.touchModeBrush = 0;
        this.touchModeAdjust = 3;
        this.penType = 0;
        this.layersSwapped = false;
        this.saving = false;
        this.memoryLow = false;
        this.offsetDirection = 0;
        this.cursorOffsetY = 0.0f;
        this.cursorOffsetX = 0.0f;
        this.snapshotting = false;
        this.effectZero = 0;
        this.effectOne = 1;
        this.effectTwo = 2;
        this.effectThree = 3;
        this.effectFour = 4;
        this.effectFive = 5;
        this.effectSix = 6;
        this.effectSeven = 7;
        this.effectEight = 8;
        this.effectNine = 9;
        this.effectTen = 10;
        this.effectEleven = 11;
        this.effectTwelve = 12;
        this.effectThirteen = 13;
        this.effectFourteen = 14;
        this.effectFifteen = 15;
        this.effectSixteen = 16;
        this.effectSeventeen = 17;
        this.effectEighteen = 18;
        this.effectNineteen = 19;
        this.effectType = 0;
        this.offsetNone = 0;
        this.offsetOne = 1;
        this.offsetTwo = 2;
        this.offsetThree = 3;
        this.touchMode = this.touchModeEffect;
        this.brightness = 0.0f;
        this.filterMode = 1;
        this.layerAlpha = 254.0f;
        this.contrast = 1.0f;
        this.saturation = 1.0f;
        this.warmRed = 0.0f;
        this.warmGreen = 0.0f;
        this.warmBlue = 0.0f;
        this.hue = 0.0f;
        this.strokeColors = new int[]{-1442840576, 1426063360, 0};
        this.invertedStrokeColors = new int[]{-1442840576, 1426063360, 0};
        this.penColors = new int[]{-2271267, -1998759971, 14505949};
        this.invertedPenColors = new int[]{-11281692, -2007770396, 5495524};
        this.gradientStops = new float[]{0.0f, 0.5f, 1.0f};
        this.activeColors = this.penColors;
        this.activeStrokeColors = this.strokeColors;
        this.softPenSize = 20.0f;
        this.hardPenSize = 40.0f;
        this.lastStrokeX = 0;
        this.lastStrokeY = 0;
        this.lastTouchPointX = 0.0f;
        this.lastTouchPointY = 0.0f;
        this.brushOriginX = 0.0f;
        this.brushOriginY = 0.0f;
        this.mirrorX = false;
        this.mirrorY = false;
        this.penOff = 0;
        this.penOn = 1;
        this.eraserType = 0;
        this.showOriginal = false;
        this.showAdjusted = false;
        this.centeredMode = false;
        this.drawEnabled = true;
        this.centerEffect = false;
        this.moving = false;
        this.penHardness = 0.5f;
        this.inverted = false;
        this.context = context;
        Resources res = context.getResources();
        SharedPreferences pref = PrefsHelper.getPreferences(this.context);
        // viewWidth and viewHeight start as the screen size and are replaced by the fitted image
        // size in fitToView.
        this.prefWidth = pref.getInt(res.getString(R.string.keyScreenWidth), 300);
        this.prefHeight = pref.getInt(res.getString(R.string.keyScreenHeight), 300);
        this.viewWidth = pref.getInt(res.getString(R.string.keyScreenWidth), 300);
        this.viewHeight = pref.getInt(res.getString(R.string.keyScreenHeight), 300);
        this.prefMinSize = pref.getInt(res.getString(R.string.keyScreenHeight), 300);
        // initPaints must run before setImage, because setImage reaches updateMatrices and
        // applyFilters, which use the matrices and paints it creates.
        this.initPaints();
        this.setImage(uri);
        // fitToView leaves baseRotation at 0, so this takes imageWidth; for example a 493-pixel
        // base at scale 2.19 puts cursorX near 540.
        float baseDim = this.baseRotation == 0.0f ? this.imageWidth : this.imageHeight;
        this.cursorX = baseDim * this.scale / 2.0f;
        this.cursorY = (this.baseRotation == 0.0f ? this.imageHeight : this.imageWidth) * this.scale / 3.0f;
        this.setOnTouchListener(this);
    }

    /**
     * Configures strokePaint for mode 1 (hard path) or fillPaint for mode 0 (soft dabs); any other
     * mode returns without changes. The mark removes mask through DST_OUT exactly when one of
     * inverted and erase is true, so toggling inversion flips the action of every stroke. It also
     * sets the preview colour or style, with preview alpha 100 for hard strokes and 125 for soft
     * ones.
     */
    private void configurePaint(int mode, boolean erase, float size, int alpha) {
        Paint brush;
        int brushAlpha;
        if (mode != 0) {
            if (mode != 1) {
                return;
            }
            if ((!this.inverted && erase) || (this.inverted && !erase)) {
                this.strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                this.previewPaint.setColor(ContextCompat.getColor(this.context, R.color.recoverColor));
            } else {
                this.strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                this.previewPaint.setColor(ContextCompat.getColor(this.context, R.color.brushColor));
            }
            this.strokePaint.setStrokeWidth(size);
            this.strokePaint.setAlpha(alpha);
            this.previewPaint.setStyle(Paint.Style.STROKE);
            this.previewPaint.setStrokeWidth(size);
            brush = this.previewPaint;
            brushAlpha = 100;
        } else {
            if ((!this.inverted && erase) || (this.inverted && !erase)) {
                this.fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                this.activeColors = this.invertedPenColors;
                this.activeStrokeColors = this.invertedStrokeColors;
            } else {
                this.fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                this.activeColors = this.penColors;
                this.activeStrokeColors = this.strokeColors;
            }
            // Rewrites the alpha bytes of the shared stroke colour arrays in place;
            // replaySoftStrokes calls here before each dab so the arrays carry that dab's alpha.
            this.setSoftPenAlpha(alpha);
            this.previewPaint.setStyle(Paint.Style.FILL);
            brush = this.previewPaint;
            brushAlpha = 125;
        }
        brush.setAlpha(brushAlpha);
    }

    /**
     * Used when a brush gesture turns into a pinch: the unfinished stroke's dabs were already
     * stamped on the mask, so they are dropped and the mask is rebuilt from history.
     */
    private void clearPending() {
        this.currentStrokes.clear();
        this.redrawHistory();
        this.clearPreview();
    }

    /**
     * Stamps evenly spaced dabs along the segment from the anchor to the current touch point, so
     * fast moves leave no gaps, then moves the anchor to that point. Touch positions are shifted
     * by the cursor offset, optionally mirrored, and converted to base-image pixels by removing
     * the pan offset and dividing by scale. It also restores the free cursor if a pinch had hidden
     * it.
     */
    private void interpolateStroke(MotionEvent event, Path path) {
        float posX = event.getX();
        float posY = event.getY() - this.cursorOffsetY;
        posX -= this.cursorOffsetX;
        if (!this.drawEnabled) {
            this.setDrawFlags(true, false);
        }

        // rawScale is the zoom relative to the fitted scale; the mirror branches reflect the point
        // across the zoomed view and add twice the pan offset.
        float rawScale = this.scale / this.baseScale;
        float adjustedY = posY;
        if (this.mirrorY) {
            adjustedY = (this.viewHeight * rawScale - posY) + this.offsetY * 2.0f;
        }

        posX = this.mirrorX ? (this.viewWidth * rawScale - posX) + this.offsetX * 2.0f : posX;
        float deltaX = this.offsetX / this.scale * -1.0f + posX / this.scale - this.anchorX;
        float deltaY = this.offsetY / this.scale * -1.0f + adjustedY / this.scale - this.anchorY;
        // fill the gap since the last point with evenly spaced dabs
        int spacing = Math.round((float) Math.sqrt(deltaX * deltaX + deltaY * deltaY) / Math.max(this.softPenSize / 5.0f, 1.0f));
        // The step is a fifth of the soft radius, at least 1 pixel, and at least one dab is drawn
        // even without movement. Example: anchor (100, 100) and point (130, 140) give a delta of
        // (30, 40), which is 50 long; radius 50 gives a step of 10, so spacing is 5 and dabs land
        // at (100, 100), (106, 108) and so on up to (124, 132), with the endpoint drawn first by
        // the next call.
        if (spacing < 1) {
            spacing = 1;
        }

        for (int i = 0; i < spacing; ++i) {
            int drawX = (int) (this.anchorX + deltaX * i / spacing);
            int drawY = (int) (this.anchorY + deltaY * i / spacing);
            this.drawStrokePoint(drawX, drawY, event, path);
        }

        // The anchor jumps to the new point once per move event, not once per dab.
        this.anchorX = posX / this.scale + (this.offsetX * -1.0f / this.scale);
        this.anchorY = adjustedY / this.scale + (this.offsetY * -1.0f / this.scale);
    }

    /**
     * Sets the dab anchor to the touch-down point in base-image pixels, using the same offset and
     * mirroring as interpolateStroke, and prepares paints for the current pen. Because
     * lastStrokeX/Y restart at 0, the first soft dab is stamped only if its point lies more than
     * 0.4 of the radius from the image origin.
     */
    private void beginStroke(float posX, float posY) {
        float rawScale = this.scale / this.baseScale;
        float adjustedY = posY - this.cursorOffsetY;
        posX -= this.cursorOffsetX;
        if (this.mirrorY) {
            adjustedY = (this.viewHeight * rawScale - adjustedY) + this.offsetY * 2.0f;
        }

        if (this.mirrorX) {
            posX = (this.viewWidth * rawScale - posX) + this.offsetX * 2.0f;
        }

        this.anchorX = posX / this.scale + (this.offsetX * -1.0f / this.scale);
        this.anchorY = adjustedY / this.scale + (this.offsetY * -1.0f / this.scale);
        this.lastStrokeX = 0;
        this.lastStrokeY = 0;
        this.currentStrokes.clear();
        this.configurePaint(this.eraserType, this.recoverMode, this.hardPenSize, this.softAlpha);
    }

    /**
     * Commits the stroke. Hidden entries are discarded first so history stays linear. A hard pen's
     * whole path is then drawn once onto the mask and stored as a single Stroke, and the marks
     * become one HistoryEntry. Finally the effect is recomposed with the new mask and the preview
     * is cleared.
     */
    private void endStroke() {
        if (this.undoSteps != 0) {
            // Example: with 6 entries and undoSteps 2, the loop removes entries until 4 remain,
            // and undoSteps returns to 0.
            int dropCount = this.history.size();

            while (this.history.size() > dropCount - this.undoSteps && this.history.size() != 0) {
                this.history.remove(this.history.size() - 1);
            }
            this.undoSteps = 0;
        }

        if (this.eraserType == 1) {
            this.strokeCanvas.drawPath(this.path, this.strokePaint);
            Stroke stroke = new Stroke(this.recoverMode, 0, 0.0f, 0, 0, this.softAlpha, null, this.penHardness, this.hardPenSize, this.path);
            this.currentStrokes.add(stroke);
        }

        // Type 0 marks soft dabs and type 1 a hard path, and replays choose the drawing routine by
        // it. The entry copies currentStrokes, so clearing that list at the next beginStroke
        // leaves the entry intact.
        this.history.add(new HistoryEntry(this.eraserType == 0 ? 0 : 1, this.currentStrokes));
        ((AEdit) this.context).setRedoDisabled(false);
        // Hides the free cursor until the next move or pinch end shows it again.
        this.setDrawFlags(false, false);
        this.composeLayers();
        this.clearPreview();
        this.invalidate();
    }

    /**
     * Prepares guidePaint for the cursor drawn in onDraw. The soft pen gets a radial gradient with
     * the pen colours and hardness stops, centred on the brush origin in centred mode without an
     * offset, and on the offset touch point otherwise; the hard pen gets a flat pen colour at
     * softAlpha. The shader and alpha are reset first so that a gradient does not linger after
     * switching to the hard pen.
     */
    private void updateCursorPaint() {
        this.guidePaint.setShader(null);
        this.guidePaint.setAlpha(255);
        if (this.eraserType != 0) {
            if (this.eraserType == 1) {
                if ((!this.inverted && this.recoverMode) || (this.inverted && !this.recoverMode)) {
                    this.guidePaint.setColor(this.invertedPenColors[0]);
                } else {
                    this.guidePaint.setColor(this.penColors[0]);
                }

                this.guidePaint.setAlpha(this.softAlpha);
            }
        } else {
            if ((!this.inverted && this.recoverMode) || (this.inverted && !this.recoverMode)) {
                this.activeColors = this.invertedPenColors;
            } else {
                this.activeColors = this.penColors;
            }

            RadialGradient gradient;
            if (this.centeredMode && this.cursorOffsetY == 0.0f) {
                gradient = new RadialGradient(this.brushOriginX, this.brushOriginY, this.scale * this.softPenSize,
                        this.activeColors, this.gradientStops, Shader.TileMode.CLAMP);
                this.guidePaint.setShader(gradient);
            } else {
                gradient = new RadialGradient(this.lastTouchPointX - this.cursorOffsetX, this.lastTouchPointY - this.cursorOffsetY,
                        this.softPenSize * this.scale, this.activeColors, this.gradientStops, Shader.TileMode.CLAMP);
                this.guidePaint.setShader(gradient);
            }
        }

        this.invalidate();
    }

    /**
     * True for any multiple of 90 degrees, including 0 and negative angles such as -180.
     */
    private boolean isRightAngle() {
        return this.rotation % 90.0f == 0.0f;
    }

    /**
     * Runs for each interpolated point. The soft pen stamps a gradient dab on the mask, and
     * records it for replay, only when the point is more than 0.4 of the radius from the last
     * stamped dab; the preview circle is drawn at every point. With radius 50, points closer than
     * 20 pixels to the last dab are skipped. The hard pen redraws its whole path so far onto the
     * preview, because the real path is drawn only in endStroke.
     */
    private void drawStrokePoint(int drawX, int drawY, MotionEvent event, Path path) {
        int deltaX = Math.abs(this.lastStrokeX - drawX);
        int deltaY = Math.abs(this.lastStrokeY - drawY);
        float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        this.previewPaint.setShader(null);
        if (this.eraserType != 0) {
            if (this.eraserType == 1) {
                this.previewCanvas.drawPath(path, this.previewPaint);
            }
        } else {
            if (distance > this.softPenSize * 0.4f) {
                RadialGradient gradient;
                gradient = new RadialGradient(drawX, drawY, this.softPenSize, this.activeStrokeColors, this.gradientStops, Shader.TileMode.CLAMP);
                this.fillPaint.setShader(gradient);
                this.strokeCanvas.drawCircle(drawX, drawY, this.softPenSize, this.fillPaint);
                Stroke stroke = new Stroke(this.recoverMode, 0, 0.0f, drawX, drawY, this.softAlpha, this.activeStrokeColors, this.penHardness, this.softPenSize, null);
                this.currentStrokes.add(stroke);
                this.lastStrokeX = drawX;
                this.lastStrokeY = drawY;
            }

            RadialGradient previewGradient =
                    new RadialGradient(drawX, drawY, this.softPenSize, this.activeColors, this.gradientStops, Shader.TileMode.CLAMP);
            this.previewPaint.setShader(previewGradient);
            this.previewCanvas.drawCircle(drawX, drawY, this.softPenSize, this.previewPaint);
        }

        // The cursor follows the raw finger position, not the base-image point.
        this.lastTouchPointX = event.getX();
        this.lastTouchPointY = event.getY();
    }

    /**
     * Redraws recorded hard strokes, restoring each one's erase flag, width and alpha before
     * drawing its path. Whether a stroke adds or removes mask is decided again against the current
     * inverted flag.
     */
    private void replayHardStrokes(ArrayList<Stroke> strokes) {
        for (Stroke stroke : strokes) {
            this.configurePaint(1, stroke.erase, stroke.radius, stroke.alpha);
            this.strokeCanvas.drawPath(stroke.path, this.strokePaint);
        }
    }

    /**
     * Redraws recorded dabs. configurePaint writes each dab's alpha into the shared colour arrays
     * that stroke.colors refers to, so the gradient built next carries that dab's opacity, and the
     * middle stop uses the dab's own hardness rather than the current one.
     */
    private void replaySoftStrokes(ArrayList<Stroke> strokes) {
        float[] stops = new float[]{0.0f, 0.5f, 1.0f};
        for (Stroke stroke : strokes) {
            this.configurePaint(0, stroke.erase, stroke.radius, stroke.alpha);
            stops[1] = stroke.hardness;
            RadialGradient gradient = new RadialGradient(stroke.x, stroke.y, stroke.radius, stroke.colors, stops, Shader.TileMode.CLAMP);
            this.fillPaint.setShader(gradient);
            this.strokeCanvas.drawCircle(stroke.x, stroke.y, stroke.radius, this.fillPaint);
        }
    }

    /**
     * Builds three matrices (saturation with brightness and warmth, then contrast, then hue) and
     * chains them with postConcat, so a colour passes through them in that order.
     */
    private ColorMatrix buildColorMatrix(
            int mode, float brightness, float contrast, float warmRed, float warmGreen, float warmBlue, float saturation, float hue
    ) {
        ColorMatrix finalMatrix = new ColorMatrix();
        ColorMatrix brightnessMatrix = new ColorMatrix();
        ColorMatrix colorMatrix = new ColorMatrix();
        ColorMatrix hueMatrix = new ColorMatrix();
        // Saturation blends each channel between its own value (saturation 1) and the luminance
        // from the 0.2126/0.7152/0.0722 weights (saturation 0); values above 1 push colours away
        // from grey. Brightness and warmth are added per channel on the 0 to 255 scale.
        float inverseSaturation = 1.0f - saturation;
        float luminanceR = 0.212671f * inverseSaturation;
        float luminanceG = 0.71516f * inverseSaturation;
        float luminanceB = inverseSaturation * 0.072169f;
        float[] brightnessArray = new float[]{
                luminanceR + saturation, luminanceG, luminanceB, 0.0f, brightness + warmRed,
                luminanceR, luminanceG + saturation, luminanceB, 0.0f, brightness + warmGreen,
                luminanceR, luminanceG, luminanceB + saturation, 0.0f, brightness + warmBlue,
                0.0f, 0.0f, 0.0f, 1.0f, 0.0f
        };
        brightnessMatrix.set(brightnessArray);

        // The hue matrix mixes channels cyclically, with weights from cosines 120 degrees apart
        // that are clamped at 0 and normalised to sum to 1. Hue 0 gives weights (1, 0, 0), the
        // identity; hue 120 gives (0, 1, 0), so red takes the green input, green takes blue and
        // blue takes red. total never reaches zero, because one of the three angles is always
        // within 60 degrees, which gives a cosine of at least 0.5.
        float maxR = Math.max(0.0f, (float) Math.cos(hue / 360.0f * 2.0f * Math.PI));
        float maxG = Math.max(0.0f, (float) Math.cos((hue - 120.0f) / 360.0f * 2.0f * Math.PI));
        float maxB = Math.max(0.0f, (float) Math.cos((hue - 240.0f) / 360.0f * 2.0f * Math.PI));
        float total = maxR + maxG + maxB;
        float[] hueArray = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f};
        float normR = maxR / total;
        hueArray[12] = normR;
        hueArray[6] = normR;
        hueArray[0] = normR;
        float normG = maxG / total;
        hueArray[10] = normG;
        hueArray[7] = normG;
        hueArray[1] = normG;
        float normB = maxB / total;
        hueArray[11] = normB;
        hueArray[5] = normB;
        hueArray[2] = normB;
        hueMatrix.set(hueArray);

        // Contrast scales around mid-grey 127.5: with contrast 1.5 the offset is -63.75, so 127.5
        // stays 127.5 while 200 becomes 236.25.
        float contrastOffset = (-0.5f * contrast + 0.5f) * 255.0f;
        float[] contrastArray = new float[]{
                contrast, 0.0f, 0.0f, 0.0f, contrastOffset,
                0.0f, contrast, 0.0f, 0.0f, contrastOffset,
                0.0f, 0.0f, contrast, 0.0f, contrastOffset,
                0.0f, 0.0f, 0.0f, 1.0f, 0.0f
        };
        colorMatrix.set(contrastArray);

        finalMatrix.reset();
        finalMatrix.postConcat(brightnessMatrix);
        finalMatrix.postConcat(colorMatrix);
        finalMatrix.postConcat(hueMatrix);
        return finalMatrix;
    }

    /**
     * colorPaint uses alpha 254 and colorPaintOpaque 255.
     */
    private void initPaints() {
        this.cursorColor = ContextCompat.getColor(this.context, R.color.brushColor);
        this.viewMatrix = new Matrix();
        this.imageMatrix = new Matrix();
        this.basePaint = new Paint();
        this.basePaint.setAntiAlias(true);
        this.basePaint.setFilterBitmap(true);
        this.colorPaint = new Paint(Paint.DITHER_FLAG);
        this.colorPaint.setFilterBitmap(true);
        this.colorPaint.setAlpha(254);
        this.colorPaintOpaque = new Paint(Paint.DITHER_FLAG);
        this.colorPaintOpaque.setAlpha(255);
        this.colorPaintOpaque.setFilterBitmap(true);
        // compPaint never gets a colour filter in this class, so layers drawn with it appear
        // unadjusted.
        this.compPaint = new Paint(Paint.DITHER_FLAG);
        this.compPaint.setAlpha(254);
        this.compPaint.setFilterBitmap(true);
        this.colorPaint.setFilterBitmap(true);
        this.cursorPaint = new Paint();
        this.cursorPaint.setColor(Color.WHITE);
        this.cursorPaint.setStyle(Paint.Style.STROKE);
        this.cursorPaint.setAlpha(255);
        this.cursorPaint.setAntiAlias(true);
    }

    /**
     * Sets warmth and brightness to 0 and contrast to 1, reapplying the filter each time; hue and
     * saturation keep their values.
     */
    private void resetFilters() {
        this.resetWarmth();
        this.resetBrightness();
        this.resetContrast();
        this.setFilterMode(this.filterMode);
    }

    /**
     * Must run after fitToView, because it wraps the existing base and stroke bitmaps. Both pen
     * size bases come from the longer side: a fifth of it for the soft pen and two fifths for the
     * hard pen, each starting at 50 percent. Example: a 493 by 370 base gives bases 98.6 and 197.2
     * and sizes 49.3 and 98.6.
     */
    private void initCanvases() {
        float softBase = (this.imageWidth > this.imageHeight ? this.imageWidth : this.imageHeight) / 5.0f;
        float hardBase = (!(this.imageWidth > this.imageHeight) ? this.imageHeight : this.imageWidth) / 5.0f * 2.0f;
        this.softPenBase = softBase;
        this.hardPenBase = hardBase;
        this.softPenSize = softBase / 100.0f * 50.0f;
        this.hardPenSize = hardBase / 100.0f * 50.0f;
        this.displayMatrix = new Matrix();
        this.currentStrokes = new ArrayList<>();
        this.history = new ArrayList<>();
        this.previewBitmap = Bitmap.createBitmap(this.baseBitmap.getWidth(), this.baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        this.previewCanvas = new Canvas(this.previewBitmap);
        this.baseCanvas = new Canvas(this.baseBitmap);
        this.strokeCanvas = new Canvas(this.strokeBitmap);
        // The cursor starts at the centre of the fitted view.
        this.lastTouchPointX = (this.baseRotation == 0.0f ? this.viewWidth : this.viewHeight) / 2.0f;
        this.lastTouchPointY = (this.baseRotation == 0.0f ? this.viewHeight : this.viewWidth) / 2.0f;
        this.brushOriginX = this.lastTouchPointX;
        this.brushOriginY = this.lastTouchPointY;
        this.previewPaint = new Paint();
        this.previewPaint.setStyle(Paint.Style.FILL);
        this.previewPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.previewPaint.setAntiAlias(true);
        this.previewPaint.setDither(true);
        this.previewPaint.setStrokeJoin(Paint.Join.ROUND);
        this.previewPaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint = new Paint();
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setDither(true);
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint.setStrokeWidth(this.hardPenSize);
        this.strokePaint.setColor(Color.BLACK);
        this.fillPaint = new Paint();
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setDither(true);
        this.guidePaint = new Paint();
        this.previewPaint.setStyle(Paint.Style.FILL);
        this.previewPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.guidePaint.setAntiAlias(true);
        this.guidePaint.setDither(true);
        // Needs guidePaint, created just above, and the pen colour arrays.
        this.updateCursorPaint();
        this.eraserPaint = new Paint();
        this.eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        this.eraserPaint.setAntiAlias(true);
        this.eraserPaint.setDither(true);
        this.eraserPaint.setAlpha(254);
        // First composition; the stroke layer is still transparent, so nothing is cut yet.
        this.composeLayers();
        // Centre of the half-size effect output, which is the space the effect centre is measured
        // in.
        this.effectCenterX = (int) this.imageWidth / 4;
        this.effectCenterY = (int) this.imageHeight / 4;
        // Sets softAlpha to 127 and writes it into the cursor colours.
        this.setColorAlpha(0.5f);
        this.invalidate();
    }

    /**
     * Called by undo after it decrements undoSteps: replays only the entry that just became
     * visible, on top of the current mask, without a rebuild. Example: with 5 entries and
     * undoSteps going from 2 to 1, entry 3 is replayed.
     */
    private void redrawLastStroke() {
        HistoryEntry entry = this.history.get(this.history.size() - this.undoSteps - 1);
        int type = entry.type;
        ArrayList<Stroke> strokes = entry.strokes;
        if (type == 0) {
            this.replaySoftStrokes(strokes);
        } else {
            this.replayHardStrokes(strokes);
        }
    }

    /**
     * Rebuilds the mask from scratch by replaying the visible entries in order. Fresh bitmaps are
     * made once before the first replay, or directly when every entry is hidden; resetBitmaps
     * composes the effect before the replays run.
     */
    private void redrawHistory() {
        if (this.undoSteps == this.history.size()) {
            this.resetBitmaps();
        }

        for (int i = 0; i < this.history.size() - this.undoSteps; ++i) {
            HistoryEntry entry = this.history.get(i);
            if (i == 0) {
                this.resetBitmaps();
            }

            int type = entry.type;
            ArrayList<Stroke> strokes = entry.strokes;
            if (type == 0) {
                this.replaySoftStrokes(strokes);
            } else {
                this.replayHardStrokes(strokes);
            }
        }
    }

    /**
     * Accepts null or an already recycled bitmap without error.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        // Requests a collection on every call, even when nothing was recycled.
        System.gc();
    }

    /**
     * Replaces the base and stroke layers with new transparent bitmaps of the current image size
     * and builds new canvases for them. With inversion on, the stroke layer is filled black, so
     * the whole effect is cut away at first and painting then removes mask to bring it back.
     */
    private void resetBitmaps() {
        this.baseBitmap.recycle();
        this.baseBitmap = Bitmap.createBitmap((int) this.imageWidth, (int) this.imageHeight, Bitmap.Config.ARGB_8888);
        this.strokeCanvas = null;
        this.strokeBitmap.recycle();
        this.strokeBitmap = Bitmap.createBitmap(this.baseBitmap.getWidth(), this.baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        this.baseCanvas = new Canvas(this.baseBitmap);
        this.strokeCanvas = new Canvas(this.strokeBitmap);
        if (this.inverted) {
            this.strokeCanvas.drawColor(Color.BLACK);
        }

        this.composeLayers();
        this.clearPreview();
    }

    /**
     * Only clears the pixels; the preview bitmap itself is kept and reused.
     */
    private void clearPreview() {
        this.previewBitmap.eraseColor(Color.TRANSPARENT);
    }

    /**
     * Loads the source and sets up every layer in a fixed order, because each step uses sizes set
     * by the one before it. If the loader returns null, the activity is told and no layers are
     * created.
     */
    private void setImage(Uri uri) {
        this.maxSize = 3000.0f;

        // shrink the working size until the buffers fit into 40% of the memory class
        int memoryLimit = ((ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024 / 100 * 40;
        // bufferBytes assumes eight square ARGB buffers of side maxSize. Example: a memory class
        // of 256 gives a limit of 107374160 bytes; 3000 shrinks five times to about 1771.5, which
        // rounds to 1771 and then to 1770.
        float bufferBytes = this.maxSize * this.maxSize * 4.0f * 8.0f;

        while (bufferBytes > memoryLimit) {
            this.maxSize *= 0.9f;
            bufferBytes = this.maxSize * this.maxSize * 4.0f * 8.0f;
        }

        // Integer division rounds down to a multiple of 10.
        this.maxSize = Math.round(this.maxSize) / 10 * 10;
        this.recycleBitmap(this.sourceBitmap);
        System.gc();
        if (this.pointBuffer != null) {
            this.pointBuffer = null;
        }

        this.pointBuffer = new float[]{0.0f, 0.0f};
        // After a crop, the image comes from the loader's crop source instead of the uri.
        if (((AEdit) this.context).fromCrop) {
            this.sourceBitmap = ImageLoader.loadCroppedBitmap(this.context, this.maxSize);
        } else {
            this.sourceBitmap = ImageLoader.loadBitmap(this.context, uri, this.maxSize);
        }

        if (this.sourceBitmap == null) {
            ((AEdit) this.context).onLoadFailed();
        } else {
            float imgWidth = this.sourceBitmap.getWidth();
            float imgHeight = this.sourceBitmap.getHeight();
            // Whatever the memory allows, the working size is capped at 740.
            if (this.maxSize > 740.0f) {
                this.maxSize = 740.0f;
            }

            // Small images are scaled up until the shorter side reaches maxSize. Example: 400 by
            // 300 gives a factor of 740 / 300, about 2.47, and a 987 by 740 source.
            if (Math.max(imgWidth, imgHeight) < this.maxSize) {
                float scale = Math.max(this.maxSize / Math.max(imgWidth, imgHeight), this.maxSize / Math.min(imgWidth, imgHeight));
                this.sourceBitmap = Bitmap.createScaledBitmap(this.sourceBitmap, Math.round(imgWidth * scale), Math.round(imgHeight * scale), true);
            }

            // Decoded images in any other config are replaced by a mutable ARGB_8888 copy.
            if (this.sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                this.sourceBitmap = this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }

            // Layers work at half the source size, and onDraw and getSaveImg scale the source by a
            // further half to match. Example: 987 by 740 gives 493.5 by 370, which the bitmaps
            // truncate to 493 by 370.
            this.imageWidth = this.sourceBitmap.getWidth() / 2.0f;
            this.imageHeight = this.sourceBitmap.getHeight() / 2.0f;
            // The effect needs only the source and the image size, so it can be rendered before
            // baseBitmap exists.
            this.setEffectImage(this.effectType);
            this.baseBitmap = Bitmap.createBitmap((int) this.imageWidth, (int) this.imageHeight, Bitmap.Config.ARGB_8888);
            // fitToView reads baseBitmap and creates strokeBitmap, and initCanvases then wraps
            // both in canvases.
            this.fitToView();
            this.initCanvases();
            this.resetFilters();
        }
    }

    /**
     * Replaces the alpha byte of the first two cursor colours in both palettes, keeping each
     * colour's low 24 bits, while the third colour keeps its own alpha. The hex round trip gives
     * back the same number: 127 becomes "7f" and then 127 again.
     */
    private void setSoftGuideAlpha(int alpha) {
        int baseColor = this.penColors[0] & 16777215;
        String alphaHex = Integer.toHexString(alpha);
        System.out.println(alphaHex);
        int alphaValue = Integer.decode("0x" + alphaHex);
        this.penColors[0] = baseColor + (alphaValue << 24);
        this.invertedPenColors[0] = (this.invertedPenColors[0] & 16777215) + (alphaValue << 24);
        this.penColors[1] = (this.penColors[1] & 16777215) + (alphaValue << 24);
        this.invertedPenColors[1] = (this.invertedPenColors[1] & 16777215) + (alphaValue << 24);
    }

    /**
     * Does the same for the dab colours at 40 percent of the given alpha; 127 becomes 50, so the
     * first two stroke colours get alpha 50.
     */
    private void setSoftPenAlpha(int alpha) {
        int baseColor = this.strokeColors[0] & 16777215;
        String alphaHex = Integer.toHexString((int) (alpha * 0.4f));
        System.out.println(alphaHex);
        int alphaValue = Integer.decode("0x" + alphaHex);
        this.strokeColors[0] = baseColor + (alphaValue << 24);
        this.invertedStrokeColors[0] = (this.invertedStrokeColors[0] & 16777215) + (alphaValue << 24);
        this.strokeColors[1] = (this.strokeColors[1] & 16777215) + (alphaValue << 24);
        this.invertedStrokeColors[1] = (this.invertedStrokeColors[1] & 16777215) + (alphaValue << 24);
    }

    /**
     * Recomputes both screen transforms from rotation, scale and pan offset: rotate about the
     * centre of the scaled image, scale, then translate. imageMatrix uses half the scale because
     * the source is twice the base size; its pivot works out to the same point, so both bitmaps
     * cover the same screen rectangle. The null checks cover calls made before initPaints has
     * created the matrices.
     */
    private void updateMatrices() {
        float pivotX;
        float pivotY;
        if (this.viewMatrix != null) {
            this.viewMatrix.reset();
            pivotX = this.imageWidth * this.scale / 2.0f;
            pivotY = this.imageHeight * this.scale / 2.0f;
            this.viewMatrix.preRotate(this.rotation, pivotX, pivotY);
            this.viewMatrix.preScale(this.scale, this.scale);
            this.viewMatrix.postTranslate(this.offsetX, this.offsetY);
        }

        if (this.imageMatrix != null) {
            float halfScale = this.scale / 2.0f;
            this.imageMatrix.reset();
            pivotX = this.imageWidth * 2.0f * halfScale / 2.0f;
            pivotY = this.imageHeight * 2.0f * halfScale / 2.0f;
            this.imageMatrix.preRotate(this.rotation, pivotX, pivotY);
            this.imageMatrix.preScale(halfScale, halfScale);
            this.imageMatrix.postTranslate(this.offsetX, this.offsetY);
        }
    }

    /**
     * Used after a pinch that zoomed below the fitted scale: restores scale and offset, and
     * restores rotation only when it is not a multiple of 90 degrees.
     */
    public void restoreBaseTransform() {
        if (!this.isRightAngle()) {
            this.rotation = this.baseRotation;
        }

        this.scale = this.baseScale;
        this.offsetX = this.baseOffsetX;
        this.offsetY = this.baseOffsetY;
        this.updateMatrices();
        this.invalidate();
    }

    /**
     * Brings back the most recently hidden history entry by replaying it on top of the mask.
     * Returns 40 when nothing is hidden, 41 when this call made every entry visible again, and 30
     * otherwise.
     */
    public int undo() {
        if (this.undoSteps <= 0) {
            return 40;
        } else {
            --this.undoSteps;
            this.redrawLastStroke();
            return this.undoSteps == 0 ? 41 : 30;
        }
    }

    /**
     * Hides one more entry from the end of history and rebuilds the mask from the remaining
     * entries. Returns 20 when every entry is already hidden, 21 when this call hid the last
     * visible one, and 10 otherwise.
     */
    public int redo() {
        if (this.undoSteps < this.history.size()) {
            ++this.undoSteps;
            this.redrawHistory();
            return this.undoSteps == this.history.size() ? 21 : 10;
        } else {
            return 20;
        }
    }

    /**
     * Fits the base image inside the preference screen size and records that transform as the base
     * that resets return to. Example: a 493 by 370 base on a 1080 by 1500 screen gives scale
     * min(2.19, 4.05) = 2.19 and a view of 1080 by 810. Because the view is exactly the scaled
     * image, offsetX and offsetY come out as 0.
     */
    public void fitToView() {
        this.imageWidth = this.baseBitmap.getWidth();
        this.imageHeight = this.baseBitmap.getHeight();
        this.pointMapper = new PointMapper(this.imageWidth, this.imageHeight);
        this.rotation = 0.0f;
        this.scale = Math.min(this.prefWidth / this.imageWidth, this.prefHeight / this.imageHeight);
        this.viewWidth = this.imageWidth * this.scale;
        this.viewHeight = this.imageHeight * this.scale;
        this.offsetX = (this.viewWidth - this.imageWidth * this.scale) / 2.0f;
        this.offsetY = (this.viewHeight - this.imageHeight * this.scale) / 2.0f;
        this.baseRotation = this.rotation;
        this.baseScale = this.scale;
        this.baseOffsetX = this.offsetX;
        this.baseOffsetY = this.offsetY;
        // Outside the fit layout, the offsets are recomputed with the screen size as an extra
        // factor; the base offsets saved above keep the centred values, so resets return there.
        if (!AppUtils.isFitLayout(this.context)) {
            this.offsetX = (this.viewWidth - this.imageWidth * this.scale * this.prefWidth) / 2.0f;
            this.offsetY = (this.viewHeight - this.imageHeight * this.scale * this.prefHeight) / 2.0f;
        }

        this.updateMatrices();
        // Starts a fresh transparent stroke layer of base size; a failed allocation sets
        // memoryLow.
        this.recycleBitmap(this.strokeBitmap);

        try {
            this.strokeBitmap = Bitmap.createBitmap(this.baseBitmap.getWidth(), this.baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError error) {
            this.memoryLow = true;
        }

        this.overlayCanvas = null;
        this.overlayCanvas = new Canvas(this.strokeBitmap);
        this.overlayCanvas.drawColor(Color.argb(0, 0, 0, 0));
        this.invalidate();
    }

    /**
     * drawEnabled shows the free cursor, and enableCentered pins it to the brush origin; the guide
     * paint is rebuilt because its gradient centre depends on the mode.
     */
    public void setDrawFlags(boolean enableDrawing, boolean enableCentered) {
        this.drawEnabled = enableDrawing;
        this.centeredMode = enableCentered;
        this.updateCursorPaint();
        this.invalidate();
    }

    /**
     * Empties the mask and the whole history, then tells the activity that redo is unavailable.
     */
    public void clearAll() {
        this.resetBitmaps();
        this.history.clear();
        this.undoSteps = 0;
        this.currentStrokes.clear();
        this.invalidate();
        ((AEdit) this.context).setRedoDisabled(true);
    }

    public int getEraserType() {
        return this.eraserType;
    }

    public int getListSize() {
        return this.history.size();
    }

    public int getPenType() {
        return this.penType;
    }

    /**
     * Renders at full source resolution. viewScale is screen pixels per source pixel in the fitted
     * view. At the fitted transform, displayScale is 2 for the half-size base and sourceScale
     * is 1 for the source. Offsets are divided by the same factor. When memory runs out, the
     * result falls back to a screen-sized snapshot.
     */
    public Bitmap getSaveImg() {
        try {
            float viewScale = this.baseScale / 2.0f;
            Bitmap output = Bitmap.createBitmap(this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Matrix viewMatrix = new Matrix();
            float displayScale = this.scale / viewScale;
            viewMatrix.preRotate(this.rotation, this.imageWidth * displayScale / 2.0f, this.imageHeight * displayScale / 2.0f);
            viewMatrix.preScale(displayScale, displayScale);
            viewMatrix.postTranslate(this.offsetX / viewScale, this.offsetY / viewScale);
            Matrix sourceMatrix = new Matrix();
            float sourceScale = this.scale / 2.0f / viewScale;
            sourceMatrix.preRotate(this.rotation, this.imageWidth * displayScale / 2.0f, this.imageHeight * displayScale / 2.0f);
            sourceMatrix.preScale(sourceScale, sourceScale);
            sourceMatrix.postTranslate(this.offsetX / viewScale, this.offsetY / viewScale);
            // When layersSwapped is set, the source takes colorPaintOpaque with the layer alpha
            // and the masked layer takes colorPaint; otherwise the two paints swap roles.
            if (this.layersSwapped) {
                canvas.drawBitmap(this.sourceBitmap, sourceMatrix, this.colorPaintOpaque);
                canvas.drawBitmap(this.baseBitmap, viewMatrix, this.colorPaint);
            } else {
                canvas.drawBitmap(this.sourceBitmap, sourceMatrix, this.colorPaint);
                canvas.drawBitmap(this.baseBitmap, viewMatrix, this.colorPaintOpaque);
            }

            return output;
        } catch (OutOfMemoryError error) {
            return this.getViewSS();
        }
    }

    public float getViewH() {
        return this.viewHeight;
    }

    /**
     * Copies what the view currently draws, at screen size: snapshotting keeps cursors out while
     * the drawing cache is built, and the cache is copied before it is switched off. Returns null
     * when no cache could be built.
     */
    public Bitmap getViewSS() {
        this.snapshotting = true;
        this.invalidate();
        this.recycleBitmap(this.cacheBitmap);
        this.setDrawingCacheEnabled(true);
        this.cacheBitmap = this.getDrawingCache();
        if (this.cacheBitmap == null) {
            return null;
        } else {
            this.snapshotBitmap = Bitmap.createBitmap(this.cacheBitmap);
            this.setDrawingCacheEnabled(false);
            this.snapshotting = false;
            return this.snapshotBitmap;
        }
    }

    public float getViewW() {
        return this.viewWidth;
    }

    /**
     * Number of entries hidden at the end of history.
     */
    public int getBackSize() {
        return this.undoSteps;
    }

    /**
     * Recycles every bitmap the view owns and nulls it, along with the context and the main
     * paints; drawing, touch and save paths read these fields, so this belongs at the end of the
     * view's use.
     */
    public void release() {
        this.context = null;
        this.recycleBitmap(this.strokeBitmap);
        this.strokeBitmap = null;
        this.recycleBitmap(this.baseBitmap);
        this.baseBitmap = null;
        this.recycleBitmap(this.snapshotBitmap);
        this.snapshotBitmap = null;
        this.recycleBitmap(this.cacheBitmap);
        this.cacheBitmap = null;
        this.recycleBitmap(this.sourceBitmap);
        this.sourceBitmap = null;
        this.recycleBitmap(this.effectBitmap);
        this.effectBitmap = null;
        this.overlayCanvas = null;
        this.basePaint = null;
        this.colorPaint = null;
        this.colorPaintOpaque = null;
        this.pointMapper = null;
        this.cursorPaint = null;
        this.context = null;
    }

    /**
     * Native effect taking a source and an output bitmap, a radius and the effect type;
     * setEffectImage always passes a source scaled to the output's size.
     */
    public native void nativeBlur(Bitmap source, Bitmap output, int radius, int type);

    /**
     * Like nativeBlur, with a centre point in output pixels; used for types 6 and 7.
     */
    public native void nativeCenterEffect(Bitmap source, Bitmap output, int radius, int type, int centerX, int centerY);

    /**
     * Draws the source first and the masked effect layer on top. showOriginal draws a single layer
     * and stops. showAdjusted draws both layers with compPaint, which has no colour filter.
     * Otherwise the source takes the colour-adjusted colorPaint and the masked layer takes
     * colorPaintOpaque with its layer alpha. The stroke preview is drawn only during a stroke, and
     * any exception from the layer drawing is swallowed so the overlays still run.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (this.baseBitmap != null && this.sourceBitmap != null) {
                if (this.showOriginal) {
                    if (this.layersSwapped) {
                        canvas.drawBitmap(this.baseBitmap, this.viewMatrix, this.colorPaintOpaque);
                    } else {
                        canvas.drawBitmap(this.sourceBitmap, this.imageMatrix, this.colorPaint);
                    }

                    return;
                }

                if (this.showAdjusted) {
                    if (this.layersSwapped) {
                        canvas.drawBitmap(this.sourceBitmap, this.imageMatrix, this.compPaint);
                        canvas.drawBitmap(this.baseBitmap, this.viewMatrix, this.compPaint);
                    } else {
                        canvas.drawBitmap(this.sourceBitmap, this.imageMatrix, this.compPaint);
                        canvas.drawBitmap(this.baseBitmap, this.viewMatrix, this.compPaint);
                    }

                    return;
                }

                if (this.layersSwapped) {
                    canvas.drawBitmap(this.sourceBitmap, this.imageMatrix, this.colorPaint);
                    canvas.drawBitmap(this.baseBitmap, this.viewMatrix, this.colorPaintOpaque);
                } else {
                    canvas.drawBitmap(this.sourceBitmap, this.imageMatrix, this.colorPaint);
                    canvas.drawBitmap(this.baseBitmap, this.viewMatrix, this.colorPaintOpaque);
                }
            }

            if (this.strokeBitmap != null && this.drawing) {
                canvas.drawBitmap(this.previewBitmap, this.viewMatrix, this.previewPaint);
            }
        } catch (Exception ignored) {
        }

        // While saving, no cursor overlay is drawn.
        if (this.saving) {
            super.onDraw(canvas);
            return;
        }

        // While the effect centre is being dragged, a faint disc with a radius of 80 times the
        // scale marks it.
        if (this.centerEffect && this.moving) {
            this.cursorPaint.setStyle(Paint.Style.FILL);
            this.cursorPaint.setColor(Color.WHITE);
            this.cursorPaint.setAlpha(50);
            canvas.drawCircle(this.cursorX, this.cursorY, this.scale * 80.0f, this.cursorPaint);
        } else if (!this.snapshotting && this.touchMode == this.touchModeBrush) {
            // In centred mode the cursor stays at the brush origin. The soft cursor radius equals
            // the gradient radius and the hard cursor radius is half the line width, both scaled
            // to screen pixels.
            if (this.centeredMode && this.cursorOffsetY == 0.0f) {
                if (!this.drawing) {
                    float radius;
                    if (this.eraserType == 0) {
                        radius = this.softPenSize * this.scale;
                        canvas.drawCircle(
                                this.brushOriginX - this.cursorOffsetX * this.scale,
                                this.brushOriginY - this.cursorOffsetY,
                                radius,
                                this.guidePaint
                        );
                    } else if (this.eraserType == 1) {
                        radius = this.hardPenSize / 2.0f * this.scale;
                        canvas.drawCircle(
                                this.brushOriginX - this.cursorOffsetX * this.scale,
                                this.brushOriginY - this.cursorOffsetY,
                                radius,
                                this.guidePaint
                        );
                    }
                }
            } else {
                if ((this.drawEnabled || this.cursorOffsetY != 0.0f) && !this.drawing) {
                    float radius;
                    if (this.eraserType == 0) {
                        radius = this.softPenSize * this.scale;
                        canvas.drawCircle(
                                this.lastTouchPointX - this.cursorOffsetX * this.scale,
                                this.lastTouchPointY - this.cursorOffsetY,
                                radius,
                                this.guidePaint
                        );
                    } else if (this.eraserType == 1) {
                        radius = this.hardPenSize / 2.0f * this.scale;
                        canvas.drawCircle(
                                this.lastTouchPointX - this.cursorOffsetX * this.scale,
                                this.lastTouchPointY - this.cursorOffsetY,
                                radius,
                                this.guidePaint
                        );
                    }
                }

                // With a cursor offset, the finger gets a ring, a line to the brush point and a
                // dot, sized by the fitted scale; baseScale 2 gives radius 10.
                if (this.cursorOffsetY != 0.0f) {
                    this.cursorPaint.setStyle(Paint.Style.STROKE);
                    this.cursorPaint.setAlpha(100);
                    this.cursorPaint.setStrokeWidth(3.0f);
                    this.cursorPaint.setColor(this.cursorColor);
                    canvas.drawCircle(this.lastTouchPointX, this.lastTouchPointY, 10.0f / this.baseScale * 2.0f, this.cursorPaint);
                    this.cursorPaint.setStyle(Paint.Style.STROKE);
                    this.cursorPaint.setAlpha(80);
                    canvas.drawLine(
                            this.lastTouchPointX,
                            this.lastTouchPointY,
                            this.lastTouchPointX - this.cursorOffsetX,
                            this.lastTouchPointY - this.cursorOffsetY,
                            this.cursorPaint
                    );
                    this.cursorPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(this.lastTouchPointX, this.lastTouchPointY, 10.0f / this.baseScale * 2.0f, this.cursorPaint);
                }
            }
        }

        super.onDraw(canvas);
    }

    /**
     * Always reports the fitted image size, whatever the parent's measure specs allow.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.setMeasuredDimension((int) this.viewWidth, (int) this.viewHeight);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    /**
     * Input is ignored while saving. One pointer pans, moves the effect centre or paints,
     * depending on touchMode; two pointers pinch-zoom and pan; more pointers are ignored. Any
     * two-pointer event clears touchActive, which stops the rest of a one-finger gesture from
     * panning or committing its stroke.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (this.saving && this.memoryLow) {
            return false;
        } else if (this.saving) {
            return false;
        }

        int maskedAction = event.getActionMasked();
        int count = event.getPointerCount();
        int fingerIndex = event.getActionIndex();
        // With a single pointer, getAction equals the masked action.
        if (count == 1) {
            int action = event.getAction();
            // The adjust mode pans, the effect mode with a centred effect moves the effect centre,
            // and the brush mode paints. Any other mode ignores single-finger touches.
            if (this.touchMode != this.touchModeAdjust) {
                if (this.touchMode == this.touchModeEffect && this.centerEffect) {
                    this.cursorX = event.getX();
                    this.cursorY = event.getY();
                    // Returning true on ACTION_DOWN keeps the following move and up events coming
                    // to this listener.
                    if (action == MotionEvent.ACTION_DOWN) {
                        this.touchActive = true;
                        this.moving = true;
                        return true;
                    }

                    if (action == MotionEvent.ACTION_UP) {
                        this.moving = false;
                        if (this.touchActive) {
                            // Maps the finger, minus the pan and cursor offsets, into base-image
                            // pixels, then halves it into the half-size effect output before
                            // rendering again. Example: mapped (200, 150) puts the centre at (100,
                            // 75).
                            this.pointMapper.map(
                                    this.rotation,
                                    this.cursorX - this.offsetX - this.cursorOffsetX,
                                    this.cursorY - this.offsetY - this.cursorOffsetY,
                                    this.scale
                            );
                            this.effectCenterX = (int) this.pointMapper.mappedX / 2;
                            this.effectCenterY = (int) this.pointMapper.mappedY / 2;
                            this.setEffectImage(this.effectType);
                            this.composeLayers();
                        }
                    } else {
                        if (action != MotionEvent.ACTION_MOVE || !this.touchActive) {
                            return false;
                        }

                        this.moving = true;
                    }
                } else {
                    if (this.touchMode != this.touchModeBrush) {
                        return false;
                    }

                    this.cursorX = event.getX();
                    this.cursorY = event.getY();
                    if (action == MotionEvent.ACTION_DOWN) {
                        this.touchActive = true;
                        this.drawing = true;
                        // The path collects base-image points for the hard pen, while beginStroke
                        // sets the dab anchor for the soft pen; the activity receives 8 here and 0
                        // when the stroke ends.
                        this.path = new Path();
                        this.pointMapper.map(
                                this.rotation,
                                this.cursorX - this.offsetX - this.cursorOffsetX,
                                this.cursorY - this.offsetY - this.cursorOffsetY,
                                this.scale
                        );
                        this.path.moveTo((int) this.pointMapper.mappedX, (int) this.pointMapper.mappedY);
                        this.beginStroke(this.cursorX, this.cursorY);
                        ((AEdit) this.context).setLayerVisible(8);
                        return true;
                    }

                    if (action == MotionEvent.ACTION_UP) {
                        this.drawing = false;
                        // If a pinch cleared touchActive during the stroke, the stroke is
                        // discarded and the mask rebuilt instead of committed.
                        if (this.touchActive) {
                            this.pointMapper.map(
                                    this.rotation,
                                    this.cursorX - this.offsetX - this.cursorOffsetX,
                                    this.cursorY - this.offsetY - this.cursorOffsetY,
                                    this.scale
                            );
                            this.path.lineTo((int) this.pointMapper.mappedX, (int) this.pointMapper.mappedY);
                            this.endStroke();
                        } else {
                            this.path.reset();
                            this.clearPending();
                        }

                        this.invalidate();
                        ((AEdit) this.context).setLayerVisible(0);
                        return false;
                    }

                    if (action != MotionEvent.ACTION_MOVE) {
                        return false;
                    }

                    // The path grows on every move for the hard pen, and interpolateStroke stamps
                    // dabs for the soft pen.
                    if (this.touchActive) {
                        this.pointMapper.map(
                                this.rotation,
                                this.cursorX - this.offsetX - this.cursorOffsetX,
                                this.cursorY - this.offsetY - this.cursorOffsetY,
                                this.scale
                        );
                        this.path.lineTo(this.pointMapper.mappedX, this.pointMapper.mappedY);
                        this.interpolateStroke(event, this.path);
                        this.invalidate();
                    }
                }
            } else {
                this.lastTouchX = event.getX();
                this.lastTouchY = event.getY();
                // panDelta is the image offset relative to the finger, so each move sets offset =
                // finger + delta and the grabbed point stays under the finger. Example: offset 0
                // and a touch at 200 give delta -200, and moving to 250 gives offset 50.
                if (action == MotionEvent.ACTION_DOWN) {
                    this.touchActive = true;
                    this.panOffsetX = event.getX();
                    this.panOffsetY = event.getY();
                    this.panDeltaX = this.offsetX - this.panOffsetX;
                    this.panDeltaY = this.offsetY - this.panOffsetY;
                    return true;
                }

                if (action == MotionEvent.ACTION_UP) {
                    if (this.touchActive) {
                        this.panOffsetX = event.getX() - this.offsetX;
                        this.panOffsetY = event.getY() - this.offsetY;
                    }

                    return false;
                }

                if (action != MotionEvent.ACTION_MOVE || !this.touchActive) {
                    return false;
                }

                // The panOffset terms cancel, which leaves lastTouch + panDelta.
                this.offsetX = this.panOffsetX - (this.panOffsetX - this.lastTouchX) + this.panDeltaX;
                this.offsetY = this.panOffsetY - (this.panOffsetY - this.lastTouchY) + this.panDeltaY;
                this.updateMatrices();
            }

            this.invalidate();
            return false;
        } else if (count != 2) {
            return false;
        } else {
            // lastTouchX/Y become the midpoint of the two fingers for every pinch step.
            this.touchActive = false;
            float deltaX = event.getX(0) - event.getX(1);
            float deltaY = event.getY(0) - event.getY(1);
            float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            this.lastTouchX = (event.getX(0) + event.getX(1)) / 2.0f;
            this.lastTouchY = (event.getY(0) + event.getY(1)) / 2.0f;
            if (maskedAction != MotionEvent.ACTION_POINTER_DOWN) {
                if (maskedAction != MotionEvent.ACTION_MOVE) {
                    if (maskedAction != MotionEvent.ACTION_POINTER_UP) {
                        return false;
                    }

                    // If the zoom ends below the fitted scale, the view snaps back to it;
                    // otherwise the pan anchor moves to the finger still down, at index 1 -
                    // fingerIndex. The cursor then returns in centred mode.
                    if (this.scale < this.baseScale) {
                        this.restoreBaseTransform();
                    } else {
                        this.panOffsetX = event.getX(1 - fingerIndex) - this.offsetX;
                        this.panOffsetY = event.getY(1 - fingerIndex) - this.offsetY;
                        this.invalidate();
                    }

                    this.updateCursorPaint();
                    this.setDrawFlags(true, true);
                    return false;
                }

                // Scale follows the change in finger distance, and the offset's distance from the
                // midpoint scales with it, so the content under the starting midpoint follows the
                // current midpoint. Example: start scale 2 and distance 100 changing to 150 give
                // ratio 1.5 and scale 3, and a delta of -300 becomes -450 from the current
                // midpoint.
                if (distance > 0.0f && this.zoomStartDistance > 0.0f) {
                    float ratio = distance / this.zoomStartDistance;
                    this.scale = this.zoomStartScale * ratio;
                    this.offsetX = this.panOffsetX - (this.panOffsetX - this.lastTouchX) + this.panDeltaX * ratio;
                    this.offsetY = this.panOffsetY - (this.panOffsetY - this.lastTouchY) + this.panDeltaY * ratio;
                }

                this.updateMatrices();
            } else {
                // Records the pinch start (midpoint, scale and finger distance) and hides the
                // cursor while zooming.
                this.panOffsetX = (event.getX(0) + event.getX(1)) / 2.0f;
                this.panOffsetY = (event.getY(0) + event.getY(1)) / 2.0f;
                this.zoomStartScale = this.scale;
                this.zoomStartDistance = distance;
                this.panDeltaX = this.offsetX - this.panOffsetX;
                this.panDeltaY = this.offsetY - this.panOffsetY;
                this.setDrawFlags(false, false);
                return false;
            }

            this.invalidate();
            return false;
        }
    }

    /**
     * Unlike restoreBaseTransform, this always restores rotation as well.
     */
    public void resetTransform() {
        this.rotation = this.baseRotation;
        this.scale = this.baseScale;
        this.offsetX = this.baseOffsetX;
        this.offsetY = this.baseOffsetY;
        this.updateMatrices();
        this.invalidate();
    }

    public void resetBrightness() {
        this.brightness = 0.0f;
        this.applyFilters(this.filterMode, this.brightness, this.contrast, this.warmRed, this.warmGreen, this.warmBlue, this.saturation, this.hue);
        this.invalidate();
    }

    /**
     * Returns the slider offset for the restored contrast, which comes out as 0.
     */
    public int resetContrast() {
        this.contrast = 1.0f;
        this.applyFilters(this.filterMode, this.brightness, this.contrast, this.warmRed, this.warmGreen, this.warmBlue, this.saturation, this.hue);
        this.invalidate();
        return (int) ((this.contrast - 1.0f) * 255.0f);
    }

    @SuppressLint({"NewApi"})
    public void setBrightPaint(float percentage) {
        this.brightness = percentage * 2.0f;
        this.applyFilters(this.filterMode, this.brightness, this.contrast, this.warmRed, this.warmGreen, this.warmBlue, this.saturation, this.hue);
        this.invalidate();
    }

    /**
     * Takes an opacity from 0 to 1; 0.5 gives softAlpha 127, which is written into the cursor
     * colours.
     */
    public void setColorAlpha(float alpha) {
        this.softAlpha = (int) (alpha * 255.0f);
        this.setSoftGuideAlpha(this.softAlpha);
        this.updateCursorPaint();
    }

    public void setCompAdjust(boolean enabled) {
        this.showAdjusted = enabled;
        this.invalidate();
    }

    public void setCompOriginal(boolean enabled) {
        this.showOriginal = enabled;
        this.invalidate();
    }

    /**
     * Maps a 0 to 100 slider onto contrast 0.5 to 1.5; the branches for 50 and 0 give the same
     * values the formula would. Example: 75 gives 1.25.
     */
    public void setContrast(float percentage) {
        if (percentage == 50.0f) {
            this.contrast = 1.0f;
        } else if (percentage == 0.0f) {
            this.contrast = 0.5f;
        } else {
            this.contrast = percentage / 100.0f + 0.5f;
        }

        this.applyFilters(this.filterMode, this.brightness, this.contrast, this.warmRed, this.warmGreen, this.warmBlue, this.saturation, this.hue);
        this.invalidate();
    }

    /**
     * Values of 255 or more become 254; the result scales the alpha of whatever colorPaintOpaque
     * draws.
     */
    public void setEffectLayerAlpha(int alpha) {
        this.layerAlpha = alpha >= 255 ? 254.0f : alpha;
        this.applyFilters(this.filterMode, this.brightness, this.contrast, this.warmRed, this.warmGreen, this.warmBlue, this.saturation, this.hue);
        this.invalidate();
    }

    /**
     * Renders the chosen effect into a reduced bitmap and scales it up to base size as
     * effectBitmap. The radius is half the long side divided by 66, at least 2; a 493 by 370 base
     * gives 246 / 66 = 3. Types 0, 1 and the odd types from 9 render at a quarter of the base size
     * and the rest at a half, each with its own radius factor. Any other type leaves the half-size
     * output untouched, so the effect layer comes out transparent.
     */
    public void setEffectImage(int effectType) {
        int radius = (int) (Math.max(this.imageWidth, this.imageHeight) / 2.0f) / 66;
        if (radius < 2) {
            radius = 2;
        }

        Bitmap output = Bitmap.createBitmap((int) this.imageWidth / 2, (int) this.imageHeight / 2, Bitmap.Config.ARGB_8888);
        Bitmap scaledSource;
        switch (effectType) {
            case 0:
                radius /= 2;
                output.recycle();
                output = Bitmap.createBitmap((int) this.imageWidth / 4, (int) this.imageHeight / 4, Bitmap.Config.ARGB_8888);
                scaledSource = Bitmap.createScaledBitmap(this.sourceBitmap, output.getWidth(), output.getHeight(), true);
                this.nativeBlur(scaledSource, output, radius, effectType);
                break;
            case 1:
                output = Bitmap.createBitmap((int) this.imageWidth / 4, (int) this.imageHeight / 4, Bitmap.Config.ARGB_8888);
                scaledSource = Bitmap.createScaledBitmap(this.sourceBitmap, output.getWidth(), output.getHeight(), true);
                this.nativeBlur(scaledSource, output, radius, effectType);
                break;
            case 2:
                scaledSource = Bitmap.createScaledBitmap(this.sourceBitmap, output.getWidth(), output.getHeight(), true);
                this.nativeBlur(scaledSource, output, radius, effectType);
                break;
            case 3:
            case 4:
            case 5:
            case 8:
            case 10:
            case 12:
            case 14:
            case 16:
            case 18:
                radius *= 2;
                scaledSource = Bitmap.createScaledBitmap(this.sourceBitmap, output.getWidth(), output.getHeight(), true);
                this.nativeBlur(scaledSource, output, radius, effectType);
                break;
            case 6:
                radius *= 2;
                scaledSource = Bitmap.createScaledBitmap(this.sourceBitmap, output.getWidth(), output.getHeight(), true);
                // The effect centre is given in the pixels of this half-size output.
                this.nativeCenterEffect(scaledSource, output, radius, effectType, this.effectCenterX, this.effectCenterY);
                break;
            case 7:
                radius *= 4;
                scaledSource = Bitmap.createScaledBitmap(this.sourceBitmap, output.getWidth(), output.getHeight(), true);
                this.nativeCenterEffect(scaledSource, output, radius, effectType, this.effectCenterX, this.effectCenterY);
                break;
            case 9:
            case 11:
            case 13:
            case 15:
            case 17:
            case 19:
                radius *= 2;
                output = Bitmap.createBitmap((int) this.imageWidth / 4, (int) this.imageHeight / 4, Bitmap.Config.ARGB_8888);
                scaledSource = Bitmap.createScaledBitmap(this.sourceBitmap, output.getWidth(), output.getHeight(), true);
                this.nativeBlur(scaledSource, output, radius, effectType);
                break;
            default:
                break;
        }

        // Scales the reduced render up to base size; composeLayers must run before the base shows
        // the new effect.
        this.effectBitmap = Bitmap.createScaledBitmap(output, (int) this.imageWidth, (int) this.imageHeight, true);
        output.recycle();
    }

    /**
     * Types 6 and 7 make one-finger touches in effect mode move the effect centre.
     */
    public void setEffectType(int effectType) {
        this.effectType = effectType;
        this.centerEffect = effectType == this.effectSix || effectType == this.effectSeven;
        this.setEffectImage(effectType);
    }

    public void setEraserType(int mode) {
        this.eraserType = mode;
        this.updateCursorPaint();
        this.invalidate();
    }

    /**
     * Both sizes take the same percentage of their own bases: 25 percent of a 197.2 hard base
     * gives 49.3, and of a 98.6 soft base gives 24.65.
     */
    public void setHardPenSize(float percentage) {
        this.hardPenSize = this.hardPenBase / 100.0f * percentage;
        this.softPenSize = this.softPenBase / 100.0f * percentage;
        this.updateCursorPaint();
        this.invalidate();
    }

    public void setHue(float hue) {
        this.hue = hue;
        this.applyFilters(this.filterMode, this.brightness, this.contrast, this.warmRed, this.warmGreen, this.warmBlue, this.saturation, hue);
        this.invalidate();
    }

    /**
     * Example: width 493 at scale 2 with factor 1.1 gives scale 2.2, and offsetX drops by 49.3,
     * half the width gained.
     */
    public void setMoveZoom(float factor) {
        float width = this.imageWidth;
        float oldScale = this.scale;
        float height = this.imageHeight;
        float newScale = oldScale * factor;
        this.scale = newScale;
        // keep the image centred while zooming
        this.offsetX -= (width * newScale - width * oldScale) / 2.0f;
        this.offsetY -= (height * newScale - height * oldScale) / 2.0f;
        this.updateMatrices();
        this.invalidate();
    }

    /**
     * The offset reaches at most a quarter of the image height, so 50 percent of 370 gives 46.25.
     * The vertical part always applies, and offsetDirection makes the horizontal part zero, the
     * same length, or the negated length.
     */
    public void setOffset(int percentage) {
        float maxOffset = this.imageHeight / 4.0f * (percentage / 100.0f);
        this.cursorOffsetY = maxOffset;
        if (this.offsetDirection == this.offsetNone) {
            this.cursorOffsetX = 0.0f;
        } else if (this.offsetDirection == this.offsetOne) {
            this.cursorOffsetX = maxOffset;
        } else {
            this.cursorOffsetX = maxOffset * -1.0f;
        }

        this.updateCursorPaint();
        this.invalidate();
    }

    /**
     * Hardness 1 switches to the hard path pen and any other value to soft dabs; the value also
     * becomes the middle gradient stop for the cursor and for new dabs.
     */
    public void setPenHardness(float hardness) {
        this.penHardness = hardness;
        if (this.penHardness == 1.0f) {
            this.eraserType = 1;
        } else {
            this.eraserType = 0;
        }

        this.gradientStops[1] = hardness;
        this.updateCursorPaint();
    }

    /**
     * Mode 0 paints normally and mode 2 recovers, each with its own cursor colour; any other value
     * keeps the current mode but still refreshes the cursor.
     */
    public void setRecoverMode(int mode) {
        if (mode == this.modeNormal) {
            this.cursorColor = ContextCompat.getColor(this.context, R.color.brushColor);
            this.recoverMode = false;
        } else if (mode == this.modeAlternate) {
            this.cursorColor = ContextCompat.getColor(this.context, R.color.recoverColor);
            this.recoverMode = true;
        }

        this.updateCursorPaint();
        this.invalidate();
    }

    /**
     * Maps a 0 to 100 slider: 0 gives 0 (grey) and 50 gives 1, and once 2 × value / 100 exceeds
     * 1.1, (value - 50) / 50 is added on top. Example: 75 gives 1.5 + 0.5 = 2.0, and 100 gives
     * 3.0.
     */
    public void setSaturation(float value) {
        if (value == 0.0f) {
            this.saturation = value;
        } else {
            this.saturation = 2.0f * value / 100.0f;
        }

        if (this.saturation > 1.1f) {
            this.saturation += (value - 50.0f) / 50.0f;
        }

        this.applyFilters(this.filterMode, this.brightness, this.contrast, this.warmRed, this.warmGreen, this.warmBlue, this.saturation, this.hue);
        this.invalidate();
    }

    public void setSaveTime(boolean flag) {
        this.saving = flag;
    }

    public void setSoftPenSize(float percentage) {
        this.softPenSize = this.softPenBase / 100.0f * percentage;
        this.hardPenSize = this.hardPenBase / 100.0f * percentage;
        this.updateCursorPaint();
        this.invalidate();
    }

    /**
     * Takes 0 to 255 with 128 as neutral. The warm side adds red and a little green and removes
     * blue, and the cool side does the opposite for red and blue, scaled by the distance from 128.
     * Example: 255 gives (+40, +10, -40) and 1 gives (-40, +10, +40).
     */
    public void setWarmth(float percentage) {
        float deviation = percentage - 128.0f;
        if (deviation == 0.0f) {
            this.warmRed = 0.0f;
            this.warmGreen = 0.0f;
            this.warmBlue = 0.0f;
        } else {
            float sign = deviation / 127.0f;
            float redAdjustment = 40.0f * sign;
            if (deviation > 0.0f) {
                this.warmRed = redAdjustment;
                this.warmGreen = 10.0f * sign;
                this.warmBlue = sign * -40.0f;
            } else {
                this.warmRed = Math.abs(redAdjustment) * -1.0f;
                this.warmGreen = Math.abs(sign * 10.0f);
                this.warmBlue = Math.abs(redAdjustment);
            }
        }

        this.applyFilters(this.filterMode, this.brightness, this.contrast, this.warmRed, this.warmGreen, this.warmBlue, this.saturation, this.hue);
        this.invalidate();
    }

    public void resetWarmth() {
        this.warmRed = 0.0f;
        this.warmGreen = 0.0f;
        this.warmBlue = 0.0f;
        this.applyFilters(this.filterMode, this.brightness, this.contrast, 0.0f, 0.0f, 0.0f, this.saturation, this.hue);
    }

    /**
     * Draws the effect over the base, then cuts the mask out of it with DST_OUT, so opaque mask
     * pixels let the source show through in onDraw. The base is not cleared first; drawing the
     * effect again fills previously cut areas before the current mask cuts them once more.
     */
    public void composeLayers() {
        this.baseCanvas.drawBitmap(this.effectBitmap, this.displayMatrix, this.compPaint);
        this.baseCanvas.drawBitmap(this.strokeBitmap, this.displayMatrix, this.eraserPaint);
    }

    /**
     * Returns the mode it was given.
     */
    public int setTouchMode(int mode) {
        this.touchMode = mode;
        return mode;
    }

    /**
     * Flipping inversion swaps which strokes add and which erase. The stroke layer is therefore
     * rebuilt from the visible history entries on a fresh layer.
     */
    public boolean toggleInverted() {
        this.inverted = !this.inverted;
        this.resetBitmaps();

        for (int i = 0; i < this.history.size() - this.undoSteps; ++i) {
            HistoryEntry entry = this.history.get(i);
            if (i == 0) {
                this.resetBitmaps();
            }

            int entryType = entry.type;
            ArrayList<Stroke> strokes = entry.strokes;
            if (entryType == 0) {
                this.replaySoftStrokes(strokes);
            } else {
                this.replayHardStrokes(strokes);
            }
        }

        this.composeLayers();
        this.invalidate();
        return this.inverted;
    }

    /**
     * colorPaint gets the adjustment matrix at paint alpha 254. colorPaintOpaque gets the same
     * matrix with entry 18, the alpha-to-alpha factor, set to layerAlpha / 255, so 127 gives about
     * 0.5.
     */
    public void applyFilters(
            int mode, float brightness, float contrast, float warmRed, float warmGreen, float warmBlue, float saturation, float hue) {
        if (this.colorMatrix != null) {
            this.colorMatrix.reset();
        }

        this.colorMatrix = this.buildColorMatrix(mode, brightness, contrast, warmRed, warmGreen, warmBlue, saturation, hue);
        this.colorFilter = new ColorMatrixColorFilter(this.colorMatrix);
        this.colorPaint.setColorFilter(this.colorFilter);
        this.colorPaint.setAlpha(254);
        float[] values = this.colorMatrix.getArray();
        values[18] = this.layerAlpha / 255.0f;
        this.colorMatrix.set(values);
        this.colorFilter = new ColorMatrixColorFilter(this.colorMatrix);
        this.colorPaintOpaque.setColorFilter(this.colorFilter);
    }

    /**
     * Returns the slider offset for the current contrast: 1.5 gives 127.
     */
    public int setFilterMode(int mode) {
        this.filterMode = mode;
        this.applyFilters(mode, this.brightness, this.contrast, this.warmRed, this.warmGreen, this.warmBlue, this.saturation, this.hue);
        this.invalidate();
        return (int) ((this.contrast - 1.0f) * 255.0f);
    }

    // maps a view point back into image coordinates, undoing rotation and scale
    class PointMapper {
        float halfWidth;
        float halfHeight;
        float mappedX;
        float mappedY;
        float width;
        float height;

        PointMapper(float width, float height) {
            this.width = width;
            this.height = height;
        }

        /**
         * x and y are screen pixels relative to the image's top-left corner. The point is rotated
         * by minus angle about the centre of the scaled image, divided by scale and rounded into
         * mappedX/Y. Example: angle 0 and scale 2 turn (200, 150) into (100, 75); at angle 90, a
         * point 10 pixels right of centre maps 5 pixels above the image centre.
         */
        void map(double angle, float x, float y, float scale) {
            this.halfWidth = this.width * scale / 2.0f;
            this.halfHeight = this.height * scale / 2.0f;
            double offsetX = x - this.halfWidth;
            double offsetY = y - this.halfHeight;
            // Converts the angle to its inverse and normalises it into the range -180 to 180.
            if (angle != 0.0) {
                angle = 360.0 - angle;
            }

            if (angle < -180.0) {
                angle += 360.0;
            } else if (angle > 180.0) {
                angle -= 360.0;
            }

            double rotatedX = Math.cos(Math.toRadians(angle)) * offsetX
                    - Math.sin(Math.toRadians(angle)) * offsetY + this.halfWidth;
            double rotatedY = offsetX * Math.sin(Math.toRadians(angle))
                    + offsetY * Math.cos(Math.toRadians(angle)) + this.halfHeight;
            this.mappedX = (float) Math.round(rotatedX / scale);
            this.mappedY = (float) Math.round(rotatedY / scale);
        }
    }

    /**
     * One replayable mark. A soft dab uses x, y, colors, hardness and radius; a hard stroke uses
     * path, with radius as its line width. erase holds the recover flag at drawing time and alpha
     * the brush opacity; every Stroke created in this class passes 0 for kind and startValue.
     */
    public class Stroke {
        public boolean erase;
        public float startValue;
        public int x;
        public int y;
        public int kind;
        public int alpha;
        public float radius;
        /**
         * Refers to one of the shared colour arrays, whose alpha bytes configurePaint rewrites
         * before each replay.
         */
        public int[] colors;
        public float hardness;
        public Path path;

        public Stroke(boolean erase, int kind, float startValue, int x, int y, int alpha, int[] colors, float hardness, float radius, Path path) {
            this.erase = erase;
            this.startValue = startValue;
            this.x = x;
            this.y = y;
            this.kind = kind;
            this.alpha = alpha;
            this.radius = radius;
            this.colors = colors;
            this.hardness = hardness;
            this.path = path;
        }
    }

    /**
     * Type 0 holds soft dabs and type 1 a single hard path. The constructor copies the list but
     * not the Stroke objects, so the caller can clear and reuse its list.
     */
    class HistoryEntry {
        public int type;
        public ArrayList<Stroke> strokes;

        public HistoryEntry(int type, ArrayList<Stroke> strokes) {
            this.type = type;
            this.strokes = new ArrayList<>(strokes);
        }
    }
}
