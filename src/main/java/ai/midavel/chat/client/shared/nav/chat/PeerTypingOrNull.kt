package ai.midavel.chat.client.shared.nav.chat

/**
 * The peer id to poll typing for: only while the screen is resumed,
 * otherwise `null`.
 */
internal fun peerTypingOrNull(peerId: String?, resumed: Boolean): String? =
    peerId.takeIf { resumed }
