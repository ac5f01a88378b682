/*
 * Registers clean-up tasks with JNA's internal cleaner and wraps each returned handle so callers
 * see only UniffiCleaner.Cleanable.
 */
package ai.midavel.chat.crypto.mls

/**
 * The fallback for runtimes without java.lang.ref.Cleaner (Android before API 33).
 */
internal class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = com.sun.jna.internal.Cleaner.getCleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        UniffiJnaCleanable(cleaner.register(value, cleanUpTask))
}

/**
 * Private adapter; clean() forwards to the JNA handle.
 */
private class UniffiJnaCleanable(
    private val cleanable: com.sun.jna.internal.Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
