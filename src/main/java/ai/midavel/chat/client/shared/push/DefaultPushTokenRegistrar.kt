package ai.midavel.chat.client.shared.push

import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.sdk.session.SessionSnapshot
import ai.midavel.chat.sdk.session.SessionStore

import com.arkivanov.essenty.lifecycle.Lifecycle
import com.arkivanov.essenty.lifecycle.doOnPause
import com.arkivanov.essenty.lifecycle.doOnResume

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Default [PushTokenRegistrar].
 *
 * [start] launches a single coroutine in the supplied `CoroutineScope` that
 * [combine]s three inputs into a `Gate`:
 *
 *  - [SessionStore.snapshots] — the authenticated identity (`userId` + `deviceId`).
 *  - the [Lifecycle]'s resumed state, tracked locally from `doOnResume` and
 *    `doOnPause`. The flag is reset to `false` on every [start] so a
 *    re-subscribe starts cleanly.
 *  - the platform token from [PushTokenProvider.tokens].
 *
 * Each distinct `Gate` value drives at most one action: an upsert (in-session,
 * resumed, a non-null token exists), a revoke (the session ended), or nothing
 * (in-session but in the background, or no token).
 *
 * A register/revoke failure is logged sanitised (outcome and error type name
 * only) and not retried here; the next resume re-runs the upsert.
 */
class DefaultPushTokenRegistrar(
    private val upsertToken: suspend (
        userId: String,
        deviceId: String,
        provider: String,
        tokenRef: String,
    ) -> Unit,
    private val revokeToken: suspend (deviceId: String) -> Unit,
    private val tokenProvider: PushTokenProvider,
    private val sessionStore: SessionStore,
    private val logger: SanitisingLogger,
) : PushTokenRegistrar {
    /** The local "resumed" tracker, set by `doOnResume` and cleared by
     *  `doOnPause`. Reset to `false` on every [start] so a re-subscribe cannot
     *  inherit a stale `true` from the previous subscription. */
    internal val resumedHolder = MutableStateFlow(false)

    override fun start(scope: CoroutineScope, lifecycle: Lifecycle) {
        // Reset on re-subscribe so the pipeline starts from a not-resumed
        // state; the next doOnResume flips it back.
        resumedHolder.value = false
        // isOneTime = false keeps these callbacks for every resume and pause, not just the first.
        lifecycle.doOnResume(isOneTime = false) { resumedHolder.value = true }
        lifecycle.doOnPause(isOneTime = false) { resumedHolder.value = false }
        scope.launch {
            // The session seen on the previous gate; used to revoke that
            // session's deviceId once the session ends.
            var previousSession: SessionSnapshot? = null
            // combine emits nothing until all three flows have emitted once. distinctUntilChanged
            // compares only with the gate just before, so resume, pause, resume re-upserts the
            // same token: (S, false, t) → (S, true, t) is a change.
            combine(
                sessionStore.snapshots(),
                resumedHolder,
                tokenProvider.tokens(),
            ) { session, resumed, token ->
                Gate(session, resumed, token)
            }
                // Guard against redundant register/revoke: only emit when the
                // gate value actually changed (resume toggles, session
                // start/end, or a token refresh delivering a new ref).
                .distinctUntilChanged()
                .collectLatest { gate ->
                    when {
                        // Session ended: revoke the deviceId of the session
                        // the previous gate was authenticated as.
                        gate.session == null && previousSession != null -> {
                            // previousSession is a var captured by the lambda, so it can't be
                            // smart-cast and is re-read with ?. here. This branch ignores resumed,
                            // so a session ending in the background is still revoked.
                            val deviceIdToRevoke = previousSession?.deviceId
                            if (deviceIdToRevoke != null) {
                                tryRevoke(deviceIdToRevoke)
                            }
                        }

                        // In-session, resumed, a non-null token exists:
                        // (re-)register the current token.
                        gate.session != null && gate.resumed && gate.token != null ->
                            tryUpsert(
                                userId = gate.session.userId,
                                deviceId = gate.session.deviceId,
                                tokenRef = gate.token,
                            )

                        // Backgrounded or no token: no server activity. The
                        // next resume produces a new gate and re-registers.
                    }
                    // This is skipped when collectLatest cancels the action for a newer gate. The
                    // old session then stays as previousSession, so a revoke interrupted this way
                    // runs again on the next gate.
                    previousSession = gate.session
                }
        }
    }

    private suspend fun tryUpsert(userId: String, deviceId: String, tokenRef: String) {
        try {
            upsertToken(userId, deviceId, tokenProvider.provider, tokenRef)
            logger.debug(
                message = "push.token.upsert.ok",
                fields = listOf(LogField.Safe("outcome", "ok")),
            )
        } catch (ce: CancellationException) {
            // Rethrown so that collectLatest cancelling this action for a newer gate, or the scope
            // being cancelled, is not swallowed by the Throwable catch below.
            throw ce
        } catch (t: Throwable) {
            logFailure("push.token.upsert.failed", t)
        }
    }

    private suspend fun tryRevoke(deviceId: String) {
        try {
            revokeToken(deviceId)
            logger.debug(
                message = "push.token.revoke.ok",
                fields = listOf(LogField.Safe("outcome", "ok")),
            )
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            // Best-effort revoke: log sanitised and proceed.
            logFailure("push.token.revoke.failed", t)
        }
    }

    private fun logFailure(message: String, t: Throwable) {
        logger.warn(
            message = message,
            fields = listOf(
                LogField.Safe("outcome", "error"),
                // Type name only — never the exception message.
                LogField.Safe("errorType", t::class.simpleName ?: "unknown"),
            ),
        )
    }

    /** Combined input tuple; a data class so distinctUntilChanged compares by value. */
    private data class Gate(
        val session: SessionSnapshot?,
        val resumed: Boolean,
        val token: String?,
    )
}
