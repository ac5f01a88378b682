package ai.midavel.chat.sdk.transport

import ai.midavel.chat.sdk.session.SessionStore
import kotlinx.datetime.Clock

/**
 * Default [MidavelChatHttpClient.TokenProvider] implementation backed by a [SessionStore]. It returns
 * the current snapshot's token if it hasn't expired, else null.
 */
class SessionTokenProvider(
    private val sessionStore: SessionStore,
    private val clock: Clock = Clock.System,
) : MidavelChatHttpClient.TokenProvider {
    override suspend fun bearer(): String? {
        val snapshot = sessionStore.current() ?: return null
        val nowMs = clock.now().toEpochMilliseconds()
        // A token whose expiry equals the current time counts as expired, so callers get null
        // instead of a token at its limit.
        if (snapshot.expiresAtMs <= nowMs) return null
        return snapshot.token
    }
}
