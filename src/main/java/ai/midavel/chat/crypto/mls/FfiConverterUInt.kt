/*
 * Maps UInt to the signed Int carried across the foreign boundary, reading or writing it as four
 * buffer bytes.
 */
package ai.midavel.chat.crypto.mls

import java.nio.ByteBuffer

object FfiConverterUInt: FfiConverter<UInt, Int> {
    override fun lift(value: Int): UInt {
        return value.toUInt();
    }

    override fun read(buf: ByteBuffer): UInt {
        return lift(buf.getInt())
    }

    override fun lower(value: UInt): Int {
        // Bits are kept, so UInt.MAX_VALUE lowers to -1 and lifts back unchanged.
        return value.toInt();
    }

    override fun allocationSize(value: UInt) = 4UL

    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }
}
