package ai.midavel.chat.sdk.crypto

/**
 * Registry that maps a [conversationId] to a UniFFI [MlsGroupHandle]
 * (a thin wrapper over `ai.midavel.chat.crypto.mls.Group`). Callers pass
 * their own [MlsDeviceRef] when creating or joining a group.
 */
interface GroupStateStore {
  suspend fun get(conversationId: String): MlsGroupHandle?

  suspend fun createFounder(
    conversationId: String,
    device: MlsDeviceRef,
  ): MlsGroupHandle

  suspend fun joinFromWelcome(
    conversationId: String,
    device: MlsDeviceRef,
    welcome: ByteArray,
    ratchetTree: ByteArray? = null,
  ): MlsGroupHandle

  /**
   * In InMemoryGroupStateStore this also closes the removed handle, so handles returned earlier
   * stop being usable.
   */
  suspend fun forget(conversationId: String)
}
