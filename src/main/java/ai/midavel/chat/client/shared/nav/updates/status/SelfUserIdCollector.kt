package ai.midavel.chat.client.shared.nav.updates.status

import ai.midavel.chat.sdk.session.SessionSnapshot
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that forwards each snapshot's [SessionSnapshot.userId]
 * (or `null`) downstream.
 */
internal class SelfUserIdCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<SessionSnapshot?> {
    override suspend fun emit(value: SessionSnapshot?) {
        // A null snapshot, such as after sign-out, is forwarded as a null user id.
        downstream.emit(value?.userId)
    }
}
