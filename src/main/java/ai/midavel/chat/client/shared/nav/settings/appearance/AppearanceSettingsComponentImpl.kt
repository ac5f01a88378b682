/*
 * Keeps the appearance pane's state in one private MutableStateFlow, shown to callers read-only,
 * and moves it between Loading, Ready and Error. refresh must reach Ready before setThemeMode does
 * anything. setThemeMode writes through ThemePreferences and only then publishes the new mode.
 */
package ai.midavel.chat.client.shared.nav.settings.appearance

import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.client.shared.theme.ThemeMode
import ai.midavel.chat.client.shared.theme.ThemePreferences
import com.arkivanov.decompose.ComponentContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Default [AppearanceSettingsComponent] backed by [ThemePreferences].
 * Delegates the Decompose [ComponentContext] to the one it is given.
 */
internal class AppearanceSettingsComponentImpl(
    componentContext: ComponentContext,
    private val themePreferences: ThemePreferences,
    private val logger: SanitisingLogger,
) : AppearanceSettingsComponent, ComponentContext by componentContext {
    private val stateHolder = MutableStateFlow<AppearanceUiState>(AppearanceUiState.Loading)

    override val state: StateFlow<AppearanceUiState> = stateHolder.asStateFlow()

    override suspend fun refresh() {
        // Loading is published first, so observers see a reload in progress even when the previous
        // state was Ready or Error.
        stateHolder.value = AppearanceUiState.Loading
        // runCatching also catches cancellation, so each failure branch rethrows
        // CancellationException rather than turning a cancelled call into a state change.
        runCatching {
            // Re-read from storage before publishing the current pick.
            themePreferences.reload()
            stateHolder.value = AppearanceUiState.Ready(
                themeMode = themePreferences.themeMode.value,
            )
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            logger.warn(
                message = "appearance settings refresh failed",
                fields = listOf(
                    LogField.Safe("event", "appearance_settings_refresh_failed"),
                    LogField.Safe("error_class", throwable::class.simpleName ?: "Unknown"),
                ),
            )
            // Any other failure, whether from reload or from reading themeMode, ends in a
            // retryable Error, and calling refresh again is the retry path.
            stateHolder.value = AppearanceUiState.Error(
                message = "Couldn't load appearance settings",
                isRetryable = true,
            )
        }
    }

    override suspend fun setThemeMode(mode: ThemeMode) {
        // A call before the pane has reached Ready is logged and ignored.
        val ready = stateHolder.value as? AppearanceUiState.Ready ?: run {
            logger.warn(
                message = "appearance set theme mode rejected; pane not ready",
                fields = listOf(
                    LogField.Safe("event", "appearance_settings_set_theme_mode_not_ready"),
                    LogField.Safe("state_arm", stateHolder.value::class.simpleName ?: "Unknown"),
                ),
            )
            return
        }
        val previous = ready
        runCatching {
            themePreferences.setThemeMode(mode)
            // The new mode is published only after the preference write returns, so the pane never
            // shows a mode that failed to save.
            stateHolder.value = ready.copy(themeMode = mode)
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            // If the write throws, this puts back the Ready captured before the call, so the old
            // mode stays shown.
            stateHolder.value = previous
        }
    }
}
