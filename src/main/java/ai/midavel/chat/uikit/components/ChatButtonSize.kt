package ai.midavel.chat.uikit.components

/**
 * Size variants for [ChatButton].
 */
public enum class ChatButtonSize {
    /** Small button. */
    Sm,

    /** Medium button. */
    Md,

    /** Large button. */
    Lg,

    /** Extra-large button. */
    Xl,
}
