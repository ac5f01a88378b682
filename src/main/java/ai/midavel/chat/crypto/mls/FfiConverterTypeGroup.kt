package ai.midavel.chat.crypto.mls

import com.sun.jna.Pointer
import java.nio.ByteBuffer

object FfiConverterTypeGroup : FfiConverter<Group, Pointer> {
    override fun lower(value: Group): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): Group = Group(value)

    override fun read(buf: ByteBuffer): Group {
        // The Long read at the current position is the native object pointer.
        return lift(Pointer(buf.getLong()))
    }

    /**
     * Fixed at 8 bytes because write stores the pointer as one Long and read consumes exactly one
     * Long.
     */
    override fun allocationSize(value: Group) = 8UL

    override fun write(value: Group, buf: ByteBuffer) {
        // Pointers are written as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
