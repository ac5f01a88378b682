package ai.midavel.chat.client.shared.presence

import com.arkivanov.essenty.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope

/**
 * Publishes this client's own presence heartbeat at a coarse cadence.
 *
 * Gated on *calm* AND *focused*: a signed-in session AND the host [Lifecycle] resumed.
 *
 * While active it posts `"online"` with a bounded TTL. When the view goes inactive while the
 * session remains, it posts a single best-effort `"away"` and stops; otherwise the TTL simply
 * lapses. Any running loop is cancelled before a new one starts.
 */
public interface PresenceHeartbeatPublisher {

    /**
     * Starts the presence loop on [scope]. Posts `"online"` while a session is present and
     * [lifecycle] is resumed; posts `"away"` when that stops while the session remains.
     */
    public fun start(scope: CoroutineScope, lifecycle: Lifecycle)
}
