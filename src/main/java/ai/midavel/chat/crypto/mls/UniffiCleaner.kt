package ai.midavel.chat.crypto.mls

/**
 * Runs a clean-up task once a registered object becomes unreachable, or earlier through
 * [Cleanable.clean].
 */
interface UniffiCleaner {
    /**
     * clean() runs the task at most once, whether called directly or by the cleaner.
     */
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    // Holds the create() extension that picks an implementation.
    companion object
}
