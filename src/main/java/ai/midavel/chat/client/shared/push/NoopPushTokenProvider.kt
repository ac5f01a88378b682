package ai.midavel.chat.client.shared.push

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Empty [PushTokenProvider] for a platform that ships no provider
 * implementation. Its [tokens] flow emits a single `null`, so no token is
 * ever registered.
 */
object NoopPushTokenProvider : PushTokenProvider {
    override val provider: String = "noop"

    /**
     * flowOf(null) completes after one value; combine keeps that last null, so token is always
     * null.
     */
    override fun tokens(): Flow<String?> = flowOf(null)
}
