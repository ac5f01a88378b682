/*
 * Carries the three display strings that AboutSettingsComponentImpl sets once.
 */
package ai.midavel.chat.client.shared.nav.settings.about

data class AboutUiState(
    val appVersion: String,
    val environmentLabel: String,
    val privacyNote: String,
)
