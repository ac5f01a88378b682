package ai.midavel.chat.client.shared.nav.settings.appearance

import ai.midavel.chat.client.shared.theme.ThemeMode

/**
 * UI state for the appearance settings pane.
 */
sealed interface AppearanceUiState {
    /** Loading the theme preference from storage. */
    data object Loading : AppearanceUiState

    /** Resolved selection. Always carries a [ThemeMode]. */
    data class Ready(val themeMode: ThemeMode) : AppearanceUiState

    /** Failure reading the persisted theme. */
    data class Error(
        val message: String,
        val isRetryable: Boolean,
    ) : AppearanceUiState
}
