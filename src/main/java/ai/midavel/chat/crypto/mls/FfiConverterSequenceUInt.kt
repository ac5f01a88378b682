/*
 * Serializes a list of UInt by writing its count and then each element through FfiConverterUInt.
 */
package ai.midavel.chat.crypto.mls

import java.nio.ByteBuffer

/**
 * An Int count, then each element as 4 bytes.
 */
object FfiConverterSequenceUInt : FfiConverterRustBuffer<List<UInt>> {
    override fun read(buf: ByteBuffer): List<UInt> {
        val len = buf.getInt()
        // Elements come back in the order write emitted them, one FfiConverterUInt read each.
        return List(len) { FfiConverterUInt.read(buf) }
    }

    override fun allocationSize(value: List<UInt>): ULong =
        4UL + value.sumOf { FfiConverterUInt.allocationSize(it) }

    override fun write(value: List<UInt>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterUInt.write(it, buf) }
    }
}
