package ai.midavel.chat.uikit.components

/**
 * Visual variant for [ChatCard].
 */
public enum class ChatCardVariant {
    /** The default card treatment. */
    Default,

    /** Card with elevation for emphasis. */
    Elevated,

    /** Card with a visible outline. */
    Outlined,
}
