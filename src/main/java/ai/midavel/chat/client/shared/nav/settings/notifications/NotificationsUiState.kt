/*
 * Models the notifications screen as loading, ready with four toggle values, or an error with a
 * message and a retry flag.
 */
package ai.midavel.chat.client.shared.nav.settings.notifications

/** [NotificationsSettingsComponent] state machine. */
sealed interface NotificationsUiState {
    data object Loading : NotificationsUiState

    /**
     * Sound and vibration fall back to the component's defaults, but master and previews must
     * always be passed.
     */
    data class Ready(
        val masterEnabled: Boolean,
        val previewsEnabled: Boolean,
        val inAppSoundEnabled: Boolean = NotificationsSettingsComponent.DEFAULT_IN_APP_SOUND_ENABLED,
        val vibrationEnabled: Boolean = NotificationsSettingsComponent.DEFAULT_VIBRATION_ENABLED,
    ) : NotificationsUiState

    data class Error(
        val message: String,
        val isRetryable: Boolean,
    ) : NotificationsUiState
}
