/*
 * Exposes the About screen's state as a read-only StateFlow.
 */
package ai.midavel.chat.client.shared.nav.settings.about

import kotlinx.coroutines.flow.StateFlow

interface AboutSettingsComponent {
    val state: StateFlow<AboutUiState>
}
