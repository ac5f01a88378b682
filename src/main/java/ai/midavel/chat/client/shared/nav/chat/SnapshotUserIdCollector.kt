/*
 * Projects each session snapshot to its user id, forwarding null when the snapshot itself is null.
 */
package ai.midavel.chat.client.shared.nav.chat

import ai.midavel.chat.sdk.session.SessionSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotUserIdCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<SessionSnapshot?> {
    override suspend fun emit(value: SessionSnapshot?) {
        downstream.emit(value?.userId)
    }
}
