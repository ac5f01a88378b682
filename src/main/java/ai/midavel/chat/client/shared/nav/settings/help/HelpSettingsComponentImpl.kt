/*
 * Builds the help screen's state once, at construction, and never changes it afterwards. That
 * state is a single Ready value built from the interface constants, a label for the configured
 * environment and the default FAQ list.
 */
package ai.midavel.chat.client.shared.nav.settings.help

import ai.midavel.chat.client.shared.config.AppConfig
import com.arkivanov.decompose.ComponentContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class HelpSettingsComponentImpl(
    componentContext: ComponentContext,
    appConfig: AppConfig,
) : HelpSettingsComponent, ComponentContext by componentContext {

    private val stateHolder = MutableStateFlow<HelpUiState>(
        HelpUiState.Ready(
            appVersion = HelpSettingsComponent.APP_VERSION,
            environmentLabel = environmentLabelFor(appConfig.environment),
            supportEmail = HelpSettingsComponent.SUPPORT_EMAIL,
            statusPageUrl = HelpSettingsComponent.STATUS_PAGE_URL,
            faq = DEFAULT_FAQ,
        ),
    )

    /**
     * Read-only view, so callers cannot emit into the private backing flow.
     */
    override val state: StateFlow<HelpUiState> = stateHolder.asStateFlow()
}
