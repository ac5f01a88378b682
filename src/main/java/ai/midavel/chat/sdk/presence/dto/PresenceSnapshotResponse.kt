/*
 * Serializable per-user presence record; lastSeenBucketMs defaults to null when the input omits
 * it.
 */
package ai.midavel.chat.sdk.presence.dto

import kotlinx.serialization.Serializable

@Serializable
data class PresenceSnapshotResponse(
    val userId: String,
    val online: Boolean,
    val status: String,
    val lastSeenBucketMs: Long? = null,
)
