/*
 * Converts CommitInfo to and from a byte buffer as two unsigned longs, the epoch before and after,
 * followed by the group id byte array.
 */
package ai.midavel.chat.crypto.mls

import java.nio.ByteBuffer

object FfiConverterTypeCommitInfo : FfiConverterRustBuffer<CommitInfo> {
  override fun read(buf: ByteBuffer): CommitInfo {
      return CommitInfo(
          FfiConverterULong.read(buf),
          FfiConverterULong.read(buf),
          FfiConverterByteArray.read(buf),
      )
  }

  override fun allocationSize(value: CommitInfo) = (
      FfiConverterULong.allocationSize(value.`epochBefore`) +
      FfiConverterULong.allocationSize(value.`epochAfter`) +
      FfiConverterByteArray.allocationSize(value.`groupId`)
  )

  /**
   * Order must match read, and swapped epochs would go unnoticed because both share one type.
   */
  override fun write(value: CommitInfo, buf: ByteBuffer) {
      FfiConverterULong.write(value.`epochBefore`, buf)
      FfiConverterULong.write(value.`epochAfter`, buf)
      FfiConverterByteArray.write(value.`groupId`, buf)
  }
}
