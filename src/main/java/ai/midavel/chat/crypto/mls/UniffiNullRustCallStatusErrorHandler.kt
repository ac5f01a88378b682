/*
 * Releases the native error buffer and returns a generic InternalException, discarding whatever
 * the buffer held.
 */
package ai.midavel.chat.crypto.mls

internal object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
