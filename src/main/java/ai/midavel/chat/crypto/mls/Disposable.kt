package ai.midavel.chat.crypto.mls

/**
 * An object holding a native handle that destroy() releases.
 */
interface Disposable {
    fun destroy()
}
