package ai.midavel.chat.client.shared.nav.updates.status

/** One row in the viewers sheet. [viewedAtMs] is a timestamp in millis. */
public data class StatusViewerRow(
    val viewerDeviceId: String,
    val viewedAtMs: Long,
)
