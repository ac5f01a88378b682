/*
 * Pairs welcome bytes with an optional ratchet tree, and its generated equality compares the
 * arrays by reference.
 */
package ai.midavel.chat.crypto.mls

public data class WelcomeBundle (
    public var `welcome`: kotlin.ByteArray, 
    public var `ratchetTree`: kotlin.ByteArray?
) {
    public companion object
}
