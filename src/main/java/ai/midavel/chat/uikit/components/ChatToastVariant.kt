package ai.midavel.chat.uikit.components

/**
 * Semantic variant for toast notifications.
 */
public enum class ChatToastVariant {
    /** Success confirmation toast. */
    Success,

    /** Error notification toast. */
    Error,

    /** Warning alert toast. */
    Warning,

    /** Informational toast. */
    Info,
}
