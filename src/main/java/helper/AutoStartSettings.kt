/*
 * Holds an in-memory flag that stays false until set; nothing here writes it back to the
 * preferences.
 */
package helper

/**
 * The auto-start switch's state for the running app: ATop fills it from pref_auto_start at launch.
 */
object AutoStartSettings {
    private var enabled = false

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun isEnabled(): Boolean = enabled
}
