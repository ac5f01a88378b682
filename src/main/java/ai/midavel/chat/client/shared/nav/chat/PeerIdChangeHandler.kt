/*
 * Clears the peer-typing flag for a null or blank peer id; otherwise starts polling peer typing.
 */
package ai.midavel.chat.client.shared.nav.chat

internal suspend fun ChatThreadComponentImpl.onPeerIdChanged(peerId: String?) {
    if (peerId.isNullOrBlank()) {
        peerTypingHolder.value = false
        return
    }
    pollPeerTyping()
}
