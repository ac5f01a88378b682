/*
 * Serializes a list of byte arrays by passing each element to FfiConverterByteArray, after a count
 * that read uses to size the list.
 */
package ai.midavel.chat.crypto.mls

import java.nio.ByteBuffer

/**
 * An Int count, then each element in the [FfiConverterByteArray] form.
 */
object FfiConverterSequenceByteArray : FfiConverterRustBuffer<List<ByteArray>> {
    override fun read(buf: ByteBuffer): List<ByteArray> {
        val len = buf.getInt()
        return List(len) { FfiConverterByteArray.read(buf) }
    }

    /**
     * Example: a 2-byte and an empty array need 4 + 6 + 4 = 14 bytes.
     */
    override fun allocationSize(value: List<ByteArray>): ULong =
        4UL + value.sumOf { FfiConverterByteArray.allocationSize(it) }

    override fun write(value: List<ByteArray>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterByteArray.write(it, buf) }
    }
}
