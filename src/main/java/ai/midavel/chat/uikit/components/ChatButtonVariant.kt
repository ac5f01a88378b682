package ai.midavel.chat.uikit.components

/**
 * Semantic color variant for [ChatButton].
 */
public enum class ChatButtonVariant {
    /** Primary button treatment. */
    Primary,

    /** Secondary button treatment. */
    Secondary,

    /** Destructive/danger button treatment. */
    Danger,

    /** Low-emphasis button treatment. */
    Ghost,

    /** Success button treatment. */
    Success,
}
