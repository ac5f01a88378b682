package ai.midavel.chat.sdk.crypto

import ai.midavel.chat.crypto.mls.Group
import ai.midavel.chat.crypto.mls.MlsCoreException

/**
 * Wrapper around the UniFFI `ai.midavel.chat.crypto.mls.Group` handle.
 *
 * Lifetime: [MlsGroupHandle] owns the underlying `Group`. Call [close] when
 * the conversation is no longer needed.
 */
class MlsGroupHandle internal constructor(
  private val ffi: Group,
) : AutoCloseable {

  internal fun underlying(): Group = ffi

  /**
   * Exports a secret derived from this group for the given device.
   *
   * @param device The caller's device.
   * @param label Label to scope the derivation.
   * @param context Byte context for domain separation.
   * @param keyLength How many bytes to derive.
   * @return Derived secret bytes.
   * @throws MlsCoreException on FFI errors.
   */
  @Throws(MlsCoreException::class)
  fun exportSecret(
    device: MlsDeviceRef,
    label: String,
    context: ByteArray,
    keyLength: ULong,
  ): ByteArray {
    // MlsCoreException from the FFI propagates as is, unlike the store's create and join, which
    // rewrap it.
    return ffi.exportSecret(device.underlying(), label, context, keyLength)
  }

  /**
   * InMemoryGroupStateStore.forget also closes stored handles, so closing such a handle here too
   * closes the same Group twice.
   */
  override fun close() {
    ffi.close()
  }
}
