package ai.midavel.chat.client.shared.push

import kotlinx.coroutines.flow.Flow

/**
 * Per-platform seam that exposes the device push token as a flow. The registrar
 * observes the token flow without knowing where the token came from.
 *
 * Contract:
 *  - [tokens] emits a non-null opaque platform token once the platform provider has
 *    one, and **null** whenever the platform has none.
 *  - A token refresh delivers a new non-null value onto the same [tokens] flow; a
 *    differing value passes the registrar's distinctUntilChanged gate and triggers
 *    a re-upsert.
 */
interface PushTokenProvider {
    /** Platform label passed along with each token upsert. */
    val provider: String

    /** Opaque platform token, re-emitted on refresh; null when no registration is
     *  possible. */
    fun tokens(): Flow<String?>
}
