/*
 * Maps ULong to the signed Long carried across the foreign boundary, reading or writing it as
 * eight buffer bytes.
 */
package ai.midavel.chat.crypto.mls

import java.nio.ByteBuffer

object FfiConverterULong: FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong {
        return value.toULong()
    }

    override fun read(buf: ByteBuffer): ULong {
        return lift(buf.getLong())
    }

    override fun lower(value: ULong): Long {
        // All 64 bits are kept, so ULong.MAX_VALUE lowers to -1L and lifts back unchanged.
        return value.toLong()
    }

    override fun allocationSize(value: ULong) = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}
