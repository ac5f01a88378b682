/*
 * A sealed set of core errors. Seven subtypes carry an errorMessage string and five carry nothing.
 * The ErrorHandler companion turns the error buffer from a failed foreign call into one of these
 * subtypes.
 */
package ai.midavel.chat.crypto.mls

/**
 * Because the class is sealed, a when over its twelve subtypes can be exhaustive without an else
 * branch; no message is passed to Exception, so each subtype overrides message itself.
 */
sealed class MlsCoreException: kotlin.Exception() {
    /**
     * The message is "message=" followed by errorMessage, so Codec("bad") reports message=bad.
     */
    class Codec(val errorMessage: String) : MlsCoreException() {
        override val message
            get() = "message=${errorMessage}"
    }

    class Credential(val errorMessage: String) : MlsCoreException() {
        override val message
            get() = "message=${errorMessage}"
    }

    /**
     * Subtypes without a payload report an empty string as their message, not null.
     */
    class EmptyCiphertext : MlsCoreException() {
        override val message
            get() = ""
    }

    class Group(val errorMessage: String) : MlsCoreException() {
        override val message
            get() = "message=${errorMessage}"
    }

    class KeyPackage(val errorMessage: String) : MlsCoreException() {
        override val message
            get() = "message=${errorMessage}"
    }

    class MissingPublicKeyPackage : MlsCoreException() {
        override val message
            get() = ""
    }

    class PlaintextCanaryDetected : MlsCoreException() {
        override val message
            get() = ""
    }

    class PrivateKeyMaterialRejected : MlsCoreException() {
        override val message
            get() = ""
    }

    class Processing(val errorMessage: String) : MlsCoreException() {
        override val message
            get() = "message=${errorMessage}"
    }

    class UnexpectedMessageContent : MlsCoreException() {
        override val message
            get() = ""
    }

    class Welcome(val errorMessage: String) : MlsCoreException() {
        override val message
            get() = "message=${errorMessage}"
    }

    class WireFormat(val errorMessage: String) : MlsCoreException() {
        override val message
            get() = "message=${errorMessage}"
    }


    /**
     * Because the companion is named ErrorHandler, MlsCoreException itself can be used as the
     * UniffiRustCallStatusErrorHandler for these errors.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<MlsCoreException> {
        /**
         * Decoding the buffer is left to FfiConverterTypeMlsCoreError; this method only adapts
         * that converter to the handler interface.
         */
        override fun lift(error_buf: RustBuffer.ByValue): MlsCoreException = FfiConverterTypeMlsCoreError.lift(error_buf)
    }
}
