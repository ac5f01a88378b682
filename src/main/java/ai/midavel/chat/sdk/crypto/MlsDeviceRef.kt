package ai.midavel.chat.sdk.crypto

import ai.midavel.chat.crypto.mls.Device

/**
 * Wrapper around the UniFFI `ai.midavel.chat.crypto.mls.Device` handle.
 *
 * This wrapper does NOT take ownership of the device; it never closes it.
 */
class MlsDeviceRef internal constructor(
  private val ffi: Device,
) {
  /**
   * Internal accessor for the wrapped FFI handle. Not part of the public surface.
   */
  internal fun underlying(): Device = ffi
}
