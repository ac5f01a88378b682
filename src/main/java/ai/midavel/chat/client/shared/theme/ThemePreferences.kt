package ai.midavel.chat.client.shared.theme

import kotlinx.coroutines.flow.StateFlow

/**
 * The app-wide appearance seam: the single [ThemeMode] surfaces read to pick their colors. A
 * [StateFlow] cache that is seeded with [reload] and updated through [setThemeMode].
 */
interface ThemePreferences {
    /** The user's current appearance choice; flips on [setThemeMode] or [reload]. */
    val themeMode: StateFlow<ThemeMode>

    /** Re-read [themeMode] from its persisted home. */
    suspend fun reload()

    /** Persist and broadcast a new [mode]. */
    suspend fun setThemeMode(mode: ThemeMode)

    /**
     * Changing KEY_THEME_MODE strands choices saved under the old key, and they read back as
     * DEFAULT_THEME_MODE.
     */
    companion object {
        /** The stable preference key. */
        const val KEY_THEME_MODE: String = "midavel.prefs.v1.theme.mode"

        /** The default mode: follow the device setting rather than forcing a scheme. */
        val DEFAULT_THEME_MODE: ThemeMode = ThemeMode.System
    }
}
