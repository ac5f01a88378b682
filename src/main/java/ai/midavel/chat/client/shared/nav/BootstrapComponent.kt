package ai.midavel.chat.client.shared.nav

import kotlinx.coroutines.flow.StateFlow

/**
 * First screen: the language and theme the app starts with, confirmed once.
 */
interface BootstrapComponent {
    /** Code of the chosen language, one of [languageOptions]. */
    val selectedLanguage: StateFlow<String>

    /** Name of the chosen theme, one of [themeOptions]. */
    val selectedTheme: StateFlow<String>

    val languageOptions: List<String>
    val themeOptions: List<String>

    fun setLanguage(code: String)
    fun setTheme(name: String)

    /** Stores the choice and leaves the screen. */
    fun confirm()
}
