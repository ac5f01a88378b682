@file:JvmName("AppTabKt")

package ai.midavel.chat.uikit.theme

/** Canonical tab order: Chat · Work · Shop · Updates · Settings. */
val appTabs: List<AppTabDescriptor> =
    listOf(
      AppTabDescriptor(
        tab = AppTab.Chat,
        route = "/chat",
        icon = "message-circle",
        privacySurface = PrivacySurface.PersonalE2ee,
        requiresTenant = false,
      ),
      AppTabDescriptor(
        tab = AppTab.Work,
        route = "/work",
        icon = "briefcase-business",
        privacySurface = PrivacySurface.BusinessReadable,
        requiresTenant = true,
      ),
      AppTabDescriptor(
        tab = AppTab.Shop,
        route = "/shop",
        icon = "shopping-bag",
        privacySurface = PrivacySurface.BusinessReadable,
        requiresTenant = false,
      ),
      AppTabDescriptor(
        tab = AppTab.Updates,
        route = "/updates",
        icon = "radio",
        privacySurface = PrivacySurface.System,
        requiresTenant = false,
      ),
      AppTabDescriptor(
        tab = AppTab.Settings,
        route = "/settings",
        icon = "settings",
        privacySurface = PrivacySurface.System,
        requiresTenant = false,
      ),
    )
