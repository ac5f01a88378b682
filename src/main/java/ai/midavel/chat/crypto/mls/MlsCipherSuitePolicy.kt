/*
 * Enumerates three cipher suite choices; the empty companion allows extension members.
 */
package ai.midavel.chat.crypto.mls

enum class MlsCipherSuitePolicy {
    MTI_X25519_AES128_GCM_SHA256_ED25519,
    P256_AES128_GCM_SHA256_P256,
    X25519_CHA_CHA20_POLY1305_SHA256_ED25519;
    companion object
}
