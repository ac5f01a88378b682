/*
 * Defines the help screen's read-only state flow and the support contact, status-page and version
 * constants it displays.
 */
package ai.midavel.chat.client.shared.nav.settings.help

import kotlinx.coroutines.flow.StateFlow

interface HelpSettingsComponent {

    val state: StateFlow<HelpUiState>

    companion object {
        const val SUPPORT_EMAIL = "support@velora.example"
        const val STATUS_PAGE_URL = "https://status.velora.example"
        const val APP_VERSION = "0.1.0"
    }
}
