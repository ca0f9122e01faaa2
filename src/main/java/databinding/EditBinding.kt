/*
 * Inflates activity_aedit without a parent and gathers the ad space, the ad container and the
 * progress overlay that AEdit reads. The root must be a RelativeLayout, and every id is expected
 * to exist, because the properties are non-null.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import app.website.addquick.backgroundblur.R

/**
 * The views of activity_aedit that AEdit reads, as view binding would give them.
 */
class EditBinding private constructor(
    val root: RelativeLayout,
    val editAdsSpace: RelativeLayout,
    val adViewContainer: RelativeLayout,
    val progressLayout: View
) {
    companion object {
        fun inflate(inflater: LayoutInflater): EditBinding {
            val root = inflater.inflate(R.layout.activity_aedit, null, false) as RelativeLayout
            return EditBinding(
                root,
                root.findViewById(R.id.edit_ads_space),
                root.findViewById(R.id.ad_view_container),
                root.findViewById(R.id.progress_layout)
            )
        }
    }
}
