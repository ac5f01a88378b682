package ai.midavel.chat.client.shared.chat

import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.client.shared.chat.model.Kind
import ai.midavel.chat.sdk.identity.IdentityClient

/**
 * Production [RecipientDirectory] reading from the identity service.
 *
 * The device list is fetched fresh on every call rather than cached.
 *
 * [devicesFor] resolves a *conversation ID* to a recipient device list,
 * branching on [Conversation.kind]. One-on-one resolves from
 * [Conversation.peerUserId]; a group resolves across every member of
 * [Conversation.memberUserIds] except the current user.
 *
 * An unknown conversation yields an empty device list.
 */
public class IdentityRecipientDirectory(
  private val identityClient: IdentityClient,
  private val conversationStore: ConversationStore,
  // Resolves the current user's id so group fan-out skips their own
  // membership; null disables that exclusion.
  private val selfUserIdProvider: suspend () -> String? = { null },
) : RecipientDirectory {

  override suspend fun devicesFor(conversationId: String, excludeSelf: String): List<String> {
    // Reads only the current snapshot of the StateFlow, without waiting. A conversation not yet in
    // it gets no recipients.
    val conversation =
      conversationStore.conversations().value.find { it.id == conversationId }
        ?: return emptyList()
    // There is no else branch, so any new Kind value must get a branch here before this compiles.
    return when (conversation.kind) {
      Kind.OneOnOne -> resolveOneOnOne(conversation, excludeSelf)
      Kind.Group -> resolveGroup(conversation, excludeSelf)
    }
  }

  private suspend fun resolveOneOnOne(
    conversation: Conversation,
    excludeSelf: String,
  ): List<String> {
    // A one-on-one row with no peerUserId resolves to no devices rather than failing.
    val peer = conversation.peerUserId ?: return emptyList()
    return identityClient.listDevicesFor(peer)
      // Drop revoked devices, blank ids and the sending device itself.
      .filter { it.revokedAtMs == null }
      .map { it.deviceId }
      .filter { it.isNotBlank() }
      .filterNot { it == excludeSelf }
  }

  private suspend fun resolveGroup(
    conversation: Conversation,
    excludeSelf: String,
  ): List<String> {
    if (conversation.memberUserIds.isEmpty()) return emptyList()
    // Called once per resolution, not once per member.
    val selfUserId = selfUserIdProvider()
    // Skip the current user's own membership entry.
    val candidateMembers =
      if (selfUserId != null) {
        // This drops the current user's whole membership. excludeSelf below drops only the sending
        // device id.
        conversation.memberUserIds.filterNot { it == selfUserId }
      } else {
        conversation.memberUserIds
      }
    // A group holding only the current user makes no identity calls.
    if (candidateMembers.isEmpty()) return emptyList()

    // Deduplicates a device id listed under several members and keeps first-seen order.
    val participantIds = LinkedHashSet<String>()
    // Members are queried one after another, one identity call each.
    candidateMembers.forEach { userId ->
      val listed =
        identityClient.listDevicesFor(userId)
          .asSequence()
          .filter { it.revokedAtMs == null }
          .map { it.deviceId }
          .filter { it.isNotBlank() }
          .filterNot { it == excludeSelf }
      listed.forEach { id -> participantIds.add(id) }
    }

    return participantIds.toList()
  }
}
