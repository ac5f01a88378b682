package ai.midavel.chat.uikit.theme

/** Density mode. */
enum class ChatDensity { Compact, Comfortable }
