/*
 * Encodes MlsCipherSuitePolicy as a 4-byte int equal to its ordinal plus one.
 */
package ai.midavel.chat.crypto.mls

import java.nio.ByteBuffer

object FfiConverterTypeMlsCipherSuitePolicy : FfiConverterRustBuffer<MlsCipherSuitePolicy> {
    override fun read(buf: ByteBuffer) = try {
        // Wire value 1 maps to the first constant, and 0 or any out-of-range value raises
        // RuntimeException.
        MlsCipherSuitePolicy.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: MlsCipherSuitePolicy) = 4UL

    override fun write(value: MlsCipherSuitePolicy, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
