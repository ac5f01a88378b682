package ai.midavel.chat.client.shared.push

import com.arkivanov.essenty.lifecycle.Lifecycle

import kotlinx.coroutines.CoroutineScope

/**
 * Registers the device push token with the server while a session exists and the
 * app is in the foreground, and revokes it when the session ends.
 *
 * Implementations swallow register/revoke failures (log sanitised, retry on the
 * next resume) — a failed token refresh is never fatal.
 */
interface PushTokenRegistrar {
    /**
     * Start registering, driven by the [lifecycle]'s resumed state. Upserts this
     * device's push token only when a session is authenticated, the lifecycle is
     * resumed and the platform [PushTokenProvider] currently has a non-null token;
     * revokes the previous session's device token when the session ends. The
     * inputs are re-evaluated reactively on session/lifecycle/token change.
     */
    fun start(scope: CoroutineScope, lifecycle: Lifecycle)
}
