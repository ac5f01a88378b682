package ai.midavel.chat.client.shared.multidevice

import okio.ByteString.Companion.encodeUtf8

/**
 * SHA-256 hashing for link codes.
 *
 * [hash] returns a lowercase-hex digest, 64 characters long.
 */
public object LinkCodeHasher {
    /**
     * Hash a human-typed link code (with or without the dashes
     * inserted by display) into its 64-character lowercase hex
     * digest. Strips dashes and uppercases before hashing.
     */
    public fun hash(linkCode: String): String {
        // Normalising makes "abcd-efgh" and "ABCDEFGH" hash identically, so display dashes and
        // typed case never change the digest.
        val normalised = linkCode.replace("-", "").uppercase()
        return normalised.encodeUtf8().sha256().hex()
    }
}
