package ai.midavel.chat.client.shared.nav.settings.notifications

import kotlinx.coroutines.flow.StateFlow

/**
 * Notifications settings: state and intents for the master switch, message previews,
 * in-app sound and vibration toggles.
 */
interface NotificationsSettingsComponent {
    /**
     * Every setter returns Unit, so the resulting toggle values are observed through this flow.
     */
    val state: StateFlow<NotificationsUiState>

    suspend fun refresh()

    suspend fun setMasterEnabled(enabled: Boolean)

    suspend fun setPreviewsEnabled(enabled: Boolean)

    /**
     * Toggle the in-app foreground sound.
     */
    suspend fun setInAppSoundEnabled(enabled: Boolean)

    /**
     * Toggle in-app vibration on foreground delivery.
     */
    suspend fun setVibrationEnabled(enabled: Boolean)

    /**
     * Reset all four toggles to their defaults (`master_enabled = true`,
     * `previews_enabled = true`, `in_app_sound_enabled = true`, `vibration_enabled =
     * true`).
     */
    suspend fun resetToDefaults()

    /**
     * These key strings name the stored values, so changing one leaves anything already saved
     * under the old string unread.
     */
    companion object {
        /** Preferences key for the master switch. */
        const val KEY_MASTER_ENABLED: String = "midavel.prefs.v1.notifications.master_enabled"

        /** Preferences key for the previews toggle. */
        const val KEY_PREVIEWS_ENABLED: String = "midavel.prefs.v1.notifications.previews_enabled"

        /** Preferences key for the in-app sound toggle. */
        const val KEY_IN_APP_SOUND_ENABLED: String =
            "midavel.prefs.v1.notifications.in_app_sound_enabled"

        /** Preferences key for the in-app vibration toggle. */
        const val KEY_VIBRATION_ENABLED: String =
            "midavel.prefs.v1.notifications.vibration_enabled"

        /** Default values — all toggles start enabled. */
        const val DEFAULT_MASTER_ENABLED: Boolean = true
        const val DEFAULT_PREVIEWS_ENABLED: Boolean = true
        // The sound and vibration defaults are also the NotificationsUiState.Ready constructor
        // defaults, so changing them changes any Ready built without those two arguments.
        const val DEFAULT_IN_APP_SOUND_ENABLED: Boolean = true
        const val DEFAULT_VIBRATION_ENABLED: Boolean = true
    }
}
