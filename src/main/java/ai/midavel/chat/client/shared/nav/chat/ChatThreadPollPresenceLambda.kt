/*
 * Clears the owner's peer presence for a null or blank peer id; otherwise polls presence for that
 * id.
 */
package ai.midavel.chat.client.shared.nav.chat

internal class ChatThreadPollPresenceLambda(
    private val owner: ChatThreadComponentImpl,
) {
    suspend operator fun invoke(peerId: String?) {
        if (peerId.isNullOrBlank()) {
            owner.peerPresenceHolder.value = null
        } else {
            owner.pollPeerPresence(peerId)
        }
    }
}
