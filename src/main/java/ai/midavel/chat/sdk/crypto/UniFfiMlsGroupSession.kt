package ai.midavel.chat.sdk.crypto

import ai.midavel.chat.crypto.mls.MlsCoreException
import ai.midavel.chat.crypto.mls.deriveStatusRecipientSecret
import java.util.concurrent.CancellationException

/** Reason string used when no live MLS Group handle can be projected into a session. */
public const val BINDGEN_GROUP_PROVISIONING_PENDING: String =
    "F-mls-group-state.group-provisioning required: UniFfiMlsGroupSession cannot derive a " +
        "per-recipient secret without a live MLS Group handle. The F-mls-group-state.bindgen " +
        "scaffolding (UniFFI expect/actual + JNA classpath wiring) has landed; the next slice " +
        "must project the `Group::create` / `Group::from_welcome` paths into a Kotlin " +
        "`GroupStateStore`. See `docs/progress/mls-group-state-bindgen.md`."

/** Reason string used when the device provider yields no local [MlsDeviceRef]. */
public const val DEVICE_NOT_AVAILABLE: String =
    "F-mls-device.persistence required: no local MlsDeviceRef available for the active " +
        "session. Re-run device registration via the onboarding flow."

/** Reason string used when the [GroupStateStore] has no group for the conversation. */
public const val GROUP_NOT_PROVISIONED: String =
    "F-mls-group-state.group-provisioning required: no live MLS Group handle for the " +
        "requested conversation. Call `GroupStateStore.createFounder` or `joinFromWelcome` " +
        "from the group-creation / welcome-receive flow first."

/** Reason string for the iOS target, where the UniFFI bindings are not available. */
public const val PLATFORM_PENDING_IOS: String =
    "F-mls-group-state.platform-pending (iOS): UniFfiMlsGroupSession is not available on " +
        "iOS yet. The UniFFI Kotlin generator emits JVM-only bindings (JNA-backed); iOS will " +
        "consume a Swift binding generated from `crypto/mls-core-ffi/src/mls_core.udl` in a " +
        "future slice. Override the Koin MlsGroupSession binding in the iOS platformModule " +
        "with a dev-only stub until then."

/**
 * [MlsGroupSession] backed by an injected [GroupStateStore].
 *
 * Wiring:
 *
 *  1. [groupStateStore] looks up the live MLS Group handle for the
 *     requested conversation. `null` means the group has not been
 *     provisioned for this `conversationId`.
 *  2. [deviceProvider] resolves the local [MlsDeviceRef].
 *  3. The free [deriveStatusRecipientSecret] function is called with
 *     both handles; [MlsCoreException]s are translated into an
 *     [IllegalStateException].
 */
class UniFfiMlsGroupSession(
    private val groupStateStore: GroupStateStore,
    private val deviceProvider: suspend () -> MlsDeviceRef?,
) : MlsGroupSession {
    override suspend fun deriveStatusRecipientSecret(
        conversationId: String,
        recipientDeviceId: String,
        statusId: String,
    ): ByteArray {
        // Whitespace-only ids are rejected too, with IllegalArgumentException, before the store or
        // the device provider is touched.
        require(conversationId.trim().isNotEmpty()) { "conversationId must not be blank" }
        require(recipientDeviceId.trim().isNotEmpty()) { "recipientDeviceId must not be blank" }
        require(statusId.trim().isNotEmpty()) { "statusId must not be blank" }

        // The group is looked up first, so a missing group fails with GROUP_NOT_PROVISIONED
        // without calling deviceProvider. Both misses throw IllegalStateException.
        val group =
            groupStateStore.get(conversationId)
                ?: error(GROUP_NOT_PROVISIONED)
        // deviceProvider is invoked anew on every call that gets past the group lookup. Nothing is
        // cached here.
        val device = deviceProvider() ?: error(DEVICE_NOT_AVAILABLE)

        // Only MlsCoreException is translated. Any other exception from the derivation passes
        // through unchanged.
        return try {
            // The named arguments match only the imported top-level function, so this call
            // resolves to it rather than recursing into this member. Renaming them to this
            // method's parameter names would change that.
            deriveStatusRecipientSecret(
                group = group.underlying(),
                device = device.underlying(),
                recipientDeviceId = recipientDeviceId,
                statusId = statusId,
            )
        } catch (cancel: CancellationException) {
            // Cooperative cancellation must propagate unchanged.
            throw cancel
        } catch (cause: MlsCoreException) {
            // Only the exception's class name is surfaced.
            throw IllegalStateException("F-mls-group-state.derive-failed: " + cause::class.simpleName)
        }
    }
}
