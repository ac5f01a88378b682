package ai.midavel.chat.uikit.components

/**
 * Configuration for a single modal action button.
 *
 * @property label visible text on the action button.
 * @property onClick invoked when the button is pressed.
 * @property variant the visual variant. Defaults to [ChatButtonVariant.Primary].
 * @property enabled whether the action is interactive.
 * @property loading whether the action is in a loading state.
 */
public class ChatModalAction(
    public val label: String,
    public val onClick: () -> Unit = {},
    public val variant: ChatButtonVariant = ChatButtonVariant.Primary,
    public val enabled: Boolean = true,
    public val loading: Boolean = false,
) {
    // Actions built by secondary always have loading set to false.
    public companion object {
        /**
         * Creates a secondary (ghost) action.
         */
        public fun secondary(
            label: String,
            onClick: () -> Unit = {},
            enabled: Boolean = true,
        ): ChatModalAction = ChatModalAction(
            label = label,
            onClick = onClick,
            variant = ChatButtonVariant.Ghost,
            enabled = enabled,
        )
    }

    // onClick is left out of equality, so two actions that differ only in their click handler
    // compare equal.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChatModalAction) return false
        return label == other.label &&
            variant == other.variant &&
            enabled == other.enabled &&
            loading == other.loading
    }

    // Hashes the same four fields as equals and skips onClick, so equal actions always get equal
    // hash codes.
    override fun hashCode(): Int {
        var result = label.hashCode()
        result = 31 * result + variant.hashCode()
        result = 31 * result + enabled.hashCode()
        result = 31 * result + loading.hashCode()
        return result
    }

    override fun toString(): String =
        "ChatModalAction(label=$label, variant=$variant, enabled=$enabled, loading=$loading)"
}
