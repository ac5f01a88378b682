/*
 * Native code invokes this with the caller's data value and a poll result.
 */
package ai.midavel.chat.crypto.mls

import com.sun.jna.Callback

internal fun interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(`data`: Long, `pollResult`: Byte)
}
