package ai.midavel.chat.client.shared.theme

import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.client.shared.storage.SecureStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * [ThemePreferences] persisting the user's theme-mode choice into a [SecureStore]. A single key
 * ([ThemePreferences.KEY_THEME_MODE]) holds the enum's name.
 *
 * Keeps an in-memory cache that can be seeded at construction via [reload]: when a bootstrap
 * [CoroutineScope] is supplied, the seed is launched on it so the caller does not wait for the read.
 *
 * A missing or unrecognised stored value (including a name no longer in [ThemeMode]) reads back as
 * [ThemePreferences.DEFAULT_THEME_MODE].
 */
class SecureStoreThemePreferences(
    private val secureStore: SecureStore,
    private val logger: SanitisingLogger,
    bootstrapScope: CoroutineScope? = null,
) : ThemePreferences {
    /**
     * Held for the whole put-and-cache step, so concurrent writes run one at a time and the store
     * and cache end on the same last mode.
     */
    private val writeMutex = Mutex()
    /**
     * Reports the default until the first reload finishes, and without a bootstrap scope that
     * waits for an explicit reload call.
     */
    private val cache = MutableStateFlow(ThemePreferences.DEFAULT_THEME_MODE)
    override val themeMode: StateFlow<ThemeMode> = cache.asStateFlow()

    init {
        bootstrapScope?.launch { reload() }
    }

    override suspend fun reload() {
        try {
            writeMutex.withLock {
                cache.value =
                    readThemeMode(ThemePreferences.KEY_THEME_MODE, ThemePreferences.DEFAULT_THEME_MODE)
            }
        } catch (cancel: kotlinx.coroutines.CancellationException) {
            // Cancellation must propagate rather than be logged as a failed reload.
            throw cancel
        } catch (cause: Throwable) {
            // Other failures are swallowed, so the cache keeps its previous value. Only the
            // exception's class name is logged.
            logger.warn(
                "theme preferences reload failed",
                fields =
                    listOf(
                        LogField.Safe("event", "theme_preferences_reload_failed"),
                        LogField.Safe("error_class", cause::class.simpleName ?: "Unknown"),
                    ),
            )
        }
    }

    override suspend fun setThemeMode(mode: ThemeMode) =
        writeMutex.withLock {
            try {
                // The write and the cache update complete together even if the caller is cancelled.
                withContext(NonCancellable) {
                    secureStore.put(ThemePreferences.KEY_THEME_MODE, mode.name)
                    // Runs only after put succeeds, so a failed write leaves the cache on the old
                    // mode.
                    cache.value = mode
                }
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (cause: Throwable) {
                logger.warn(
                    "theme preferences persist failed",
                    fields =
                        listOf(
                            LogField.Safe("event", "theme_preferences_persist_failed"),
                            LogField.Safe("error_class", cause::class.simpleName ?: "Unknown"),
                        ),
                )
                // Unlike reload, a persist failure reaches the caller after logging.
                throw cause
            }
        }

    private suspend fun readThemeMode(
        key: String,
        default: ThemeMode,
    ): ThemeMode {
        val raw = secureStore.get(key) ?: return default
        // The name must match exactly and case-sensitively, so "dark" or a removed entry's name
        // yields the default.
        return ThemeMode.entries.firstOrNull { it.name == raw } ?: default
    }
}
