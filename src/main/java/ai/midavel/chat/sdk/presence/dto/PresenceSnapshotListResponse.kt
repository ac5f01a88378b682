/*
 * Serializable envelope whose presence field holds a list of per-user snapshots.
 */
package ai.midavel.chat.sdk.presence.dto

import kotlinx.serialization.Serializable

@Serializable
data class PresenceSnapshotListResponse(
    val presence: List<PresenceSnapshotResponse>,
)
