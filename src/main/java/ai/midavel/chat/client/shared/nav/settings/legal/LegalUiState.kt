/*
 * Legal screen states; Ready is the only variant, carrying three links and the disclosure text.
 */
package ai.midavel.chat.client.shared.nav.settings.legal

sealed interface LegalUiState {

    data class Ready(
        val privacyPolicyUrl: String,
        val termsOfServiceUrl: String,
        val licencesUrl: String,
        val e2eeDisclosure: String,
    ) : LegalUiState
}
