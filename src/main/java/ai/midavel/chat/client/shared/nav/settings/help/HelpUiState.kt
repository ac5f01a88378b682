/*
 * Help screen states; Ready is the only variant and carries everything the screen renders.
 */
package ai.midavel.chat.client.shared.nav.settings.help

sealed interface HelpUiState {

    data class Ready(
        val appVersion: String,
        val environmentLabel: String,
        val supportEmail: String,
        val statusPageUrl: String,
        val faq: List<HelpFaqEntry>,
    ) : HelpUiState
}
