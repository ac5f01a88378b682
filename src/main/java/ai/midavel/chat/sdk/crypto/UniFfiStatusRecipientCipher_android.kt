/*
 * Turns a group error from the native status seal or open call into a Kotlin exception by matching
 * known error-kind substrings in its message. Secret-length and envelope-length kinds become
 * IllegalArgumentException, while failed seal, failed open and unrecognised kinds become
 * IllegalStateException; isSeal only shapes the fallback text.
 */
package ai.midavel.chat.sdk.crypto

import ai.midavel.chat.crypto.mls.MlsCoreException

/**
 * Android translator for group errors raised by the status seal/open
 * bindings. Always throws.
 */
internal fun translateGroupException(
    e: MlsCoreException.Group,
    isSeal: Boolean,
): Nothing {
    // The error kind is recognised by a substring of the message.
    val body = e.errorMessage
    // Branches are tested top to bottom, so a message containing several known substrings maps to
    // the first match.
    when {
        body.contains("aead_invalid_secret_length") ->
            throw IllegalArgumentException(
                "F-mls-group-state.aead-seal: secret length must be 32 bytes",
            )
        body.contains("aead_envelope_too_short") ->
            throw IllegalArgumentException(
                "F-mls-group-state.aead-seal: envelope must be at least 28 bytes",
            )
        body.contains("aead_seal_failed") ->
            throw IllegalStateException(
                "F-mls-group-state.aead-seal: seal failed",
            )
        body.contains("aead_open_failed") ->
            throw IllegalStateException(
                "F-mls-group-state.aead-seal: AEAD verification failed",
            )
        else ->
            throw IllegalStateException(
                "F-mls-group-state.aead-seal: " +
                    "${if (isSeal) "seal" else "open"} failed (unrecognised discriminator)",
            )
    }
}
