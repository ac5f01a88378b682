/*
 * Holds a KeyPackage's bytes and ref, and compares both arrays by content so that equal copies
 * match in sets and maps.
 */
package ai.midavel.chat.client.shared.crypto

/**
 * Pure-byte KeyPackage shape returned by [Device].
 */
public data class KeyPackage(
    public val bytes: ByteArray,
    public val ref: ByteArray,
) {
    override fun equals(other: Any?): Boolean =
        other is KeyPackage &&
            bytes.contentEquals(other.bytes) &&
            ref.contentEquals(other.ref)

    /**
     * Combines the two content hashes as 31 * bytes + ref, so swapping the two arrays usually
     * changes the hash.
     */
    override fun hashCode(): Int = HASH_PRIME * bytes.contentHashCode() + ref.contentHashCode()

    private companion object {
        const val HASH_PRIME: Int = 31
    }
}
