package ai.midavel.chat.crypto.mls

import com.sun.jna.Pointer
import java.nio.ByteBuffer

object FfiConverterTypeDevice : FfiConverter<Device, Pointer> {
    override fun lower(value: Device): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): Device = Device(value)

    override fun read(buf: ByteBuffer): Device {
        // The Long read at the current position is the native object pointer.
        return lift(Pointer(buf.getLong()))
    }

    /**
     * Always 8 bytes, matching the single Long that read and write use for the pointer, whatever
     * the platform's pointer width.
     */
    override fun allocationSize(value: Device) = 8UL

    override fun write(value: Device, buf: ByteBuffer) {
        // Pointers are written as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
