/*
 * Exposes a session-snapshot flow as a flow of user ids; each collect subscribes upstream and maps
 * through SnapshotUserIdCollector.
 */
package ai.midavel.chat.client.shared.nav.chat

import ai.midavel.chat.sdk.session.SessionSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotUserIdFlow(private val upstream: Flow<SessionSnapshot?>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(SnapshotUserIdCollector(collector))
    }
}
