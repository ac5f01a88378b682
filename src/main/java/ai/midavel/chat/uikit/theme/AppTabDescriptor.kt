package ai.midavel.chat.uikit.theme

/** Canonical tab descriptor. */
data class AppTabDescriptor(
  val tab: AppTab,
  /** Route path the tab opens. */
  val route: String,
  /** Symbolic icon name. */
  val icon: String,
  val privacySurface: PrivacySurface,
  /** True when the tab requires a tenant context. */
  val requiresTenant: Boolean,
)
