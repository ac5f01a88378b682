package ai.midavel.chat.client.shared.chat

import ai.midavel.chat.client.shared.chat.model.Kind
import ai.midavel.chat.client.shared.nav.updates.status.AudiencePolicy
import ai.midavel.chat.sdk.identity.IdentityClient

/**
 * Default [AudiencePolicyResolver] that resolves an [AudiencePolicy] against
 * the caller's local roster (the [ConversationStore] flow of per-conversation rows)
 * + the injected [IdentityClient.listDevicesFor] for fanout.
 *
 * Contact model: a "contact" is the `peerUserId` of a `OneOnOne`
 * conversation row. Other conversation kinds are skipped.
 */
class ConversationContactsAudiencePolicyResolver(
    private val identityClient: IdentityClient,
    private val conversationStore: ConversationStore,
    private val selfUserIdProvider: suspend () -> String? = { null },
) : AudiencePolicyResolver {
    override suspend fun resolve(
        policy: AudiencePolicy,
        excludeSelf: String?,
    ): List<String> =
        when (policy) {
            is AudiencePolicy.AllContacts -> resolveAllContacts(excludeSelf)
            is AudiencePolicy.AllowList -> resolveAllowList(policy.deviceIds, excludeSelf)
            is AudiencePolicy.BlockList -> resolveBlockList(policy.excludedDeviceIds, excludeSelf)
        }

    override suspend fun previewAudience(
        policy: AudiencePolicy,
        excludeSelf: String?,
    ): AudiencePreview {
        // Runs the full resolve, including one identity lookup per peer, so the count matches a
        // resolve made at the same moment.
        val deviceIds = resolve(policy, excludeSelf)
        return AudiencePreview(
            deviceCount = deviceIds.size,
            policyLabel =
                when (policy) {
                    is AudiencePolicy.AllContacts -> "AllContacts"
                    is AudiencePolicy.AllowList -> "AllowList"
                    is AudiencePolicy.BlockList -> "BlockList"
                },
        )
    }

    private suspend fun resolveAllContacts(excludeSelf: String?): List<String> {
        val peerUserIds = collectPeerUserIds()
        return fanOutToDevices(peerUserIds, excludedDeviceIds = emptySet(), excludeSelf = excludeSelf)
    }

    private fun resolveAllowList(
        deviceIds: List<String>,
        excludeSelf: String?,
    ): List<String> {
        // Keeps the first occurrence in input order and drops blanks and self, e.g. ["a", "b",
        // "a", self] gives ["a", "b"]. Ids are not checked against the directory.
        val seen = LinkedHashSet<String>()
        for (deviceId in deviceIds) {
            if (deviceId.isNotBlank() && deviceId != excludeSelf) {
                seen.add(deviceId)
            }
        }
        return seen.toList()
    }

    private suspend fun resolveBlockList(
        excludedDeviceIds: List<String>,
        excludeSelf: String?,
    ): List<String> {
        val peerUserIds = collectPeerUserIds()
        // Hashed once so each device's exclusion check is a set lookup.
        val excluded = excludedDeviceIds.toHashSet()
        return fanOutToDevices(peerUserIds, excludedDeviceIds = excluded, excludeSelf = excludeSelf)
    }

    /**
     * The caller's roster — the set of distinct `peerUserId`s across
     * `OneOnOne` conversation rows, without the caller's own user id.
     */
    private suspend fun collectPeerUserIds(): List<String> {
        val selfUserId = selfUserIdProvider()
        val peers = LinkedHashSet<String>()
        // Reads the current snapshot only. An empty store gives no peers, so AllContacts and
        // BlockList resolve to an empty list.
        for (conversation in conversationStore.conversations().value) {
            if (conversation.kind == Kind.OneOnOne) {
                val peerUserId = conversation.peerUserId
                // When selfUserIdProvider returns null, as the default does, no peer is treated as
                // self.
                if (peerUserId.isNullOrBlank() || (selfUserId != null && peerUserId == selfUserId)) {
                    continue
                }
                peers.add(peerUserId)
            }
        }
        return peers.toList()
    }

    /**
     * Flatten a list of peer `userId`s into the flat set of every
     * currently-active `deviceId` under each peer, minus [excludedDeviceIds]
     * and self. Revoked devices are skipped.
     */
    private suspend fun fanOutToDevices(
        peerUserIds: List<String>,
        excludedDeviceIds: Set<String>,
        excludeSelf: String?,
    ): List<String> {
        if (peerUserIds.isEmpty()) return emptyList()
        // The set de-duplicates a device listed under more than one peer. Output order follows
        // peer order, then each peer's device order.
        val out = mutableSetOf<String>()
        for (peerUserId in peerUserIds) {
            // Lookups run one peer at a time. An exception from any of them aborts the whole
            // resolution.
            val devices = identityClient.listDevicesFor(peerUserId)
            devices
                .asSequence()
                .filter { it.revokedAtMs == null }
                .map { it.deviceId }
                .filter { it.isNotBlank() }
                .filterNot { it == excludeSelf }
                .filterNot { it in excludedDeviceIds }
                .forEach { out.add(it) }
        }
        return out.toList()
    }
}
