/*
 * Supplies the About screen's state: the version, a label for the configured environment and a
 * fixed privacy note, all computed once at construction.
 */
package ai.midavel.chat.client.shared.nav.settings.about

import ai.midavel.chat.client.shared.config.AppConfig
import ai.midavel.chat.client.shared.config.AppEnvironment

import com.arkivanov.decompose.ComponentContext

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AboutSettingsComponentImpl(
    componentContext: ComponentContext,
    private val appConfig: AppConfig,
) : AboutSettingsComponent, ComponentContext by componentContext {

    /**
     * appConfig.environment is read only once, here. Nothing in the class writes stateHolder
     * again, so the state never changes for this instance's lifetime.
     */
    private val stateHolder = MutableStateFlow(
        AboutUiState(
            appVersion = APP_VERSION,
            environmentLabel = labelFor(appConfig.environment),
            privacyNote = PRIVACY_NOTE,
        ),
    )
    override val state: StateFlow<AboutUiState> = stateHolder.asStateFlow()

    private companion object {
        const val APP_VERSION = "0.1.0"
        const val PRIVACY_NOTE =
            "Chat content is end-to-end encrypted on this device. The " +
                "Quillo service stores message ciphertext and routing " +
                "metadata only — never decrypted text, private keys, " +
                "or recoverable backup keys."

        // The when has no else branch, so adding an AppEnvironment value stops compilation until
        // it gets a label here; for example, Staging maps to "Staging".
        fun labelFor(env: AppEnvironment): String = when (env) {
            AppEnvironment.Prod -> "Production"
            AppEnvironment.Staging -> "Staging"
            AppEnvironment.Dev -> "Development"
        }
    }
}
