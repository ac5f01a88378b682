/*
 * Builds one fixed Ready state at construction from the interface link constants and the default
 * encryption disclosure. Nothing in this class changes that state later.
 */
package ai.midavel.chat.client.shared.nav.settings.legal

import com.arkivanov.decompose.ComponentContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LegalSettingsComponentImpl(
    componentContext: ComponentContext,
) : LegalSettingsComponent, ComponentContext by componentContext {

    private val stateHolder = MutableStateFlow<LegalUiState>(
        LegalUiState.Ready(
            privacyPolicyUrl = LegalSettingsComponent.PRIVACY_POLICY_URL,
            termsOfServiceUrl = LegalSettingsComponent.TERMS_OF_SERVICE_URL,
            licencesUrl = LegalSettingsComponent.LICENCES_URL,
            e2eeDisclosure = DEFAULT_E2EE_DISCLOSURE,
        ),
    )

    /**
     * Exposed read-only, so only this class could emit new states.
     */
    override val state: StateFlow<LegalUiState> = stateHolder.asStateFlow()
}
