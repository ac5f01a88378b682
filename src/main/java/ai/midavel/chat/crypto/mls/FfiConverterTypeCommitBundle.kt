/*
 * Converts CommitBundle to and from a byte buffer as a commit byte array followed by optional
 * welcome and group info arrays, and read and write must keep this same order.
 */
package ai.midavel.chat.crypto.mls

import java.nio.ByteBuffer

object FfiConverterTypeCommitBundle : FfiConverterRustBuffer<CommitBundle> {
  override fun read(buf: ByteBuffer): CommitBundle {
      return CommitBundle(
          FfiConverterByteArray.read(buf),
          FfiConverterOptionalByteArray.read(buf),
          FfiConverterOptionalByteArray.read(buf),
      )
  }

  override fun allocationSize(value: CommitBundle) = (
      FfiConverterByteArray.allocationSize(value.`commit`) +
      FfiConverterOptionalByteArray.allocationSize(value.`welcome`) +
      FfiConverterOptionalByteArray.allocationSize(value.`groupInfo`)
  )

  /**
   * Field order here mirrors read, and allocationSize sums the same three sizes.
   */
  override fun write(value: CommitBundle, buf: ByteBuffer) {
      FfiConverterByteArray.write(value.`commit`, buf)
      FfiConverterOptionalByteArray.write(value.`welcome`, buf)
      FfiConverterOptionalByteArray.write(value.`groupInfo`, buf)
  }
}
