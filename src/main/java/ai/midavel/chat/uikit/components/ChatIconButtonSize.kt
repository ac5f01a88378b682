package ai.midavel.chat.uikit.components

/**
 * Size variants for [ChatIconButton].
 */
public enum class ChatIconButtonSize {
    /** Small icon button. */
    Sm,

    /** Medium icon button. */
    Md,

    /** Large icon button. */
    Lg,
}
