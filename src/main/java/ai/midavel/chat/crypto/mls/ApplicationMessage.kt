/*
 * Holds one MLS application message as its encrypted byte payload.
 */
package ai.midavel.chat.crypto.mls

data class ApplicationMessage(
  var `ciphertext`: ByteArray,
) {
    companion object
}
