/*
 * Carries a message's plaintext and its kind, both as non-null strings.
 */
package ai.midavel.chat.client.shared.chat.db

data class LatestMessagePreviewForConversation(
    val plaintext: String,
    val kind: String,
)
