package ai.midavel.chat.client.shared.nav

import ai.midavel.chat.client.shared.storage.SecureStore
import ai.midavel.chat.client.shared.theme.ThemeMode
import ai.midavel.chat.client.shared.theme.ThemePreferences
import com.arkivanov.decompose.ComponentContext
import com.arkivanov.essenty.lifecycle.doOnStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Stores the language under [KEY_LANGUAGE] and the theme as a [ThemeMode] name under
 * [ThemePreferences.KEY_THEME_MODE], where the theme preferences read it. A stored language means
 * the choice was confirmed on an earlier launch, so the screen is passed at once.
 */
class BootstrapComponentImpl(
    componentContext: ComponentContext,
    private val secureStore: SecureStore,
    private val scope: CoroutineScope,
    private val onAccepted: () -> Unit,
) : BootstrapComponent, ComponentContext by componentContext {
    override val languageOptions: List<String> = listOf("en", "sw")
    override val themeOptions: List<String> = ThemeMode.entries.map { it.name }

    private val language = MutableStateFlow(languageOptions.first())
    private val theme = MutableStateFlow(ThemePreferences.DEFAULT_THEME_MODE.name)
    override val selectedLanguage: StateFlow<String> = language.asStateFlow()
    override val selectedTheme: StateFlow<String> = theme.asStateFlow()

    init {
        // Checked once the screen starts, when the root stack that onAccepted changes exists.
        lifecycle.doOnStart(isOneTime = true) {
            scope.launch { if (secureStore.get(KEY_LANGUAGE) != null) onAccepted() }
        }
    }

    override fun setLanguage(code: String) {
        language.value = code
    }

    override fun setTheme(name: String) {
        theme.value = name
    }

    override fun confirm() {
        scope.launch {
            secureStore.put(ThemePreferences.KEY_THEME_MODE, theme.value)
            secureStore.put(KEY_LANGUAGE, language.value)
            onAccepted()
        }
    }

    companion object {
        const val KEY_LANGUAGE: String = "midavel.prefs.v1.language"
    }
}
