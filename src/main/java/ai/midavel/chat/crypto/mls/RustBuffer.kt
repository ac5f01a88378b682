package ai.midavel.chat.crypto.mls

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteOrder

/**
 * A byte buffer in native memory: capacity, length and data pointer, in the native struct's order.
 * Contract 26 makes capacity and length 64-bit unsigned; the JVM holds them in Longs.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    companion object {
        internal fun alloc(size: ULong = 0UL) = uniffiRustCall() { status ->
            UniffiLib.INSTANCE.ffi_midavel_chat_mls_core_ffi_rustbuffer_alloc(size.toLong(), status)
        }.also {
            // Writers fill the buffer through data, so a null pointer is refused here rather than
            // failing later inside a converter.
            if (it.data == null) {
                throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
            }
        }

        internal fun free(buf: RustBuffer.ByValue) = uniffiRustCall() { status ->
            UniffiLib.INSTANCE.ffi_midavel_chat_mls_core_ffi_rustbuffer_free(buf, status)
        }
    }

    /**
     * Only the first len bytes are visible; the wire format is big-endian throughout.
     */
    fun asByteBuffer() =
        this.data?.getByteBuffer(0, this.len)?.also {
            it.order(ByteOrder.BIG_ENDIAN)
        }
}
