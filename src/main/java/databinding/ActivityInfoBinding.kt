/*
 * Inflates activity_info without a parent and gathers the views AInfo uses into one object. The
 * root must be a RelativeLayout. Each looked-up id is expected to exist in the layout, because the
 * properties are non-null.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.Switch
import app.website.addquick.backgroundblur.R

/**
 * The views of activity_info that AInfo reads, as view binding would give them.
 */
class ActivityInfoBinding private constructor(
    val root: RelativeLayout,
    val infoAdsSpace: RelativeLayout,
    val adViewContainer: RelativeLayout,
    val infoConsentLoading: View,
    val infoAutoStartSwitch: Switch
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityInfoBinding {
            // Because no parent is given, layout parameters on the root element are not generated
            // during inflation.
            val root = inflater.inflate(R.layout.activity_info, null, false) as RelativeLayout
            return ActivityInfoBinding(
                root,
                root.findViewById(R.id.infoAdsSpace),
                root.findViewById(R.id.adViewContainer),
                root.findViewById(R.id.infoConsentLoading),
                root.findViewById(R.id.infoAutoStartSwitch)
            )
        }
    }
}
