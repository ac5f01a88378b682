/*
 * Implements UniffiCleaner on java.lang.ref.Cleaner and wraps each registration's Cleanable in a
 * JavaLangRefCleanable.
 */
package ai.midavel.chat.crypto.mls

internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner = java.lang.ref.Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}
