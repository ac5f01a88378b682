package ai.midavel.chat.client.shared.nav.chat

/**
 * Returns null whenever resumed is false, even for a non-blank userId.
 */
internal class ChatThreadPresenceFilterLambda {
    // Only pass the peer id on while the component is resumed.
    suspend operator fun invoke(
        userId: String,
        resumed: Boolean,
    ): String? = if (resumed) userId else null
}
