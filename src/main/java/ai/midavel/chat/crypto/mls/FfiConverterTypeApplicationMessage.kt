package ai.midavel.chat.crypto.mls

import java.nio.ByteBuffer

/**
 * The record's only field, so its form is that of the ciphertext bytes.
 */
object FfiConverterTypeApplicationMessage : FfiConverterRustBuffer<ApplicationMessage> {
    override fun read(buf: ByteBuffer): ApplicationMessage {
        return ApplicationMessage(
            FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: ApplicationMessage) = (
        FfiConverterByteArray.allocationSize(value.`ciphertext`)
    )

    override fun write(value: ApplicationMessage, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`ciphertext`, buf)
    }
}
