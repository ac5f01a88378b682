/*
 * Turns a native error buffer into an error value of the caller's chosen type E.
 */
package ai.midavel.chat.crypto.mls

internal interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}
