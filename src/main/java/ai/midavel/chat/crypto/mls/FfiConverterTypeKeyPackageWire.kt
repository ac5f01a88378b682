/*
 * Converts KeyPackageWire to and from a byte buffer as two byte arrays, the package bytes then the
 * key package reference.
 */
package ai.midavel.chat.crypto.mls

import java.nio.ByteBuffer

object FfiConverterTypeKeyPackageWire : FfiConverterRustBuffer<KeyPackageWire> {
  override fun read(buf: ByteBuffer): KeyPackageWire {
      return KeyPackageWire(
          FfiConverterByteArray.read(buf),
          FfiConverterByteArray.read(buf),
      )
  }

  override fun allocationSize(value: KeyPackageWire) = (
      FfiConverterByteArray.allocationSize(value.`bytes`) +
      FfiConverterByteArray.allocationSize(value.`keyPackageRef`)
  )

  /**
   * Both fields share a type, so a mismatched order with read would swap them silently.
   */
  override fun write(value: KeyPackageWire, buf: ByteBuffer) {
      FfiConverterByteArray.write(value.`bytes`, buf)
      FfiConverterByteArray.write(value.`keyPackageRef`, buf)
  }
}
