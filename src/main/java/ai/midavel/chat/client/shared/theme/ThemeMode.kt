package ai.midavel.chat.client.shared.theme

/**
 * The user's appearance preference for the whole app. The mode alone does not pick light or dark
 * for [System]; [resolveDark] pairs it with the device's current dark-theme reading.
 */
enum class ThemeMode {
    /**
     * Entry names are the stored values, so renaming one makes existing saved choices read back as
     * the default.
     */
    System,
    Light,
    Dark,
    ;

    /** The dark/light pick for this mode; [System] follows [systemIsDark]. */
    fun resolveDark(systemIsDark: Boolean): Boolean =
        when (this) {
            System -> systemIsDark
            Light -> false
            Dark -> true
        }
}
