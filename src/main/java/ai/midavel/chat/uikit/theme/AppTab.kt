package ai.midavel.chat.uikit.theme

/** Stable identifiers for canonical app tabs. */
enum class AppTab(val wireId: String) {
  /**
   * wireId, not the constant name, is the stable string identifier.
   */
  Chat("chat"),
  Work("work"),
  Shop("shop"),
  Updates("updates"),
  Settings("settings"),
}
