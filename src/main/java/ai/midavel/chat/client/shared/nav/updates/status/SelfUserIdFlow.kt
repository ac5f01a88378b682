package ai.midavel.chat.client.shared.nav.updates.status

import ai.midavel.chat.sdk.session.SessionSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow wrapper that maps each [SessionSnapshot] emission to its
 * `userId` (`null` for a `null` snapshot).
 */
internal class SelfUserIdFlow(private val upstream: Flow<SessionSnapshot?>) : Flow<String?> {
    /**
     * Each collection subscribes to the upstream again and emits one user id per snapshot.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(SelfUserIdCollector(collector))
    }
}
