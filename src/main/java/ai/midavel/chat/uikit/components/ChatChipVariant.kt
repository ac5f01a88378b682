package ai.midavel.chat.uikit.components

/**
 * Visual variant for [ChatChip].
 */
public enum class ChatChipVariant {
    /** Standard chip. */
    Default,

    /** Chip in the selected/active state. */
    Selected,

    /** Chip that can be dismissed. */
    Dismissable,
}
