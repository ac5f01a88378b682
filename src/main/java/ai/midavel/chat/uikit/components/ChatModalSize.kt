package ai.midavel.chat.uikit.components

/**
 * Size variants for [ChatModal].
 */
public enum class ChatModalSize {
    /** Small modal. */
    Sm,

    /** Medium modal. */
    Md,

    /** Large modal. */
    Lg,

    /** Full-screen modal. */
    FullScreen,
}
