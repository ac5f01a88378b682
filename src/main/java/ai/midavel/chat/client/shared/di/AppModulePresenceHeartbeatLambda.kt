/*
 * Callable object that passes a presence status and its time-to-live in milliseconds, unchanged,
 * to PresenceClient's heartbeat.
 */
package ai.midavel.chat.client.shared.di

import ai.midavel.chat.sdk.presence.PresenceClient

/** Forwards presence heartbeats to [PresenceClient]. */
internal class AppModulePresenceHeartbeatLambda(private val presenceClient: PresenceClient) {
    suspend operator fun invoke(
        status: String,
        ttlMs: Long,
    ) {
        presenceClient.heartbeat(status, ttlMs)
    }
}
