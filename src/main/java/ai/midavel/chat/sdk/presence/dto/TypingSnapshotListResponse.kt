/*
 * Serializable wrapper that holds the typing snapshot entries as a list under one field named
 * typing.
 */
package ai.midavel.chat.sdk.presence.dto

import kotlinx.serialization.Serializable

@Serializable
public data class TypingSnapshotListResponse(
    val typing: List<TypingSnapshotEntry>,
)
