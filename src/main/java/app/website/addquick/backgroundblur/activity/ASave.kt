/*
 * Shows a saved picture passed as a URI string and reports back to the activity that opened it.
 * onCreate decodes the SEND_IMAGE_URI extra, capped at the screen's longer side. Any click on a
 * registered view sets RESULT_OK and finishes. Without the extra, the image view stays empty and
 * only the button works.
 */
package app.website.addquick.backgroundblur.activity

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import app.website.addquick.backgroundblur.R
import common.AppUtils
import utils.ImageLoader

/**
 * Shows the picture that AEdit saved. "To top" answers RESULT_OK, and AEdit then opens the top
 * screen; back answers nothing, and AEdit returns to editing.
 */
class ASave : Activity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save)
        findViewById<View>(R.id.saveToTop).setOnClickListener(this)

        // AEdit always passes SEND_AKE_RATING false, so nothing is shown for it.
        val uri = intent.getStringExtra("SEND_IMAGE_URI") ?: return
        val metrics = AppUtils.getDisplayMetrics(this)
        // For example, a picture whose longer side is 4000 pixels, on a 1920-pixel screen, decodes
        // at sample size 4, so its longer side becomes 1000 pixels.
        val bitmap = ImageLoader.loadBitmap(this, Uri.parse(uri), maxOf(metrics.widthPixels, metrics.heightPixels).toFloat())
        (findViewById<View>(R.id.saveImage) as ImageView).setImageBitmap(bitmap)
    }

    override fun onClick(v: View) {
        setResult(RESULT_OK)
        finish()
    }
}
