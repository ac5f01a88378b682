/*
 * Exposes the appearance pane's observable state and suspending calls to reload it and change the
 * theme mode.
 */
package ai.midavel.chat.client.shared.nav.settings.appearance

import ai.midavel.chat.client.shared.theme.ThemeMode
import kotlinx.coroutines.flow.StateFlow

interface AppearanceSettingsComponent {
    val state: StateFlow<AppearanceUiState>

    suspend fun refresh()

    suspend fun setThemeMode(mode: ThemeMode)
}
