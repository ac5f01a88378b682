package ai.midavel.chat.client.shared.presence

import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.sdk.session.SessionStore
import com.arkivanov.essenty.lifecycle.Lifecycle
import com.arkivanov.essenty.lifecycle.doOnPause
import com.arkivanov.essenty.lifecycle.doOnResume
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Default [PresenceHeartbeatPublisher].
 *
 * Posting is gated on *calm and focused*:
 *  - **calm** — a session is present in [SessionStore.snapshots];
 *  - **focused** — the [Lifecycle] is resumed.
 *
 * While both hold, `"online"` is posted every [publishIntervalMs] with the bounded [ttlMs]. On a
 * transition from active to inactive that still leaves a session, a single `"away"` is posted. The
 * gate is collected with [collectLatest], so a gate change cancels any running heartbeat loop.
 *
 * @param heartbeat performs one post of `(status, ttlMs)`. A failure is caught and logged via
 *   [logger] so it cannot stop the loop; a `CancellationException` is always re-thrown.
 * @param sessionStore source of session snapshots; a `null` snapshot means signed out.
 * @param logger sanitised logger; every field is a [LogField.Safe].
 * @param publishIntervalMs delay between heartbeat posts; must be strictly positive.
 * @param ttlMs TTL sent with every heartbeat; must be within `[15000, 300000]`.
 */
public class DefaultPresenceHeartbeatPublisher(
    private val heartbeat: suspend (status: String, ttlMs: Long) -> Unit,
    private val sessionStore: SessionStore,
    private val logger: SanitisingLogger,
    private val publishIntervalMs: Long = DEFAULT_INTERVAL_MS,
    private val ttlMs: Long = DEFAULT_TTL_MS,
) : PresenceHeartbeatPublisher {

    init {
        require(ttlMs in MIN_TTL_MS..MAX_TTL_MS) { "ttlMs must be within the server's [15000, 300000] heartbeat bounds" }
        require(publishIntervalMs > 0) { "publishIntervalMs must be strictly positive" }
    }

    override fun start(scope: CoroutineScope, lifecycle: Lifecycle) {
        // Not focused until this lifecycle reports resumed; reset so a previous registration's
        // state cannot start a heartbeat loop early.
        resumedHolder.value = false
        lifecycle.doOnResume { resumedHolder.value = true }
        lifecycle.doOnPause { resumedHolder.value = false }

        scope.launch {
            var previouslyActive = false
            // combine emits once both sources have a value; resumedHolder always has one, so the
            // gate starts as inactive.
            combine(sessionStore.snapshots(), resumedHolder) { session, resumed ->
                GateState(active = session != null && resumed, hasSession = session != null)
            }
                .distinctUntilChanged()
                .collectLatest { gate ->
                    if (gate.active) {
                        // Set before the loop because runActiveLoop never returns normally; it
                        // ends only by cancellation.
                        previouslyActive = true
                        // Runs until the gate changes; collectLatest cancels it then.
                        runActiveLoop()
                    } else {
                        // Read before resetting, so "away" fires only on the first inactive gate
                        // after an active one, not on later inactive changes such as sign-out.
                        val wasActive = previouslyActive
                        previouslyActive = false
                        // One best-effort "away" on leaving the active state. After sign-out the
                        // session is gone, so nothing is sent.
                        if (wasActive && gate.hasSession) postAway()
                    }
                }
        }
    }

    private suspend fun runActiveLoop() {
        while (true) {
            try {
                // Posts before the first delay, so "online" goes out as soon as the gate turns
                // active.
                heartbeat(STATUS_ONLINE, ttlMs)
                // SAFE: only a fixed outcome marker and the fixed status, nothing user-scoped.
                logger.debug(
                    message = "presence.heartbeat.ok",
                    fields = listOf(
                        LogField.Safe("outcome", "ok"),
                        LogField.Safe("status", STATUS_ONLINE),
                    ),
                )
            } catch (ce: CancellationException) {
                // Structured cancellation must propagate — never log-and-swallow it.
                throw ce
            } catch (t: Throwable) {
                // Swallowed so a failed post can't stop the loop, but logged so it is observable.
                logFailure(t)
            }
            // Interruptible wait: cancelled promptly when the gate changes.
            delay(publishIntervalMs)
        }
    }

    private suspend fun postAway() {
        try {
            heartbeat(STATUS_AWAY, ttlMs)
            logger.debug(
                message = "presence.heartbeat.ok",
                fields = listOf(
                    LogField.Safe("outcome", "ok"),
                    LogField.Safe("status", STATUS_AWAY),
                ),
            )
        } catch (ce: CancellationException) {
            // A gate change can cancel the "away" post mid-flight; rethrowing lets collectLatest
            // move on.
            throw ce
        } catch (t: Throwable) {
            logFailure(t)
        }
    }

    private fun logFailure(t: Throwable) {
        // Only the exception's type name is logged, never its message; simpleName is null for
        // anonymous classes.
        logger.warn(
            message = "presence.heartbeat.failed",
            fields = listOf(
                LogField.Safe("outcome", "error"),
                LogField.Safe("errorType", t::class.simpleName ?: "unknown"),
            ),
        )
    }

    private companion object {
        const val STATUS_ONLINE = "online"
        const val STATUS_AWAY = "away"

        /**
         * With these defaults, one failed post is tolerated: a post at 25 s stays valid until 85
         * s, so if the 50 s post fails, the 75 s post renews it in time.
         */
        const val DEFAULT_INTERVAL_MS = 25_000L
        const val DEFAULT_TTL_MS = 60_000L

        // Accepted heartbeat TTL range.
        const val MIN_TTL_MS = 15_000L
        /**
         * Both ends are inclusive, so 15000 and 300000 are accepted.
         */
        const val MAX_TTL_MS = 300_000L
    }

    /**
     * Only booleans, so a new but still non-null session snapshot compares equal and does not
     * restart the heartbeat loop.
     */
    private data class GateState(val active: Boolean, val hasSession: Boolean)

    // Whether the lifecycle passed to start() is currently resumed; false until it reports resumed.
    private val resumedHolder = MutableStateFlow(false)
}
