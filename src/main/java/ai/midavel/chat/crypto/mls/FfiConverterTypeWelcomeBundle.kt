/*
 * Converts WelcomeBundle to and from a byte buffer as a required welcome byte array followed by an
 * optional ratchet tree array.
 */
package ai.midavel.chat.crypto.mls

import java.nio.ByteBuffer

object FfiConverterTypeWelcomeBundle : FfiConverterRustBuffer<WelcomeBundle> {
  override fun read(buf: ByteBuffer): WelcomeBundle {
      return WelcomeBundle(
          FfiConverterByteArray.read(buf),
          FfiConverterOptionalByteArray.read(buf),
      )
  }

  override fun allocationSize(value: WelcomeBundle) = (
      FfiConverterByteArray.allocationSize(value.`welcome`) +
      FfiConverterOptionalByteArray.allocationSize(value.`ratchetTree`)
  )

  /**
   * Order must match read, and allocationSize counts the same two fields.
   */
  override fun write(value: WelcomeBundle, buf: ByteBuffer) {
      FfiConverterByteArray.write(value.`welcome`, buf)
      FfiConverterOptionalByteArray.write(value.`ratchetTree`, buf)
  }
}
