/*
 * Implements the store without keeping any state. Argument checks run first, so a blank id or
 * empty welcome raises IllegalArgumentException, while a valid create or join raises
 * IllegalStateException carrying DEFERRAL_MESSAGE. Callers can tell bad input from this refusal by
 * exception type.
 */
package ai.midavel.chat.sdk.crypto

/**
 * Fail-closed [GroupStateStore]: lookups return null, [forget] does nothing,
 * and creating or joining a group throws [DEFERRAL_MESSAGE].
 */
class NoopGroupStateStore : GroupStateStore {
  override suspend fun get(conversationId: String): MlsGroupHandle? {
    require(conversationId.isNotBlank()) { "conversationId must not be blank" }
    // For any valid id the answer is null, so every conversation looks unprovisioned.
    return null
  }

  override suspend fun createFounder(
    conversationId: String,
    device: MlsDeviceRef,
  ): MlsGroupHandle {
    require(conversationId.isNotBlank()) { "conversationId must not be blank" }
    // error throws IllegalStateException; no Group is created and device is never read.
    error(DEFERRAL_MESSAGE)
  }

  override suspend fun joinFromWelcome(
    conversationId: String,
    device: MlsDeviceRef,
    welcome: ByteArray,
    ratchetTree: ByteArray?,
  ): MlsGroupHandle {
    require(conversationId.isNotBlank()) { "conversationId must not be blank" }
    // Checks run in order, so a blank id is reported before an empty welcome.
    require(welcome.isNotEmpty()) { "welcome must not be empty" }
    error(DEFERRAL_MESSAGE)
  }

  override suspend fun forget(conversationId: String) {
    require(conversationId.isNotBlank()) { "conversationId must not be blank" }
    // No-op: nothing is tracked.
  }

  companion object {
    /**
     * A compile-time constant, so callers can compare an exception message against it exactly.
     */
    const val DEFERRAL_MESSAGE =
      "F-mls-group-state.device-bridge required: GroupStateStore is bound to the deferral " +
        "sentinel because no `MlsDeviceRef` provider is wired into Koin yet. The JVM " +
        "`InMemoryGroupStateStore` impl + real UniFFI Group lifecycle are implemented and " +
        "unit-tested in `:packages:sdk-kmp:desktopTest`; the remaining wiring is a Koin " +
        "binding that resolves the local device's `MlsDeviceRef` from the onboarding-time " +
        "SessionStore. See `docs/progress/mls-group-state-bindgen.md`."
  }
}
