package ai.midavel.chat.sdk.crypto

import ai.midavel.chat.crypto.mls.MlsCoreException
import ai.midavel.chat.crypto.mls.openStatusPayload
import ai.midavel.chat.crypto.mls.sealStatusPayload

/**
 * [StatusRecipientCipher] backed by the UniFFI-generated bindings.
 *
 * The cipher is **stateless**: every call relays directly to the native
 * seal/open; the secret is supplied by the caller.
 *
 * Binding surface:
 *  - [sealStatusPayload] → `UniFfiStatusRecipientCipher.seal`.
 *  - [openStatusPayload] → `UniFfiStatusRecipientCipher.open`.
 * Group errors from either call are translated by [translateGroupException]
 * into [IllegalArgumentException] / [IllegalStateException].
 */
class UniFfiStatusRecipientCipher : StatusRecipientCipher {
    /**
     * Only MlsCoreException.Group is translated below. Other MlsCoreException subtypes propagate,
     * as declared here.
     */
    @Throws(MlsCoreException::class)
    override fun seal(
        secret: ByteArray,
        plaintext: ByteArray,
        associatedData: ByteArray,
    ): ByteArray {
        // Checked here so a wrong-length secret fails with IllegalArgumentException before the
        // native seal is called.
        require(secret.size == STATUS_AEAD_KEY_BYTES) {
            "secret must be exactly $STATUS_AEAD_KEY_BYTES bytes (got ${secret.size})"
        }
        return try {
            sealStatusPayload(
                secret = secret,
                plaintext = plaintext,
                associatedData = associatedData,
            )
        } catch (e: MlsCoreException.Group) {
            // translateGroupException returns Nothing, so this branch always throws and the try
            // still yields ByteArray.
            translateGroupException(e, isSeal = true)
        }
    }

    @Throws(MlsCoreException::class)
    override fun open(
        secret: ByteArray,
        ciphertextEnvelope: ByteArray,
        associatedData: ByteArray,
    ): ByteArray {
        require(secret.size == STATUS_AEAD_KEY_BYTES) {
            "secret must be exactly $STATUS_AEAD_KEY_BYTES bytes (got ${secret.size})"
        }
        // Minimum is 12-byte nonce + 16-byte tag = 28 bytes, which is exactly the envelope of an
        // empty plaintext.
        require(ciphertextEnvelope.size >= STATUS_AEAD_MIN_ENVELOPE_BYTES) {
            "ciphertextEnvelope must be at least $STATUS_AEAD_MIN_ENVELOPE_BYTES bytes " +
                "(got ${ciphertextEnvelope.size})"
        }
        return try {
            openStatusPayload(
                secret = secret,
                ciphertextEnvelope = ciphertextEnvelope,
                associatedData = associatedData,
            )
        } catch (e: MlsCoreException.Group) {
            translateGroupException(e, isSeal = false)
        }
    }
}
