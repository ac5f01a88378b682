/*
 * Declares the legal screen's read-only state flow and the privacy, terms and licences link
 * constants it displays.
 */
package ai.midavel.chat.client.shared.nav.settings.legal

import kotlinx.coroutines.flow.StateFlow

interface LegalSettingsComponent {

    val state: StateFlow<LegalUiState>

    companion object {
        const val PRIVACY_POLICY_URL = "https://velora.example/privacy"
        const val TERMS_OF_SERVICE_URL = "https://velora.example/terms"
        const val LICENCES_URL = "https://velora.example/licences"
    }
}
