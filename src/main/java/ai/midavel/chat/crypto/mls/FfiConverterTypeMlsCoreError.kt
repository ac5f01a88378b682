package ai.midavel.chat.crypto.mls

import java.nio.ByteBuffer

object FfiConverterTypeMlsCoreError : FfiConverterRustBuffer<MlsCoreException> {
    override fun read(buf: ByteBuffer): MlsCoreException {
        
            // The leading Int selects the variant, numbered 1 to 12 in declaration order. Variants
            // 5 through 11 are followed by their errorMessage string.
            return when(buf.getInt()) {
            // Payload-free variants consume only the 4-byte tag, so the buffer is already
            // positioned past this error.
            1 -> MlsCoreException.EmptyCiphertext()
            2 -> MlsCoreException.PlaintextCanaryDetected()
            3 -> MlsCoreException.MissingPublicKeyPackage()
            4 -> MlsCoreException.PrivateKeyMaterialRejected()
            5 -> MlsCoreException.Credential(
                FfiConverterString.read(buf),
                )
            6 -> MlsCoreException.KeyPackage(
                FfiConverterString.read(buf),
                )
            7 -> MlsCoreException.Group(
                FfiConverterString.read(buf),
                )
            8 -> MlsCoreException.Processing(
                FfiConverterString.read(buf),
                )
            9 -> MlsCoreException.Welcome(
                FfiConverterString.read(buf),
                )
            10 -> MlsCoreException.Codec(
                FfiConverterString.read(buf),
                )
            11 -> MlsCoreException.WireFormat(
                FfiConverterString.read(buf),
                )
            // Tag 12 carries no payload even though it comes after the string-carrying variants.
            // Nothing follows its tag.
            12 -> MlsCoreException.UnexpectedMessageContent()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    /**
     * Each variant costs 4 bytes for its tag, and the seven message-carrying variants add the
     * encoded size of errorMessage. This must match exactly what write emits for the same variant.
     */
    override fun allocationSize(value: MlsCoreException): ULong {
        // This when has no else and still compiles as an expression, so adding a variant to
        // MlsCoreException breaks compilation here until its size is given.
        return when(value) {
            is MlsCoreException.EmptyCiphertext -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is MlsCoreException.PlaintextCanaryDetected -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is MlsCoreException.MissingPublicKeyPackage -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is MlsCoreException.PrivateKeyMaterialRejected -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is MlsCoreException.Credential -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
            is MlsCoreException.KeyPackage -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
            is MlsCoreException.Group -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
            is MlsCoreException.Processing -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
            is MlsCoreException.Welcome -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
            is MlsCoreException.Codec -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
            is MlsCoreException.WireFormat -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
            is MlsCoreException.UnexpectedMessageContent -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
        }
    }

    /**
     * These tag numbers must equal the ones read expects. Changing only one side makes an error
     * decode as a different variant.
     */
    override fun write(value: MlsCoreException, buf: ByteBuffer) {
        // The trailing Unit in each branch only keeps the branches uniform and does not change the
        // bytes written.
        when(value) {
            
            is MlsCoreException.EmptyCiphertext -> {
                buf.putInt(1)
                Unit
            }
            is MlsCoreException.PlaintextCanaryDetected -> {
                buf.putInt(2)
                Unit
            }
            is MlsCoreException.MissingPublicKeyPackage -> {
                buf.putInt(3)
                Unit
            }
            is MlsCoreException.PrivateKeyMaterialRejected -> {
                buf.putInt(4)
                Unit
            }
            is MlsCoreException.Credential -> {
                buf.putInt(5)
                // The message follows the tag directly, so read must consume the string
                // immediately after matching tag 5.
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
            is MlsCoreException.KeyPackage -> {
                buf.putInt(6)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
            is MlsCoreException.Group -> {
                buf.putInt(7)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
            is MlsCoreException.Processing -> {
                buf.putInt(8)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
            is MlsCoreException.Welcome -> {
                buf.putInt(9)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
            is MlsCoreException.Codec -> {
                buf.putInt(10)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
            is MlsCoreException.WireFormat -> {
                buf.putInt(11)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
            is MlsCoreException.UnexpectedMessageContent -> {
                buf.putInt(12)
                Unit
            }
        }
    }

}
