package ai.midavel.chat.uikit.components

/**
 * A single toast to be displayed via [ChatToastHostState].
 *
 * @property variant the semantic tone of the notification.
 * @property text the human-readable content.
 * @property durationMs how long the toast is visible, in milliseconds.
 * Defaults to 3000ms.
 */
public data class ChatToastMessage(
    val variant: ChatToastVariant,
    val text: String,
    val durationMs: Long = 3000L,
)
