/*
 * Wraps FfiConverterByteArray with a one-byte presence tag, so read and write must handle the tag
 * before the bytes.
 */
package ai.midavel.chat.crypto.mls

import java.nio.ByteBuffer

/**
 * A leading byte 0 means null; 1 is followed by the bytes.
 */
object FfiConverterOptionalByteArray : FfiConverterRustBuffer<ByteArray?> {
    override fun read(buf: ByteBuffer): ByteArray? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterByteArray.read(buf)
    }

    /**
     * Example: null takes 1 byte; a 3-byte array takes 1 + 4 + 3 = 8.
     */
    override fun allocationSize(value: ByteArray?): ULong =
        if (value == null) 1UL else 1UL + FfiConverterByteArray.allocationSize(value)

    override fun write(value: ByteArray?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterByteArray.write(value, buf)
        }
    }
}
